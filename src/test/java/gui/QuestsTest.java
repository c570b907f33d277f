/*
 * Brings the residential-built quest to one short of its next level by buying houses. It then
 * checks the quest in the HUD strip and in the progress window opened from the rewards list, and
 * buys the house that crosses the threshold. Other popups are cleared until the Reward window for
 * this quest appears, and its button must pay the next level's cash, which was read before any
 * house was bought.
 */
package gui;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import com.sparklingsociety.cigbasis.R;
import definitions.RewardDefinition;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.WindowManager;
import objects.StaticUnit;
import org.junit.Test;

/** Quests, played from game.Game. */
public class QuestsTest extends CityPlayer {

	@Test
	public void quests() {
		start();
		RewardDefinition quest = RewardDefinition.get(RewardDefinition.RESIDENTIAL_BUILT);
		// Both values are read before buying: a next value of 5 with 2 built leaves 3 missing, so
		// 2 houses are bought now and the third later.
		long cash = quest.getNextLevelCash(), missing = quest.getNextValue() - quest.getCurrentValue();
		String name = quest.getName();
		for (int i = 0; i < missing - 1; i++) buyHouse();
		assertEquals(quest.getNextValue() - 1, quest.getCurrentValue());
		play(1500);
		assertTrue(((ViewGroup) find(R.id.quests)).getChildCount() > 0);

		hud(R.id.button_rewards);
		ListView list = (ListView) find(R.id.rewardlist_list);
		int position = -1;
		// Compares by identity, so the list must hold the very RewardDefinition instance that get
		// returned.
		for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) == quest) position = i;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(WindowManager.hasFocus(RewardProgress.class.getName()));
		assertTrue(text(R.id.text).contains(quest.getProgressAsString()));
		assertTrue(quest.isShown());
		tap(R.id.close);

		// The house that crosses the threshold; other quests and a level-up may queue popups too.
		buyHouse();
		assertEquals(1, quest.getCurrentLevel());
		// Up to 300 rounds: any other Reward window is accepted with its button and any other
		// window is closed, until the Reward naming this quest is visible.
		for (int i = 0; i < 300 && !(WindowManager.isVisible(Reward.class.getName()) && text(R.id.text).startsWith(name)); i++) {
			if (WindowManager.isVisible(Reward.class.getName())) tap(R.id.button);
			else if (WindowManager.isAnyWindowVisible()) WindowManager.closeAll();
			play(100);
		}
		assertTrue(text(R.id.text).startsWith(name));
		long before = GameState.getAmountCash();
		tap(R.id.button);
		assertEquals(before + cash, GameState.getAmountCash());
	}

	/** Buys a house in the shop and places it. */
	private void buyHouse() {
		TwoWayGridView[] grid = new TwoWayGridView[1];
		String key = openHouses(grid);
		// Clicking the house's cell opens its construction option; its OK starts the drag that
		// dropAndConfirm finishes.
		assertTrue(grid[0].getChildAt(position(grid[0], key)).performClick());
		tap(R.id.button_ok);
		dropAndConfirm((StaticUnit) GameState.getDraggingObject());
	}
}
