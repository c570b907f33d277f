/*
 * Drives a Robolectric-built Game activity the way a player would. launch waits for loading; start
 * also quits the tutorial and closes windows; startWith first stores game-state values for a
 * returning player. play advances the main looper against the wall clock, and find, tap, hud and
 * touch reach views and the map through the activity's content layers. All helpers share the
 * controller field, which stop() tears down after each test along with the store's paid flag.
 */
package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.vending.billing.TestStore;
import com.sparklingsociety.cigbasis.R;
import common.F;
import definitions.ObjectDefinition;
import engine.Engine;
import engine.GameActivity;
import game.Game;
import game.GameState;
import managers.DataManager;
import managers.ObjectManager;
import managers.WindowManager;
import objects.GridObject;
import objects.StaticUnit;
import java.time.Duration;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays game.Game as a player: the progression and popup tests and the city and island tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgressionPlayer {

	/**
	 * Set by launch; stays null when a test never launched, which stop() checks.
	 */
	protected ActivityController<Game> controller;

	@After
	public void stop() throws Exception {
		TestStore.setPaid(false);
		WindowManager.closeAll();
		if (controller != null) controller.pause().stop().destroy();
	}

	void launch() {
		controller = Robolectric.buildActivity(Game.class).setup();
		// Up to 600 rounds of play(100), about a minute, for loading to finish.
		for (int i = 0; i < 600 && !Game.isLoadingCompleted(); i++) play(100);
		assertTrue(Game.isLoadingCompleted());
	}

	protected void start() {
		launch();
		Tutorial.quit();
		WindowManager.closeAll();
		play(300);
	}

	/** A returning player: these game-state values are stored before the game starts. */
	void startWith(Object... keyValues) {
		DataManager dm = new DataManager();
		dm.init(RuntimeEnvironment.getApplication());
		// Arguments alternate key and value, and they are written before launch() so the game
		// reads them as it loads.
		for (int i = 0; i < keyValues.length; i += 2) dm.setGameStateProperty((String) keyValues[i], keyValues[i + 1]);
		launch();
	}

	protected static void play(long ms) {
		// Each round idles the main looper for 50 ms of its clock and sleeps 20 ms of real time,
		// repeating until the real deadline; play(100) runs at most about five rounds, moving the
		// looper by up to about 250 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
	}

	static void waitFor(Class<?> window) {
		// Up to 60 rounds of play(100), about six seconds.
		for (int i = 0; i < 60 && !WindowManager.isVisible(window.getName()); i++) play(100);
		assertTrue(window.getSimpleName() + " not open", WindowManager.isVisible(window.getName()));
	}

	protected View find(int id) {
		// The 300 ms idle lets pending posts, such as a window opening, run before the search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		// Searches the content layers from the topmost (last) child down and accepts only a shown
		// view, so a window's view wins over a covered one with the same id.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			View v = content.getChildAt(i).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	protected String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	protected void tap(int id) {
		View v = find(id);
		assertNotNull("no view " + id, v);
		// performClick returns false when no click listener is set, so this also asserts that the
		// view reacts.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A HUD button, after the player has dismissed any popup the game opened meanwhile: the HUD ignores taps under a window. */
	protected void hud(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		WindowManager.closeAll();
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		View v = null;
		for (int i = 0; i < content.getChildCount() && v == null; i++)
			if (content.getChildAt(i).findViewById(R.id.button_build) != null) v = content.getChildAt(i).findViewById(id);
		assertTrue(v.isShown());
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger on the map at a scene point. */
	protected void touch(int action, int sceneX, int sceneY) {
		float zoom = Engine.viewport.getZoom();
		// Scene to screen is (scene - viewport origin) * zoom: scene x 300 with viewport x 100 at
		// zoom 2 gives 400.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				(sceneX - Engine.viewport.getX()) * zoom, (sceneY - Engine.viewport.getY()) * zoom, 0);
		controller.get().findViewById(R.id.glsurfaceview).dispatchTouchEvent(e);
		e.recycle();
		// a popup opening mid-gesture would swallow the rest of it
		if (action == MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idle();
	}

	static String string(int id, Object... args) {
		return GameActivity.instance.getString(id, args);
	}

	/** Buys the unlocked cash building with the longest construction and drops it on a free spot. */
	StaticUnit buildSlowest() {
		String key = null;
		for (String k : GridObject.COMMERCIAL) {
			// Keeps the commercial key with the largest constructionTime among those that have a
			// name, are shown in the shop, are unlocked, cost no gold and are below their facility
			// limit; ties keep the earlier key.
			if (ObjectDefinition.getProperty(k, "name") != null && ObjectManager.isAvailableInShopMenu(k) && !ObjectManager.isLocked(k)
					&& ObjectManager.goldCost(k) == 0
					&& !ObjectManager.maximumFacilitiesReached(k) && (key == null || time(k) > time(key))) key = k;
		}
		ConstructionOption.open(key);
		tap(R.id.button_ok);
		StaticUnit unit = (StaticUnit) GameState.getDraggingObject();
		// Scans x 8 to 30 and y 7 to 29 for the first valid spot; after the HUD OK the unit must
		// be in state 2.
		for (int x = 8; x < 31; x++) for (int y = 7; y < 30; y++) {
			if (unit.isValidLocation(x, y)) {
				unit.setCoordinates(x, y);
				tap(R.id.button_ok);
				assertEquals(2, unit.getState());
				return unit;
			}
		}
		fail("no free spot");
		return null;
	}

	static int time(String key) {
		// A constructionTime that F.toInt cannot read yields 0, which openHouses counts as no
		// construction.
		return F.toInt(ObjectDefinition.getProperty(key, "constructionTime"), 0);
	}
}
