// Stand-in for the Tapjoy SDK's connection. It connects locally (no network), keeps the user id
// and shows an empty offerwall.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	private final String appId;
	private String userId;

	private TapjoyConnect(String appId) {
		this.appId = appId;
	}

	public static void enableLogging(boolean enable) {
		TapjoyLog.enableLogging(enable);
	}

	/**
	 * Always succeeds here, calling connectSuccess before returning and ignoring the secret key;
	 * the real SDK contacts Tapjoy's server and may fail.
	 */
	public static boolean requestTapjoyConnect(Context context, String appID, String secretKey, Hashtable<String, ?> flags, TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect(appID);
		TapjoyLog.i("Connected " + appID + " with flags " + flags);
		notifier.connectSuccess();
		return true;
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userID) {
		userId = userID;
	}

	public void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector) {
		TapjoyLog.i("Offerwall of " + appId + " for user " + userId + " in currency " + currencyID + ": no offers");
	}

	public void actionComplete(String actionID) {
		TapjoyLog.i("Action " + actionID + " completed by user " + userId);
	}

	public void appPause() {
		TapjoyLog.i("App paused");
	}

	public void sendShutDownEvent() {
		TapjoyLog.i("Shut down");
	}
}
