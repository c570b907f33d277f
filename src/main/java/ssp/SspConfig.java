package ssp;

import android.content.pm.ApplicationInfo;

import engine.SSActivity;

/**
 * Settings of the SSP services. A debuggable build is the development environment, whose install
 * data, scores and caches are kept under separate keys.
 */
public class SspConfig {

	public static boolean isDevelopmentEnvironment() {
		return SSActivity.instance != null && (SSActivity.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
