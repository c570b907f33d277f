// Stand-in for the Google Mobile Ads interstitial. There is no ad server: every load ends with
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread and show() displays nothing.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

	private static final String TAG = "Ads";

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setPlayStorePurchaseParams(Activity purchaseListener, String publicKey) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.i(TAG, "No fill for ad unit " + adUnitId);
				if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void show() {
		Log.w(TAG, "The interstitial has not loaded.");
	}
}
