package gui;

import android.content.Intent;
import android.net.Uri;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;
import engine.SSActivity;

import game.GameState;

import managers.WindowManager;

/**
 * Asks a player who keeps coming back (level 8+, third session or later) to rate the game. The
 * button opens the store page and ends the asking; closing it asks again three sessions later.
 */
public class RateGame extends MessagePopup {
	private static final String DONE = "rateGameDone";
	private static final String NEXT_SESSION = "rateGameNextSession";

	public static boolean check() {
		int sessions = F.toInt(GameActivity.dcm.getGameStateProperty("sessions", null), 0);
		if (WindowManager.isAnyWindowVisible() || GameState.getLevel() < 8
				|| GameActivity.dcm.getGameStateProperty(DONE, null) != null
				|| sessions < F.toInt(GameActivity.dcm.getGameStateProperty(NEXT_SESSION, null), 3)) return false;
		GameActivity.dcm.setGameStateProperty(NEXT_SESSION, sessions + 3);
		new RateGame().open(string(R.string.rategame_title), string(R.string.rategame_text), null, R.drawable.thumbsup, string(R.string.rategame_rate), new Runnable() {
			public void run() {
				GameActivity.dcm.setGameStateProperty(DONE, 1);
				String url = (SSActivity.getPlatform() == SSActivity.Platform.AMAZON ? "amzn://apps/android?p=" : "market://details?id=") + SSActivity.getAppId();
				SSActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				GameActivity.trackClickEvent("Rate game");
			}
		});
		return true;
	}
}
