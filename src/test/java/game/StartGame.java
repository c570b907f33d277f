/*
 * Starts StandIn, builds the Game activity, advances the main looper until loading completes or 60
 * s pass, plays five more seconds, then draws the decor view into a bitmap and writes it as a PNG
 * before tearing the activity down.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandIn;
import server.StandInRunner;

/**
 * The start command (README): runs the game a few seconds and writes what the player sees to
 * target/screen.png. Not part of the default test run (surefire does not match the name).
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartGame {

	@Test
	public void play() throws Exception {
		// StandIn has to be running before the activity is built.
		StandIn.start();
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		long end = System.currentTimeMillis() + 60000;
		while (!Game.isLoadingCompleted() && System.currentTimeMillis() < end) run(100);
		// Five more seconds after loading, so the game has run a while before the capture.
		run(5000);
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		// Creates target if it does not exist yet, so the write does not fail.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
		controller.pause().stop().destroy();
		// Checked after the capture, so a screen is written even when loading timed out.
		assertTrue(Game.isLoadingCompleted());
	}

	/**
	 * Moves the main looper 50 ms ahead per step and sleeps 20 ms of real time, so threads off the
	 * looper also make progress; the loop ends after ms of wall-clock time.
	 */
	private static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}
}
