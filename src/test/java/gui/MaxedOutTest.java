/*
 * Starts one XP short of the maximum, adds that point and waits for LevelUp, closing any sale
 * popup that would cover it. It then checks that MaxedOut sits beneath LevelUp and takes focus
 * once LevelUp closes, and that recheck does not show it again.
 */
package gui;

import static org.junit.Assert.*;

import definitions.LevelDefinition;
import game.GameState;
import managers.WindowManager;

import org.junit.Test;

/** Reaching the last level shows MaxedOut once, under the LevelUp window. */
public class MaxedOutTest extends ProgressionPlayer {

	@Test
	public void lastLevelIsCelebratedOnce() {
		startWith("xp", LevelDefinition.getMaxXP() - 1, "cash", 1000, "gold", 10, "tutorialReady", 1, "longPrivateSale_Amount", 1);
		GameState.addXP(1);
		for (int i = 0; i < 60 && !LevelUp.isOpen(); i++) {
			play(100);
			if (WindowManager.isVisible(ItemSaleNotification.class.getName())) WindowManager.closeAll();
		}
		assertTrue(LevelUp.isOpen());
		assertTrue(WindowManager.isVisible(MaxedOut.class.getName()));
		LevelUp.close();
		assertTrue(WindowManager.hasFocus(MaxedOut.class.getName()));
		WindowManager.closeAll();
		// The window was already seen, so recheck must leave it closed.
		MaxedOut.recheck();
		assertFalse(WindowManager.isVisible(MaxedOut.class.getName()));
	}
}
