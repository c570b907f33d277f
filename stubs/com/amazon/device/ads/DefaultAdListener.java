// Stand-in for the Amazon Mobile Ads SDK's default listener, which only logs each callback.
package com.amazon.device.ads;

import android.util.Log;

public class DefaultAdListener implements AdListener {

	private static final String TAG = "AmazonAds";

	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		Log.d(TAG, "Ad loaded");
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
		Log.d(TAG, "Ad failed to load: " + error);
	}

	public void onAdExpanded(Ad ad) {
		Log.d(TAG, "Ad expanded");
	}

	public void onAdCollapsed(Ad ad) {
		Log.d(TAG, "Ad collapsed");
	}

	public void onAdDismissed(Ad ad) {
		Log.d(TAG, "Ad dismissed");
	}
}
