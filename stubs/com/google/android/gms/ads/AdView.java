// Stand-in for the Google Mobile Ads banner view: an empty frame. No ad is fetched, so there is
// no refresh to pause or resume; destroy drops its content.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
