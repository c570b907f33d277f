// Stand-in for the Amazon Mobile Ads SDK's interstitial. There is no ad server: a load needs an
// app key (AdRegistration.setAppKey) and always ends with onAdFailedToLoad on the main thread;
// showAd() shows nothing and answers false, as for an ad that is not ready.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private AdListener listener = new DefaultAdListener();
	private int timeout = 20000;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	public void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		if (loading) return false;
		loading = true;
		final AdError error = new AdError(AdRegistration.appKey == null ? "No app key set" : "No fill within " + timeout + " ms");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loading = false;
				listener.onAdFailedToLoad(InterstitialAd.this, error);
			}
		});
		return true;
	}

	public boolean showAd() {
		return false;
	}
}
