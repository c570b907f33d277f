package gui;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.GameState;

import managers.WindowManager;

/**
 * The studio's apology after trouble on its side: the server config (API properties sorry_id,
 * sorry_message, sorry_gold) carries a message and a gold compensation. Each id is shown once and
 * the gold is paid when the popup closes.
 */
public class Sorry extends MessagePopup {
	private long gold;

	public static void check() {
		String id = GameActivity.dcm.getApiProperty("sorry_id", "");
		String message = GameActivity.dcm.getApiProperty("sorry_message", "");
		if (id.equals("") || message.equals("") || WindowManager.isAnyWindowVisible()
				|| id.equals(GameActivity.dcm.getGameStateProperty("sorryShown", ""))) return;
		GameActivity.dcm.setGameStateProperty("sorryShown", id);
		Sorry window = new Sorry();
		window.gold = F.toLong(GameActivity.dcm.getApiProperty("sorry_gold", "0"), 0);
		window.open(string(R.string.sorry_title), withAmounts(message, 0, window.gold, 0), null, R.drawable.gold, string(R.string.sorry_ok), null);
	}

	@Override
	public void hide() {
		super.hide();
		if (gold > 0) {
			GameState.addGold(gold);
			gold = 0;
		}
	}
}
