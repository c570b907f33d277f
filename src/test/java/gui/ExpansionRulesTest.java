/*
 * Leaves the player 5 gold, opens the expansions page and tries two regions with gold. The second
 * region is locked and only shows a toast with no dialog; the first costs more than 5 and ends on
 * the bank window after the confirm. Gold stays at 5 and no expansion counts as executed.
 */
package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;

import definitions.ExpansionDefinition;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A locked region is refused and a short player is sent to the bank, both without charging. */
public class ExpansionRulesTest extends ProgressionPlayer {

	@Test
	public void lockedAndUnaffordableRegionsChargeNothing() {
		start();
		// Subtracting all but 5 leaves exactly 5, which the bank's difference below relies on.
		GameState.substractGold(GameState.getAmountGold() - 5);
		ShopMenu.showType(ShopMenu.Type.EXPANSIONS);
		TwoWayGridView grid = (TwoWayGridView) find(R.id.grid);

		assertTrue(grid.getChildAt(1).findViewById(R.id.expansion_gold).performClick());
		play(100);
		assertEquals(string(R.string.expansion_locked), ShadowToast.getTextOfLatestToast());
		assertFalse(WindowManager.isVisible(Dialog.class.getName()));

		assertTrue(grid.getChildAt(0).findViewById(R.id.expansion_gold).performClick());
		tap(R.id.dialog_ok);
		assertTrue(WindowManager.hasFocus(GoToBank.class.getName()));
		// The bank asks for the difference: the first region's gold cost minus the 5 held, e.g. a
		// cost of 20 would show 15.
		assertTrue(text(R.id.gotobank_message).contains(String.valueOf(new ExpansionDefinition(1).getCostGold() - 5)));
		assertEquals(5, GameState.getAmountGold());
		assertEquals(0, ExpansionDefinition.expansionsExecuted());
	}
}
