/*
 * Builds the shop grid for one building category. attach() picks the key array for the shop type,
 * keeps the keys that exist and are available in the shop, and binds an adapter. Each tile shows a
 * name, preview, lock, price and badge. A tile tap opens ConstructionOption for that key while the
 * shop has focus. The grid is kept in a static field, so the next attach() or dropCache() can
 * remove its click listener and release its drawables first.
 */
package gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import gui.component.TwoWayAdapterView;
import gui.component.TwoWayGridView;

import java.util.ArrayList;

import managers.ObjectManager;
import managers.ResourceManager;

import objects.GridObject;

/**
 * Builds the shop's grid of buildings of one category: name, preview, price, lock and badge per
 * tile; a tap opens the building's ConstructionOption.
 */
public class GridViewObjects {
	private static TwoWayGridView view;

	public static void dropCache() {
		if (view != null) {
			view.setOnItemClickListener(null);
			Window.unbindDrawables(view);
		}
		view = null;
	}

	public static void attach(final Context context, TwoWayGridView gv, ShopMenu.Type type) {
		dropCache();
		if (gv == null)
			return;
		view = gv;

		// Any type other than RESIDENTIAL, COMMERCIAL or COMMUNITY falls through to the decoration
		// keys.
		String[] all = type == ShopMenu.Type.RESIDENTIAL ? GridObject.RESIDENTIAL
				: type == ShopMenu.Type.COMMERCIAL ? GridObject.COMMERCIAL
				: type == ShopMenu.Type.COMMUNITY ? GridObject.COMMUNITY
				: GridObject.DECORATION;
		final ArrayList<String> shown = new ArrayList<String>();
		for (String key : all) {
			// The filtered list is built once per attach(), so later changes in availability need
			// a new attach().
			if (ObjectManager.exists(key) && ObjectManager.isAvailableInShopMenu(key))
				shown.add(key);
		}

		view.setAdapter(new BaseAdapter() {
			public int getCount() {
				return shown.size();
			}

			public Object getItem(int position) {
				return shown.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reused tiles are rewritten in full, which is why each branch below sets the
				// lock, preview and price views instead of leaving old values.
				View tile = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.building, parent, false);
				String key = shown.get(position);
				TextView title = (TextView) tile.findViewById(R.id.building_title);
				TextView price = (TextView) tile.findViewById(R.id.building_currency_value);
				ImageView currency = (ImageView) tile.findViewById(R.id.building_currency_image);
				ImageView preview = (ImageView) tile.findViewById(R.id.building_preview);
				ImageView lock = (ImageView) tile.findViewById(R.id.building_lock);
				ImageView sale = (ImageView) tile.findViewById(R.id.building_sale);

				tile.findViewById(R.id.building_background).setBackgroundResource(R.drawable.buildingoption_back);
				title.setTypeface(ResourceManager.getBoldFont());
				price.setTypeface(ResourceManager.getFont());
				title.setText(ObjectManager.getName(key));

				boolean locked = ObjectManager.isLocked(key);
				if (locked) lock.setImageResource(R.drawable.lock);
				else lock.setImageBitmap(null);
				// With a shop instance, the bitmap goes through setDirtyBitmap on the shop window;
				// without one, it is set directly on the view.
				if (ShopMenu.instance != null)
					ShopMenu.instance.setDirtyBitmap(preview, locked ? ObjectManager.getGrayPreviewBitmap(key) : ObjectManager.getPreviewBitmap(key));
				else
					preview.setImageBitmap(locked ? ObjectManager.getGrayPreviewBitmap(key) : ObjectManager.getPreviewBitmap(key));

				// Past its facility limit a building costs gold instead of cash.
				int gold = ObjectManager.maximumFacilitiesReached(key) ? ObjectManager.getGoldCostWhenMaximumReached(key) : ObjectManager.goldCost(key);
				// Cash is zeroed once the facility limit is reached, so gold alone prices the
				// tile.
				int cash = ObjectManager.maximumFacilitiesReached(key) ? 0 : ObjectManager.cashCost(key);
				currency.setVisibility(gold > 0 || cash > 0 ? View.VISIBLE : View.GONE);
				// Gold wins when both prices are set: gold 5 and cash 200 shows 5 with the gold
				// icon. With both at zero the icon is hidden and the free text is shown.
				if (gold > 0) {
					currency.setImageResource(R.drawable.gold);
					price.setText(F.numberFormat(gold, false));
				} else if (cash > 0) {
					currency.setImageResource(R.drawable.cash);
					price.setText(F.numberFormat(cash, false));
				} else {
					price.setText(R.string.free);
				}
				// New buildings get the sale badge; others get a transparent image, so a reused
				// tile loses any earlier badge.
				sale.setImageResource(ObjectManager.isNew(key) ? R.drawable.sale : R.drawable.transparent);
				return tile;
			}
		});

		view.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
				// The tap is dropped when there is no shop instance or it lacks focus, for example
				// while another window is over the shop.
				if (ShopMenu.instance != null && ShopMenu.instance.hasFocus())
					ConstructionOption.open(shown.get(position));
			}
		});
	}
}
