package gui;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.Game;
import game.GameState;

import managers.WindowManager;

/**
 * Credits bought (or granted) currency and queues a message saying so; check() shows it. The
 * credit can arrive while the game is not running (alarm receiver, activity gone), so then the
 * stored balance is read and written directly instead of the in-memory one.
 */
public class AddCurrency extends MessagePopup {
	private static final String PENDING_GOLD = "addCurrencyPendingGold";
	private static final String PENDING_CASH = "addCurrencyPendingCash";

	public static void goldPurchased(int amount) {
		add("gold", PENDING_GOLD, amount);
	}

	public static void cashPurchased(long amount) {
		add("cash", PENDING_CASH, amount);
	}

	private static synchronized void add(String balance, String pending, long amount) {
		if (Game.isLoadingCompleted() && !GameActivity.instance.isDestroyed()) {
			if (balance.equals("gold")) GameState.addGold(amount);
			else GameState.addCash(amount);
		} else {
			GameActivity.dcm.setGameStateProperty(balance, F.toLong(GameActivity.dcm.getGameStateProperty(balance, null), 0) + amount);
		}
		GameActivity.dcm.setGameStateProperty(pending, F.toLong(GameActivity.dcm.getGameStateProperty(pending, null), 0) + amount);
	}

	public static synchronized boolean check() {
		long gold = F.toLong(GameActivity.dcm.getGameStateProperty(PENDING_GOLD, null), 0);
		long cash = F.toLong(GameActivity.dcm.getGameStateProperty(PENDING_CASH, null), 0);
		if (gold + cash <= 0 || WindowManager.isAnyWindowVisible()) return false;
		GameActivity.dcm.setGameStateProperty(PENDING_GOLD, 0);
		GameActivity.dcm.setGameStateProperty(PENDING_CASH, 0);
		new AddCurrency().open(string(R.string.addcurrency_title), withAmounts(string(R.string.addcurrency_text), cash, gold, 0), null,
				gold > 0 ? R.drawable.gold : R.drawable.cash, string(R.string.addcurrency_ok), null);
		return true;
	}
}
