/*
 * Buys the first expansion with cash from the shop's expansions page, then checks that cash drops
 * by its cost, one expansion counts as executed, the tile at (32, 10) turns from non-land into
 * land and no window stays visible.
 */
package gui;

import static org.junit.Assert.*;

import android.view.View;
import com.sparklingsociety.cigbasis.R;
import definitions.ExpansionDefinition;
import engine.Constants.TileType;
import game.Game;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.WindowManager;
import org.junit.Test;

/** Expansions, played from game.Game. */
public class ExpansionsTest extends ProgressionPlayer {

	@Test
	public void expansions() {
		start();
		long cash = GameState.getAmountCash();
		assertNotEquals(TileType.LAND, Game.grid.getTile(32, 10).getType());
		tap(R.id.button_build);
		// The shop may reopen on a sub-page without option6; Back returns to the main page first.
		if (find(R.id.option6) == null) tap(R.id.button_back);
		tap(R.id.option6);
		TwoWayGridView grid = (TwoWayGridView) find(R.id.grid);
		assertEquals(ExpansionDefinition.MAX_ID, grid.getAdapter().getCount());
		// The second region shows its lock until the first is bought.
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.expansion_lock).getVisibility());
		assertTrue(grid.getChildAt(0).findViewById(R.id.expansion_cash).performClick());
		tap(R.id.dialog_ok);

		assertEquals(cash - new ExpansionDefinition(1).getCostCash(), GameState.getAmountCash());
		assertEquals(1, ExpansionDefinition.expansionsExecuted());
		assertEquals(TileType.LAND, Game.grid.getTile(32, 10).getType());
		assertFalse(WindowManager.isAnyWindowVisible());
	}
}
