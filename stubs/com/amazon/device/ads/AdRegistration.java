// Stand-in for the Amazon Mobile Ads SDK's registration: keeps the app key and switches.
package com.amazon.device.ads;

public class AdRegistration {

	static String appKey;
	static boolean testing;
	static boolean logging;

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}

	public static void enableLogging(boolean enable) {
		logging = enable;
	}
}
