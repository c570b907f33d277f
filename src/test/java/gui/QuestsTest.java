package gui;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import com.sparklingsociety.cigbasis.R;
import definitions.RewardDefinition;
import game.GameState;
import managers.WindowManager;
import org.junit.Test;

/** J10, played from game.Game. */
public class QuestsTest extends ProgressionPlayer {

	@Test
	public void j10_quests() {
		start();
		RewardDefinition quest = RewardDefinition.get(RewardDefinition.RESIDENTIAL_BUILT);
		long cash = quest.getNextLevelCash(), missing = quest.getNextValue() - quest.getCurrentValue();
		for (int i = 0; i < missing - 1; i++) RewardDefinition.plusOne(RewardDefinition.RESIDENTIAL_BUILT);
		play(1500);
		assertTrue(((ViewGroup) find(R.id.quests)).getChildCount() > 0);

		tap(R.id.button_rewards);
		ListView list = (ListView) find(R.id.rewardlist_list);
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) == quest) position = i;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(WindowManager.hasFocus(RewardProgress.class.getName()));
		assertTrue(text(R.id.text).contains(quest.getProgressAsString()));
		assertTrue(quest.isShown());
		tap(R.id.close);

		RewardDefinition.plusOne(RewardDefinition.RESIDENTIAL_BUILT);
		assertEquals(1, quest.getCurrentLevel());
		waitFor(Reward.class);
		long before = GameState.getAmountCash();
		tap(R.id.button);
		assertEquals(before + cash, GameState.getAmountCash());
	}
}
