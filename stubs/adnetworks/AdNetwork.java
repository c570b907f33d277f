// Stand-in for the Vungle, AdColony and Fyber (SponsorPay) SDKs.
package adnetworks;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in for the Vungle, AdColony and Fyber (SponsorPay) SDKs, which cannot be had here. A
 * network is ready once started with an id; a video "plays" at once to its end and reports a
 * completed view; an offerwall shows nothing, is recorded as opened and closes at once.
 */
public class AdNetwork {

	public interface VideoListener {
		void onVideoEnd(boolean completedView);
	}

	private static final HashSet<String> started = new HashSet<String>();
	private static boolean paused = false;
	/** Offerwalls opened, by network name, in order */
	public static final ArrayList<String> offerwallsShown = new ArrayList<String>();

	public static void start(String network, String appId) {
		if (appId != null && !appId.trim().equals(""))
			started.add(network);
	}

	public static boolean isVideoReady(String network) {
		return started.contains(network) && !paused;
	}

	public static boolean playVideo(String network, VideoListener listener) {
		if (!isVideoReady(network))
			return false;
		listener.onVideoEnd(true);
		return true;
	}

	public static void showOfferwall(String network, Runnable onClose) {
		if (started.contains(network)) {
			offerwallsShown.add(network);
			onClose.run();
		}
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume() {
		paused = false;
	}
}
