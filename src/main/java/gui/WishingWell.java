/*
 * Keeps one static window and reuses it. showObject inflates the window on first use, points it at
 * the tapped well, and refills all four buttons from the player's level, storing each throw amount
 * in the button's tag. A Throw listener reads that tag and compares it with the player's cash or
 * gold. It then either opens the bank for the shortfall or throws into the well, and the window
 * closes in both cases. hide clears the static instance, so the next showObject builds a fresh
 * window.
 */
package gui;

import android.view.View;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.GameState;

import gui.component.Button;

import objects.WishingWell.Currency;
import objects.WishingWell.InputType;

/**
 * Window of an available wishing well: throw in a low or high amount of cash or gold. Each option
 * can be used once per round; a throw the player can't afford opens the bank.
 */
public class WishingWell extends Window {

	private static WishingWell instance;

	/**
	 * The well that throws go to. It is replaced on every showObject, so a reused window always
	 * acts on the last well tapped.
	 */
	private objects.WishingWell well;

	private Button cashLow;
	private Button cashHigh;
	private Button goldLow;
	private Button goldHigh;
	private Button close;

	private WishingWell() {
		super(R.layout.wishingwell, false);
	}

	public static void showObject(objects.WishingWell well) {
		if (instance == null) {
			instance = new WishingWell();
			instance.inflate();
		}
		instance.well = well;
		int level = GameState.getLevel();
		// The low options use the level's minimum input and profit time; the high options use the
		// maximum.
		instance.setOption(instance.cashLow, Currency.CASH, InputType.LOW, objects.WishingWell.getMinimumCashInput(level), objects.WishingWell.getMinimumProfitTimeMinutes(level));
		instance.setOption(instance.cashHigh, Currency.CASH, InputType.HIGH, objects.WishingWell.getMaximumCashInput(level), objects.WishingWell.getMaximumProfitTimeMinutes(level));
		instance.setOption(instance.goldLow, Currency.GOLD, InputType.LOW, objects.WishingWell.getMinimumGoldInput(level), objects.WishingWell.getMinimumProfitTimeMinutes(level));
		instance.setOption(instance.goldHigh, Currency.GOLD, InputType.HIGH, objects.WishingWell.getMaximumGoldInput(level), objects.WishingWell.getMaximumProfitTimeMinutes(level));
		instance.show();
	}

	private void setOption(Button button, Currency currency, InputType type, int amount, int minutes) {
		button.setText(GameActivity.instance.getString(currency == Currency.CASH ? R.string.wishingwell_throw_cash : R.string.wishingwell_throw_gold,
				F.numberFormat(amount, false), F.timeFormat(minutes * 60)));
		// An option that is no longer available this round stays visible but disabled.
		button.setEnabled(objects.WishingWell.isOptionAvailable(currency, type));
		// Throw reads the amount back from this tag, so it always matches the text on the button.
		button.setTag(amount);
	}

	@Override
	public void hide() {
		super.hide();
		// Cleared after super.hide, so a showObject during the exit animation inflates a new
		// window instead of reusing the leaving one.
		instance = null;
	}

	@Override
	public void getElements() {
		View view = getView();
		cashLow = (Button) view.findViewById(R.id.wishingwell_cash_low);
		cashHigh = (Button) view.findViewById(R.id.wishingwell_cash_high);
		goldLow = (Button) view.findViewById(R.id.wishingwell_gold_low);
		goldHigh = (Button) view.findViewById(R.id.wishingwell_gold_high);
		close = (Button) view.findViewById(R.id.wishingwell_close);
	}

	@Override
	public void addListeners() {
		cashLow.setOnClickListener(new Throw(Currency.CASH, InputType.LOW));
		cashHigh.setOnClickListener(new Throw(Currency.CASH, InputType.HIGH));
		goldLow.setOnClickListener(new Throw(Currency.GOLD, InputType.LOW));
		goldHigh.setOnClickListener(new Throw(Currency.GOLD, InputType.HIGH));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) hide();
			}
		});
	}

	private class Throw implements View.OnClickListener {
		private final Currency currency;
		private final InputType type;

		Throw(Currency currency, InputType type) {
			this.currency = currency;
			this.type = type;
		}

		public void onClick(View v) {
			if (!hasFocus()) return;
			// The tag holds a boxed Integer set by setOption.
			int amount = (Integer) v.getTag();
			long have = currency == Currency.CASH ? GameState.getAmountCash() : GameState.getAmountGold();
			// The bank gets only the missing amount in the chosen currency. For example, a
			// 500-cash throw with 320 cash opens the bank asking for 180 cash and 0 gold.
			if (amount > have) {
				GoToBank.open(currency == Currency.CASH ? amount - have : 0, currency == Currency.GOLD ? amount - have : 0);
			} else if (currency == Currency.CASH) {
				well.throwInCash(type);
			} else {
				well.throwInGold(type);
			}
			// The window closes whether the throw happened or the bank opened.
			hide();
		}
	}
}
