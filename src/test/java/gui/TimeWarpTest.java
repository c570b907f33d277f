/*
 * Builds the slowest unit and buys one time warp, checking the gold paid, the toast and the
 * shorter construction time.
 */
package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import game.GameState;
import objects.StaticUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
/** The time warp, played from game.Game. */
public class TimeWarpTest extends ProgressionPlayer {

	@Test
	public void timeWarp() {
		start();
		StaticUnit unit = buildSlowest();
		long left = unit.getConstructionTimeLeftSeconds(), gold = GameState.getAmountGold();
		tap(R.id.button_timewarp);
		tap(R.id.button_buy);
		assertEquals(gold - 1, GameState.getAmountGold());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.timewarp_executed)));
		// The warp cuts up to 15 minutes, with one second to spare: 1000 s left allows at most 101
		// s, and 600 s left allows 0.
		assertTrue(unit.getConstructionTimeLeftSeconds() <= Math.max(0, left - 15 * 60 + 1));
	}
}
