// Stand-in for the Tapjoy SDK's placement event. There is no Tapjoy server: send() completes with
// no content available, so isContentReady() stays false and showContent() shows nothing.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJEvent {

	private final String name;
	private final TJEventCallback callback;
	private boolean autoPresent = true;
	private boolean preload;
	private boolean contentReady;

	public TJEvent(Context context, String eventName, TJEventCallback callback) {
		this.name = eventName;
		this.callback = callback;
	}

	public void enableAutoPresent(boolean autoPresent) {
		this.autoPresent = autoPresent;
	}

	public void enablePreload(boolean preload) {
		this.preload = preload;
	}

	public void send() {
		TapjoyLog.i("Event " + name + " sent (preload " + preload + ", auto present " + autoPresent + ")");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TapjoyConnect.getTapjoyConnectInstance() == null) {
					callback.sendEventFail(TJEvent.this, new TJError(0, "Tapjoy is not connected"));
					return;
				}
				callback.sendEventCompleted(TJEvent.this, contentReady);
			}
		});
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public void showContent() {
		if (!contentReady) TapjoyLog.i("Event " + name + " has no content to show");
	}
}
