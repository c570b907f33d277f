/*
 * Plays with the server capping rewarded videos at two: each video quest is opened and watched
 * through its reward window for one gold, after which AdManager still reports a video but the
 * reward is not offered; it then opens the offerwall from the shop and raises the level to check
 * the level-up window.
 */
package gui;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import adnetworks.AdNetwork;
import com.sparklingsociety.cigbasis.R;
import definitions.LevelDefinition;
import definitions.VideoAdReward;
import engine.SSActivity;
import game.GameState;
import managers.AdManager;
import managers.WindowManager;
import org.junit.Test;

/** A rewarded video pays 1 gold, as often as the server allows; the offerwall opens. */
public class AdsTest extends OnlinePlayer {

	@Test
	public void ads() {
		// The server allows two paid videos, so the loop runs twice.
		server.properties.put("video_rewards_max", "2");
		server.properties.put("activeOfferwalls", "SponsorPay");
		server.properties.put("level_interstitial_amount", "0"); // no level-up interstitials
		start();
		for (int video = 0; video < 2; video++) {
			// Clearing the stamp lets the next video quest appear without waiting.
			SSActivity.dcm.setGameStateProperty("lastVideoWatchedTimeStamp", 0); // the pause between videos is over
			waitUntil("video quest", () -> VideoAdReward.get().isAvailable());
			play(1500);
			((ViewGroup) find(R.id.quests)).getChildAt(0).performClick();
			assertTrue(WindowManager.isVisible(RewardProgress.class.getName()));
			long gold = GameState.getAmountGold();
			tap(R.id.button);
			waitFor(Reward.class);
			tap(R.id.button);
			assertEquals(gold + 1, GameState.getAmountGold());
		}
		SSActivity.dcm.setGameStateProperty("lastVideoWatchedTimeStamp", 0);
		assertTrue(AdManager.isVideoAvailable());
		// The network still has a video, but the cap of two has been reached.
		assertFalse(VideoAdReward.get().isAvailable());

		WindowManager.closeAll();
		tap(R.id.button_build);
		// The shop may reopen on a submenu; back returns to the main page, which holds the
		// offerwall button.
		if (ShopMenu.getActiveType() != ShopMenu.Type.MAIN) tap(R.id.button_back);
		tap(R.id.offerwall);
		assertEquals("SponsorPay", AdNetwork.offerwallsShown.get(AdNetwork.offerwallsShown.size() - 1));

		WindowManager.closeAll();
		// Adds exactly the XP still missing for the next level.
		GameState.addXP(LevelDefinition.getXpNeededForLevel(GameState.getLevel() + 1) - GameState.getAmountXP());
		waitFor(LevelUp.class);
		LevelUp.close();
		assertFalse(LevelUp.isOpen());
	}
}
