/*
 * Fills a two-way grid with one tile per expansion region, from the one after those already
 * executed up to MAX_ID. Each tile shows both prices with lock and sale marks. Tapping a price
 * calls buy(). While the shop has focus and the region is unlocked, buy() sets the shared Dialog's
 * title and OK handler and opens it. The OK handler checks the balance at that moment: a shortfall
 * opens GoToBank, otherwise the region is executed and is charged only on success.
 */
package gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.ExpansionDefinition;

import engine.GameActivity;

import game.GameState;

import gui.component.TwoWayGridView;

import java.util.ArrayList;

import managers.ApiManager;
import managers.WindowManager;

/**
 * The shop's expansions page: one tile per region not yet bought, with a cash and a gold price
 * (halved during an expansion sale). Only the next region is unlocked; a price tap asks for
 * confirmation, charges that currency and grows the island.
 */
public class GridViewExpansions {
	/**
	 * Kept statically so dropCache() can detach and unbind the previous grid before a new one is
	 * attached.
	 */
	private static TwoWayGridView view;

	public static void dropCache() {
		if (view != null) {
			view.setOnItemClickListener(null);
			Window.unbindDrawables(view);
		}
		view = null;
	}

	public static void attach(Context context, TwoWayGridView gv) {
		dropCache();
		if (gv == null) return;
		view = gv;
		ArrayList<ExpansionDefinition> regions = new ArrayList<ExpansionDefinition>();
		// With 3 expansions executed and MAX_ID 10, ids 4 to 10 are listed, giving 7 tiles; once
		// every region is executed, the list is empty.
		for (int id = ExpansionDefinition.expansionsExecuted() + 1; id <= ExpansionDefinition.MAX_ID; id++) {
			regions.add(new ExpansionDefinition(id));
		}
		gv.setAdapter(new Adapter(context, regions));
	}

	private static void buy(final ExpansionDefinition def, final boolean withGold) {
		// Taps are ignored unless the shop window holds focus, for example while the Dialog is
		// already open over it.
		if (!WindowManager.hasFocus(ShopMenu.class.getName())) return;
		if (def.isLocked()) {
			ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.expansion_locked));
			return;
		}
		// The price is fixed when the dialog opens, and the OK handler reuses that value.
		final long price = withGold ? def.getCostGold() : def.getCostCash();
		String currency = GameActivity.instance.getResources().getString(withGold ? R.string.gold : R.string.cash);
		Dialog.setTitle(GameActivity.instance.getResources().getString(R.string.expansion_buy_confirm, def.getName(), F.numberFormat(price, false) + " " + currency));
		Dialog.setOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A late tap after focus moved elsewhere neither closes the dialog nor charges.
				if (!WindowManager.hasFocus(Dialog.class.getName())) return;
				Dialog.close();
				// The balance is read at confirmation time. For example, price 1000 with 600 cash
				// gives missing 400, so GoToBank asks for 400 cash and nothing is charged.
				long missing = price - (withGold ? GameState.getAmountGold() : GameState.getAmountCash());
				if (missing > 0) {
					GoToBank.open(withGold ? 0 : missing, withGold ? missing : 0);
				} else if (def.execute()) {
					if (withGold) GameState.substractGold(price);
					else GameState.substractCash(price);
					WindowManager.closeAll();
					GameActivity.hud.showActionIcons();
				}
			}
		});
		Dialog.open();
	}

	private static class Adapter extends BaseAdapter {
		private final Context context;
		private final ArrayList<ExpansionDefinition> regions;

		Adapter(Context context, ArrayList<ExpansionDefinition> regions) {
			this.context = context;
			this.regions = regions;
		}

		public int getCount() {
			return regions.size();
		}

		public Object getItem(int position) {
			return regions.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ExpansionDefinition def = regions.get(position);
			// Each call inflates a new tile without reusing convertView, so the click listeners
			// bind to the definition at this position.
			View tile = LayoutInflater.from(context).inflate(R.layout.expansion_item, parent, false);
			((TextView) tile.findViewById(R.id.expansion_name)).setText(def.getName());
			TextView cash = (TextView) tile.findViewById(R.id.expansion_cash);
			TextView gold = (TextView) tile.findViewById(R.id.expansion_gold);
			cash.setText(F.numberFormat(def.getCostCash(), false));
			gold.setText(F.numberFormat(def.getCostGold(), false));
			tile.findViewById(R.id.expansion_lock).setVisibility(def.isLocked() ? View.VISIBLE : View.GONE);
			// The sale mark depends only on ApiManager's flag, so it is the same for every tile.
			tile.findViewById(R.id.expansion_sale).setVisibility(ApiManager.isExpansionSale() ? View.VISIBLE : View.GONE);
			cash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buy(def, false);
				}
			});
			gold.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buy(def, true);
				}
			});
			Window.setCustomFontToAllTextViews(tile);
			return tile;
		}
	}
}
