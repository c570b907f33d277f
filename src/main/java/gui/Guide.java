package gui;

import engine.GameActivity;

/**
 * Help texts on the HUD's help line are a guide for new players: each one is shown once, and its
 * shown flag is kept in the game state.
 */
public class Guide {

	public static boolean isAvailable(String text) {
		return text != null && GameActivity.dcm.getGameStateProperty(key(text), null) == null;
	}

	public static void textShown(String text) {
		if (text != null) GameActivity.dcm.setGameStateProperty(key(text), 1);
	}

	/** Takes the current help text off the screen. */
	public static void close() {
		if (GameActivity.hud != null) GameActivity.hud.hideHelpDescription();
	}

	private static String key(String text) {
		return "guideShown_" + Integer.toHexString(text.hashCode());
	}
}
