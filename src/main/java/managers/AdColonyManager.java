package managers;

import adnetworks.AdNetwork;

/**
 * Rewarded videos of the AdColony network (one zone). A completed view counts as a watched video
 * and then runs the caller's reward.
 */
public class AdColonyManager {

	private static final String NETWORK = "AdColony";

	public static void init(String appId, String zoneId) {
		AdNetwork.start(NETWORK, appId != null && !appId.trim().equals("") ? appId : zoneId);
	}

	public static boolean isVideoAvailable() {
		return AdNetwork.isVideoReady(NETWORK);
	}

	public static boolean showAdColonyVideoAd(final Runnable callback) {
		return AdNetwork.playVideo(NETWORK, new AdNetwork.VideoListener() {
			public void onVideoEnd(boolean completedView) {
				if (completedView)
					VungleManager.watched(callback);
			}
		});
	}

	public static void onActivityPause() {
		AdNetwork.onPause();
	}

	public static void onActivityResume() {
		AdNetwork.onResume();
	}
}
