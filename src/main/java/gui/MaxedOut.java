package gui;

import com.sparklingsociety.cigbasis.R;

import definitions.LevelDefinition;

import engine.GameActivity;

import managers.WindowManager;

/**
 * Congratulates the player once on reaching the highest level. LevelUp rechecks it on every level
 * up; the popup opens under the LevelUp window and gets the focus when that closes.
 */
public class MaxedOut extends MessagePopup {
	private static final String SHOWN = "maxedOutShown";

	public static void recheck() {
		if (!LevelDefinition.isMaxedOut() || GameActivity.dcm.getGameStateProperty(SHOWN, null) != null
				|| WindowManager.isVisible(MaxedOut.class.getName())) return;
		GameActivity.dcm.setGameStateProperty(SHOWN, 1);
		new MaxedOut().open(string(R.string.maxedout_title), string(R.string.maxedout_text), null, R.drawable.gold, string(R.string.maxedout_ok), null);
	}
}
