/*
 * Keeps one window at a time that states the missing cash, gold and diamonds. OK closes every
 * window and opens the shop's SHOP page, and Cancel hides the window. open() reuses the window
 * while it exists, rewrites the message and shows it. hide() drops the instance, so the next call
 * builds a new window.
 */
package gui;

import android.view.View;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import gui.component.Button;

import managers.WindowManager;

/**
 * Tells the player how much money is missing and offers the currency shop.
 */
public class GoToBank extends Window {

	private static GoToBank instance;

	private TextView message;
	private Button ok;
	private Button cancel;

	private GoToBank() {
		super(R.layout.gotobank, true);
	}

	/**
	 * Two-currency form for callers with no diamond shortfall; it passes zero diamonds.
	 */
	public static void open(long cash, long gold) {
		open(cash, gold, 0);
	}

	public static void open(long cash, long gold, long diamonds) {
		if (instance == null) {
			instance = new GoToBank();
			instance.inflate();
		}
		// Joins only the positive amounts with " + ". For example, cash 500, gold 0 and diamonds 3
		// give the cash part, then " + ", then the diamonds part, and gold is skipped. If all
		// three are zero or less, the string stays empty.
		String missing = "";
		if (cash > 0) missing = F.numberFormat(cash, false) + " " + GameActivity.instance.getResources().getString(R.string.cash);
		if (gold > 0) missing += (missing.equals("") ? "" : " + ") + F.numberFormat(gold, false) + " " + GameActivity.instance.getResources().getString(R.string.gold);
		if (diamonds > 0) missing += (missing.equals("") ? "" : " + ") + F.numberFormat(diamonds, false) + " " + GameActivity.instance.getResources().getString(R.string.diamonds);
		instance.message.setText(GameActivity.instance.getResources().getString(R.string.gotobank_missing, missing));
		instance.show();
	}

	@Override
	public void hide() {
		super.hide();
		// Clearing the instance makes the next open() inflate a fresh window.
		instance = null;
	}

	@Override
	public void getElements() {
		View view = getView();
		message = (TextView) view.findViewById(R.id.gotobank_message);
		ok = (Button) view.findViewById(R.id.gotobank_ok);
		cancel = (Button) view.findViewById(R.id.gotobank_cancel);
	}

	@Override
	public void addListeners() {
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					// The shop only opens on its currency page from a clean screen.
					WindowManager.closeAll();
					ShopMenu.showType(ShopMenu.Type.SHOP);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) hide();
			}
		});
	}
}
