package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sparklingsociety.cigbasis.R;
import definitions.GoldBuildingReward;
import definitions.LevelDefinition;
import engine.GameActivity;
import engine.SSActivity;
import game.GameState;
import managers.WindowManager;
import org.junit.Test;

/** The popups, played from game.Game. */
public class PopupsTest extends ProgressionPlayer {

	@Test
	public void popups() {
		long xp = LevelDefinition.getXpNeededForLevel(12);
		startWith("xp", xp, "cash", 50000, "gold", 20, "sessions", 5, "tutorialReady", 1, "longPrivateSale_Amount", 1);

		// A building offer is announced once; its button opens the building's construction option.
		waitFor(ItemSaleNotification.class);
		GoldBuildingReward offer = null;
		for (GoldBuildingReward r : GoldBuildingReward.getList()) if (r.isAvailable()) offer = r;
		assertTrue(text(R.id.text).startsWith(offer.getName()));
		tap(R.id.button);
		assertTrue(WindowManager.isVisible(ConstructionOption.class.getName()));
		WindowManager.closeAll();

		// A returning player is asked to rate the game; the button opens the store.
		waitFor(RateGame.class);
		tap(R.id.button);
		assertTrue(shadowOf(controller.get()).getNextStartedActivity().getDataString().endsWith(SSActivity.getAppId()));
		assertEquals("1", GameActivity.dcm.getGameStateProperty("rateGameDone"));

		// The studio's apology pays its gold when closed, once per id.
		GameActivity.dcm.setApiProperty("sorry_id", "outage1");
		GameActivity.dcm.setApiProperty("sorry_message", "Sorry for the outage");
		GameActivity.dcm.setApiProperty("sorry_gold", "10");
		waitFor(Sorry.class);
		long gold = GameState.getAmountGold();
		tap(R.id.close);
		assertEquals(gold + 10, GameState.getAmountGold());
		play(2500);
		assertFalse(WindowManager.isVisible(Sorry.class.getName()));
	}
}
