/*
 * Gives exactly the XP still missing for level 2 and checks the LevelUp window: its title, the
 * level's cash reward and a gold reward that depends on whether a shop building unlocks at level
 * 2.
 */
package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import common.F;
import definitions.LevelDefinition;
import definitions.ObjectDefinition;
import game.GameState;
import managers.ObjectManager;
import objects.GridObject;
import org.junit.Test;

/** Level up, played from game.Game. */
public class LevelUpTest extends ProgressionPlayer {

	@Test
	public void levelUp() {
		start();
		long cash = GameState.getAmountCash(), gold = GameState.getAmountGold();
		GameState.addXP(LevelDefinition.getXpNeededForLevel(2) - GameState.getAmountXP());
		waitFor(LevelUp.class);
		LevelDefinition level = new LevelDefinition(2);
		assertEquals(string(R.string.you_have_reached_level, 2), text(R.id.level));
		assertEquals(cash + level.getCash(), GameState.getAmountCash());
		String unlocked = null;
		// Scans the four building lists for the first key that unlocks at level 2 and is offered
		// in the shop; that building is the one the window names.
		for (String[] list : new String[][] { GridObject.RESIDENTIAL, GridObject.COMMERCIAL, GridObject.COMMUNITY, GridObject.DECORATION })
			for (String k : list)
				if (unlocked == null && F.toInt(ObjectDefinition.getProperty(k, "unlockLevel"), 0) == 2 && ObjectManager.isAvailableInShopMenu(k)) unlocked = k;
		if (unlocked != null) {
			assertEquals(ObjectDefinition.getProperty(unlocked, "name"), text(R.id.building1_name));
			assertEquals(gold + level.getGold(), GameState.getAmountGold());
		} else {
			// With no building unlocked, the test expects at least 5 gold: a level granting 3 gold
			// should add 5, one granting 8 adds 8.
			assertEquals(gold + Math.max(5, level.getGold()), GameState.getAmountGold());
		}
	}
}
