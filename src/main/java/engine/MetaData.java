/*
 * Answers questions about the device through the current activity's system services and resources:
 * whether a network is connected, the screen height, and the country code. Methods that use the
 * static activity return a fallback while no activity exists.
 */
package engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts about the device: network, screen and country.
 */
public class MetaData {

	public static boolean isNetworkAvailable() {
		if (SSActivity.instance == null) return false;
		ConnectivityManager cm = (ConnectivityManager) SSActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network, or no connectivity service, so the answer is false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getScreenHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Upper-case ISO country of the mobile network, else of the SIM, else of the locale.
	 */
	public static String getCountryCode() {
		String cc = null;
		if (SSActivity.instance != null) {
			TelephonyManager tm = (TelephonyManager) SSActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				cc = tm.getNetworkCountryIso();
				// The network country is used when it is a two-letter code; otherwise the SIM's
				// country is tried.
				if (cc == null || cc.length() != 2) cc = tm.getSimCountryIso();
			}
		}
		// The default locale's country is the last resort; it can be an empty string, which stays
		// empty.
		if (cc == null || cc.length() != 2) cc = Locale.getDefault().getCountry();
		// Locale.US makes the upper-casing independent of the device language.
		return cc.toUpperCase(Locale.US);
	}
}
