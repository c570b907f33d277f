package gui;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.GameState;

import managers.WindowManager;

/**
 * Gold for the player when a friend redeemed the player's friend code. The server hands each
 * reward out once; it waits in the game state until check() pays and shows it.
 */
public class FriendReward extends MessagePopup {

	private static final String WAITING = "friendRewardsWaiting";

	/** Queues a reward from the friend with that user key */
	public static synchronized void add(String friend, int gold) {
		String waiting = GameActivity.dcm.getGameStateProperty(WAITING, "");
		GameActivity.dcm.setGameStateProperty(WAITING, (waiting.equals("") ? "" : waiting + ",") + friend + ":" + gold);
		GameActivity.executeOnUiThread(new Runnable() {
			public void run() {
				NewSocialOptions.updateNotificationIcons();
			}
		});
	}

	public static boolean isWaiting() {
		return !GameActivity.dcm.getGameStateProperty(WAITING, "").equals("");
	}

	/** Pays and shows the oldest waiting reward; true when it opened */
	public static synchronized boolean check() {
		String waiting = GameActivity.dcm.getGameStateProperty(WAITING, "");
		if (waiting.equals("") || WindowManager.isAnyWindowVisible())
			return false;
		String[] first = waiting.split(",")[0].split(":");
		GameActivity.dcm.setGameStateProperty(WAITING, waiting.contains(",") ? waiting.substring(waiting.indexOf(',') + 1) : "");
		long gold = F.toLong(first[1], 0);
		GameState.addGold(gold);
		GameActivity.trackGoldProfitEvent("Friend reward", gold);
		new FriendReward().open(string(R.string.friend_reward_title), withAmounts(string(R.string.friend_reward_text, first[0]), 0, gold, 0), null,
				R.drawable.gold, string(R.string.ok), null);
		NewSocialOptions.updateNotificationIcons();
		return true;
	}
}
