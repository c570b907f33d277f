package gui;

import android.widget.Toast;

import engine.GameActivity;

/**
 * A short message shown over the current screen.
 */
public class ErrorMessage {

	public static void show(final String message) {
		GameActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GameActivity.instance, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
