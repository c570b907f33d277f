package managers;

import adnetworks.AdNetwork;

/**
 * Rewarded videos of the Vungle network. A completed view counts as a watched video and then runs
 * the caller's reward.
 */
public class VungleManager {

	private static final String NETWORK = "Vungle";

	public static void init(String appId) {
		AdNetwork.start(NETWORK, appId);
	}

	public static boolean isVideoAvailable() {
		return AdNetwork.isVideoReady(NETWORK);
	}

	public static boolean showVungleVideoAd(final Runnable callback) {
		return AdNetwork.playVideo(NETWORK, new AdNetwork.VideoListener() {
			public void onVideoEnd(boolean completedView) {
				if (completedView)
					watched(callback);
			}
		});
	}

	/** A completed rewarded video of any network: counts it for the video reward, then pays the caller's reward */
	static void watched(Runnable callback) {
		RewardManager.videoAdWatched();
		if (callback != null)
			callback.run();
	}

	public static void onActivityPause() {
		AdNetwork.onPause();
	}

	public static void onActivityResume() {
		AdNetwork.onResume();
	}
}
