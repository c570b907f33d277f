package engine;

import android.widget.ProgressBar;

/**
 * Progress of the loading screen in percent. The game may start once it reaches 100.
 */
public class LoadingScreenProgress {

	private static volatile int progress = 0;
	private static ProgressBar bar;

	public static void reset(ProgressBar progressBar) {
		progress = 0;
		bar = progressBar;
		if (bar != null) bar.setMax(100);
	}

	public static void set(final int percent) {
		progress = Math.max(0, Math.min(100, percent));
		final ProgressBar b = bar;
		if (b != null) SSActivity.executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				b.setProgress(progress);
			}
		});
	}

	public static boolean isReady() {
		return progress >= 100;
	}
}
