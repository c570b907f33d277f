/*
 * Grants one gold per completed video, capped at a number of rewards within a time window. Both
 * limits come from API properties, with defaults of 4 rewards and 2 hours. The counter and the
 * window start are kept as game-state properties. Every read passes through timeCheck, which
 * clears the counter once the window has passed. The definition resets itself after each update so
 * it can be earned repeatedly.
 */
package definitions;

import android.view.View;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;
import engine.SSActivity;

import managers.AdManager;

public class VideoAdReward extends RewardDefinition {
	private static int MAX_REWARDS = 4;
	private static int MAX_HOURS = 2;
	/**
	 * Calls createAll() first so the shared list is filled, then returns the first VideoAdReward
	 * in it, or null if there is none.
	 */
	public static VideoAdReward get() {
		createAll();
		for (RewardDefinition reward : all) {
			if (reward instanceof VideoAdReward) {
				return (VideoAdReward) reward;
			}
		}
		return null;
	}

	public VideoAdReward() {
		super ("WATCH_VIDEOS", R.plurals.reward_watch_videos, true, "watchVideos", "incentivized_video.png", new long[][]{{1,0,0,0,0}});
		super.reset();
		// These are static, so each construction overwrites the limits for all users of the class,
		// with the current value as the fallback.
		MAX_HOURS = F.toInt(SSActivity.dcm.getApiProperty("video_rewards_timespan_hours"), MAX_HOURS);
		MAX_REWARDS = F.toInt(SSActivity.dcm.getApiProperty("video_rewards_max"), MAX_REWARDS);
		timeCheck();
	}

	private static void timeCheck() {
		long timeNow = F.getYYYYMMDDHHSS();
		long timeDb = F.toLong(SSActivity.dcm.getGameStateProperty("timeVideoRewardCheck"), 0);
		// With MAX_HOURS 2, the counter resets once more than 7200 seconds have passed since the
		// stored time, or when no time is stored (0).
		if (timeDb == 0 || F.getSecondsDiff(timeDb, timeNow) > MAX_HOURS * 60 * 60) {
			F.debug("** reset video reward limit");
			SSActivity.dcm.setGameStateProperty("timeVideoRewardCheck", timeNow);
			SSActivity.dcm.setGameStateProperty("videoRewardsReceived", 0);
		}
	}

	private static int rewardsReceived() {
		timeCheck();
		return F.toInt(SSActivity.dcm.getGameStateProperty("videoRewardsReceived"), 0);
	}

	private static void rewardReceived() {
		int received = rewardsReceived();
		SSActivity.dcm.setGameStateProperty("videoRewardsReceived", received + 1);
	}

	@Override
	public void setCurrentValue(long value) {
		// The level is captured before super.setCurrentValue, so a change afterwards marks a
		// completed video, and the rewards of that level are kept for tracking.
		int level = super.getCurrentLevel();
		long cashReward = getCashReward(level);
		long goldReward = getGoldReward(level);
		long xpReward = getXpReward(level);
		super.setCurrentValue(value);
		if (level != super.getCurrentLevel()) {
			rewardReceived();
			if (cashReward > 0)
				GameActivity.trackCashProfitEvent("Video Reward", cashReward);
			if (goldReward > 0)
				GameActivity.trackGoldProfitEvent("Video Reward", goldReward);
			if (xpReward > 0)
				GameActivity.trackXpProfitEvent("Video Reward", xpReward);
		}
		super.reset();
	}

	@Override
	public long getCashReward(int level) {
		return 0L;
	}

	@Override
	public long getGoldReward(int level) {
		return 1L;
	}

	@Override
	public long getXpReward(int level) {
		return 0L;
	}

	@Override
	public boolean isVisibleInRewardsListWindow() {
		return false;
	}

	@Override
	public String getButtonText() {
		return !AdManager.isVideoAvailable() ? null : GameActivity.instance.getString(R.string.click_to_watch_video);
	}

	@Override
	public View.OnClickListener getButtonListener() {
		return !AdManager.isVideoAvailable() ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.showVideo(null);
				GameActivity.trackClickEvent("Watch video button");
			}
		};
	}

	@Override
	public boolean isAvailable() {
		// With MAX_REWARDS 4, a fifth video in the same window is not offered.
		return rewardsReceived() < MAX_REWARDS && AdManager.isVideoAvailable();
	}



}
