package gui;

import android.widget.ImageView;

import com.sparklingsociety.cigbasis.R;

import managers.ResourceManager;
import managers.SparkSocAppManager.ReferrerSource;
import managers.SparkSocAppManager.SparkSocApp;
import managers.WindowManager;

/**
 * A full-screen promotion of one of the company's games, shown instead of an ad. AdManager queues
 * it from the game's thread; check() opens it on the UI thread.
 */
public class SparkSocPromo extends MessagePopup {

	private static SparkSocApp queued;

	public static synchronized void show(SparkSocApp app) {
		queued = app;
	}

	public static synchronized void check() {
		if (queued == null || WindowManager.isAnyWindowVisible())
			return;
		final SparkSocApp app = queued;
		queued = null;
		SparkSocPromo promo = new SparkSocPromo();
		promo.open(app.getDisplayName(), string(R.string.sparksoc_promo_text, app.getDisplayName()), null, R.drawable.transparent,
				string(R.string.sparksoc_download), new Runnable() {
					public void run() {
						app.openInAppStore(ReferrerSource.PROMO);
					}
				});
		ResourceManager.loadBitmap(app.getLargeImageUrl(), (ImageView) promo.getView().findViewById(R.id.image));
	}
}
