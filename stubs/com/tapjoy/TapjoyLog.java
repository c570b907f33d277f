// Stand-in for the Tapjoy SDK's log switch; the other stand-ins log through it.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {

	private static boolean logging;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	static void i(String message) {
		if (logging) Log.i("Tapjoy", message);
	}
}
