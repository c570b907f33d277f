/*
 * Runs the game as an Android activity. onCreate sets up the data manager, the image loader and a
 * leaderboard thread. startUp loads the saved city once per activity on the objects thread, and
 * dispose clears game state and scene so the next startUp loads it again. Touches on the map go
 * through onSceneTouchEvent, which chooses pinch zoom, panning, dragging a unit, planning roads or
 * a tap; a tap is offered to vehicles, the cruise terminal, the pirate chest and then the
 * frontmost unit under the finger. Static helpers keep playtime in the data store and forward
 * analytics events.
 */
package game;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sparklingsociety.isoengine.R;

import common.F;

import data.DataCollection;

import definitions.ObjectDefinition;

import engine.Engine;
import engine.GameActivity;
import engine.IsometricGame;
import engine.LoadingScreenProgress;
import engine.Scene;
import engine.Tile;
import engine.Viewport;

import gui.HUD;
import gui.ListViewMoreGamesLoadingscreen;
import gui.Tutorial;

import interfaces.Buildable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import managers.AdManager;
import managers.AlarmReceiver;
import managers.ApiManager;
import managers.DataManager;
import managers.ObjectManager;
import managers.RewardManager;
import managers.WindowManager;

import objects.CruiseTerminal;
import objects.PirateChest;
import objects.StaticUnit;

import ssp.SspGameLeaderboard;

import vehicles.Vehicle;

/**
 * The launcher activity: joins the game's parts, loads the city behind the loading screen and
 * turns touches on the map into the player's actions.
 */
public class Game extends GameActivity implements interfaces.Game {
	/**
	 * Replaced on every loadCity; Grid.getPercentageFreeSpace reads it and answers 100 while it is
	 * still null.
	 */
	public static Grid grid;

	private static HUD gameHud;
	private static long minutesPlayedInThisSession = 0;
	/**
	 * Set when the class loads, so the game clock counts from class load and keeps running across
	 * activity restarts in the same process.
	 */
	private static long startMillis = System.currentTimeMillis();
	private static long timePassedMillis = 0;
	private static Handler leaderboardHandler;
	/**
	 * Starts at -1, so the first non-zero XP value is always posted.
	 */
	private static int lastPostedScore = -1;

	/**
	 * Guards loadCity; dispose resets it so a new activity loads the city again.
	 */
	private boolean cityLoaded = false;

	// touch state
	private float lastX, lastY, pinchDistance;
	/**
	 * moved becomes true once the finger passes the touch slop or a second finger lands, and then
	 * ACTION_UP is no tap; draggingUnit is decided once, at ACTION_DOWN.
	 */
	private boolean moved, draggingUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		game = this;
		dcm = new DataManager();
		dcm.init(this);
		// The ImageLoader singleton outlives the activity, so it is set up only the first time.
		if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		if (leaderboardHandler == null) {
			HandlerThread thread = new HandlerThread("leaderboard");
			thread.start();
			leaderboardHandler = new Handler(thread.getLooper());
		}
		minutesPlayedInThisSession = 0;
		initContentView();
		// The progress bar is reset before loadCity starts moving it.
		LoadingScreenProgress.reset((ProgressBar) findViewById(R.id.loading_progress));
		gameHud = new HUD();
		// gameHud keeps a static reference so static callers such as levelUp can refresh the HUD.
		hud = gameHud;
	}

	/**
	 * Runs on the objects thread before its loop: the city is loaded once per activity, then the
	 * world (clouds, traffic) is set up after every resume.
	 */
	@Override
	public void startUp() {
		if (!cityLoaded) {
			loadCity();
			cityLoaded = true;
		}
		Tasks.startUp();
	}

	private void loadCity() {
		// Progress runs 5, 20, 20 to 80 across the records, then 100. With 4 records the bar reads
		// 35, 50, 65, 80; with no records the loop is skipped, so nothing divides by zero.
		LoadingScreenProgress.set(5);
		// The old holders leave the scene before the state and the grid are rebuilt, so none of
		// them is drawn next to the new city.
		Scene.clear();
		GameState.init();
		grid = new Grid();
		LoadingScreenProgress.set(20);
		ArrayList<DataCollection.Record> records = dcm.getObjects();
		for (int i = 0; i < records.size(); i++) {
			ObjectManager.loadFromDb(records.get(i).toHashMap());
			LoadingScreenProgress.set(20 + 60 * (i + 1) / records.size());
		}
		records.clear();
		ApiManager.check(this);
		AdManager.init();
		// loadCity runs on the objects thread, so the loading-screen views are filled on the UI
		// thread.
		executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListViewMoreGamesLoadingscreen.attach(Game.this, (ListView) findViewById(R.id.loading_more_games));
				AdManager.addLoadingscreenBanner(Game.this, (LinearLayout) findViewById(R.id.loading_smartbanner));
				AdManager.addSparkSocBanner(Game.this, (RelativeLayout) findViewById(R.id.loading_sparksoc_banner));
			}
		});
		LoadingScreenProgress.set(100);
	}

	/**
	 * The view opens on the city's oldest building (the port), or on the island's centre.
	 */
	@Override
	public void startGame() {
		ArrayList<Buildable> units = GameState.getUnits();
		// The view opens on the first unit only when it is a StaticUnit; scrollTo clamps the view
		// to the scene edges.
		if (!units.isEmpty() && units.get(0) instanceof StaticUnit) {
			StaticUnit first = (StaticUnit) units.get(0);
			Engine.viewport.scrollTo(first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2);
		} else {
			Tile center = grid.getTile(grid.getLandCenterX(), grid.getLandCenterY());
			Engine.viewport.scrollTo(center.getCenterPixelX(), center.getCenterPixelY());
		}
		// The view is positioned before super.startGame runs.
		super.startGame();
		gameHud.show();
		gameHud.showActionIcons();
		gameHud.update(true);
	}

	@Override
	public void resume() {
		super.resume();
		Tasks.gameResumed();
		AdManager.onActivityResume();
	}

	@Override
	public void pause() {
		super.pause();
		Tasks.gamePaused();
		// Background tasks are told of the pause, then stopped, and an alarm is scheduled while
		// the game is away.
		Tasks.quit();
		AlarmReceiver.schedule(this);
		AdManager.onActivityPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onActivityStop();
	}

	@Override
	protected void dispose() {
		super.dispose();
		AdManager.onActivityDestroy();
		if (hud != null) hud.drop();
		GameState.clear();
		Scene.clear();
		// The next startUp then runs loadCity again.
		cityLoaded = false;
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed();
		// Back closes open windows first and leaves the activity only when none is open.
		if (WindowManager.isAnyWindowVisible()) WindowManager.closeAll();
		else super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AdManager.onActivityResult(requestCode, resultCode, data);
	}

	// the map under the finger ----------------------------------------------

	@Override
	public boolean onSceneTouchEvent(Scene scene, MotionEvent event) {
		// While loading or with a window open the event is not consumed (false).
		if (!isLoadingCompleted() || WindowManager.isAnyWindowVisible()) return false;
		int sx = getTouchEventX(scene, event), sy = getTouchEventY(scene, event);
		// tile is null when the finger lies off the map; every later use checks for that.
		Tile tile = grid.getTileAt(sx, sy);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mIsFingerDown = true;
			moved = false;
			lastX = event.getX();
			lastY = event.getY();
			StaticUnit dragged = getDraggedUnit();
			// A drag starts only if the finger comes down on a tile the dragged unit covers;
			// otherwise moving pans the map.
			draggingUnit = dragged != null && tile != null && covers(dragged, tile);
			if (getMode() == Mode.BUILD_TRACK) IsometricGame.planTrack(tile);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch and marks the gesture as moved, so lifting the
			// fingers is no tap.
			pinchDistance = distance(event);
			moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float d = distance(event);
				if (pinchDistance > 0 && d > 0) {
					// Zoom scales by the change in finger distance. At zoom 0.5, a distance going
					// from 200 to 240 px gives 0.6; the result is kept within MIN_ZOOM..MAX_ZOOM,
					// and setZoom may still refuse it if the scene would no longer fill the
					// screen.
					Engine.viewport.setZoom(Math.max(Viewport.MIN_ZOOM, Math.min(Viewport.MAX_ZOOM, Engine.viewport.getZoom() * d / pinchDistance)));
				}
				// Stored on every move, so each step scales by the change since the last step
				// only.
				pinchDistance = d;
				break;
			}
			float dx = event.getX() - lastX, dy = event.getY() - lastY;
			// Slop compares |dx| + |dy|: with a slop of 24, a move of 10 by 10 (sum 20) still
			// counts as a tap.
			if (!moved && Math.abs(dx) + Math.abs(dy) < ViewConfiguration.get(this).getScaledTouchSlop()) break;
			moved = true;
			if (getMode() == Mode.BUILD_TRACK) {
				IsometricGame.planTrack(tile);
			} else if (draggingUnit) {
				if (tile != null) getDraggedUnit().setCoordinates(tile.getCoordX(), tile.getCoordY());
			} else {
				Engine.viewport.scrollBy(dx, dy);
			}
			// lastX and lastY only advance once the slop is passed, so the first pan step covers
			// the whole movement since ACTION_DOWN.
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			mIsFingerDown = false;
			if (!moved) tap(sx, sy, tile, event);
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsFingerDown = false;
			break;
		}
		return true;
	}

	private void tap(int sx, int sy, Tile tile, MotionEvent event) {
		// In DRAGGING mode a tap moves the dragged unit onto the tapped tile instead of selecting
		// anything.
		if (getMode() == Mode.BUILD_TRACK) return;
		if (getMode() == Mode.DRAGGING) {
			StaticUnit dragged = getDraggedUnit();
			if (dragged != null && tile != null) dragged.setCoordinates(tile.getCoordX(), tile.getCoordY());
			return;
		}
		// Short-circuit order: vehicles, then the cruise terminal, then the pirate chest; the
		// first that takes the tap ends it.
		if (Vehicle.checkClicked(sx, sy) || CruiseTerminal.onClick(event) || PirateChest.checkClick(sx, sy)) return;
		ArrayList<StaticUnit> hits = new ArrayList<StaticUnit>();
		for (Buildable unit : GameState.getUnits()) {
			if (unit instanceof StaticUnit && unit.isVisible() && unit.getState() != 1 && contains((StaticUnit) unit, sx, sy)) hits.add((StaticUnit) unit);
		}
		// Neighbouring boxes overlap: the frontmost unit whose image is under the finger answers.
		Collections.sort(hits, new Comparator<StaticUnit>() {
			@Override
			public int compare(StaticUnit a, StaticUnit b) {
				// Sorts by z-index from high to low, so front units are asked first.
				return b.getZindex() - a.getZindex();
			}
		});
		for (StaticUnit unit : hits) {
			// The first unit whose checkClick accepts the point takes the tap; units behind it are
			// not asked.
			if (unit.checkClick(sx, sy)) break;
		}
	}

	private static boolean contains(StaticUnit unit, int sx, int sy) {
		// Both edges are inclusive, so a point at getX() + getWidth() still hits.
		return sx >= unit.getX() && sx <= unit.getX() + unit.getWidth() && sy >= unit.getY() && sy <= unit.getY() + unit.getHeight();
	}

	private static boolean covers(StaticUnit unit, Tile tile) {
		// The footprint is half-open: a unit at gridX 10 with 2 blocks covers columns 10 and 11.
		return tile.getCoordX() >= unit.getGridX() && tile.getCoordX() < unit.getGridX() + unit.getBlocksSizeX()
				&& tile.getCoordY() >= unit.getGridY() && tile.getCoordY() < unit.getGridY() + unit.getBlocksSizeY();
	}

	private StaticUnit getDraggedUnit() {
		// A dragged unit exists only in DRAGGING mode.
		Buildable unit = getMode() == Mode.DRAGGING ? GameState.getDraggingObject() : null;
		return unit instanceof StaticUnit ? (StaticUnit) unit : null;
	}

	private static float distance(MotionEvent event) {
		// With one pointer this returns 0, and onSceneTouchEvent skips zooming when a distance is
		// 0.
		if (event.getPointerCount() < 2) return 0;
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/**
	 * Ends road laying: builds the planned roads (commit) or drops them.
	 */
	public static void buildRoads(boolean commit) {
		if (commit) {
			int built = IsometricGame.buildPlannedTracks();
			// A reward is given only when at least one road was built.
			if (built > 0) RewardManager.roadsBuilt(built);
		} else {
			IsometricGame.clearPlannedTracks();
		}
	}

	// interfaces.Game ----------------------------------------------------------

	@Override
	public void runThreadedTask() {
		// The clock advances before the tasks run, so they see the current time.
		updateTimePassedMillis();
		Tasks.runThreadedTask();
	}

	/**
	 * Posts the player's XP (with the population as second score) once there is some and when it
	 * changed. The post runs on its own looper thread, as SspGameLeaderboard needs.
	 */
	@Override
	public void postScoreToGameLeaderboard() {
		final int xp = (int) GameState.getAmountXP();
		final int population = (int) GameState.getPopulation();
		// Zero or unchanged XP is skipped. lastPostedScore is set before the post is queued, so
		// repeated calls with the same XP queue nothing more.
		if (xp == 0 || xp == lastPostedScore) return;
		lastPostedScore = xp;
		leaderboardHandler.post(new Runnable() {
			@Override
			public void run() {
				SspGameLeaderboard.postScore(string("SSP_LEADERBOARD_KEY"), xp, population);
			}
		});
	}

	@Override
	public AssetManager getAssetManager() {
		return getAssets();
	}

	@Override
	public interfaces.Grid getGrid() {
		return grid;
	}

	@Override
	public String getObjectProperty(String key, String property) {
		return ObjectDefinition.getProperty(key, property);
	}

	@Override
	public void addXP(long amount) {
		GameState.addXP(amount);
	}

	@Override
	public void substractCash(long amount) {
		GameState.substractCash(amount);
	}

	@Override
	public void substractGold(long amount) {
		GameState.substractGold(amount);
	}

	@Override
	public void substractDiamonds(long amount) {
		GameState.substractDiamonds(amount);
	}

	@Override
	public int getUserLevel() {
		return GameState.getLevel();
	}

	@Override
	public String getUserKey() {
		return GameState.getUserKey();
	}

	@Override
	public Integer getServerUserId() {
		return GameState.getUserId();
	}

	@Override
	public long getTotalMinutesPlayed() {
		return getTotalMinutesPlayedStatic();
	}

	@Override
	public long getMinutesPlayedInThisSession() {
		return minutesPlayedInThisSession;
	}

	/** Interstitials wait until the tutorial is done and the player is not placing anything */
	@Override
	public boolean mayShowInterstital() {
		return Tutorial.isFinished() && mode == Mode.DEFAULT;
	}

	// statics the game calls ----------------------------------------------------

	public static long getTotalMinutesPlayedStatic() {
		// A missing or unreadable value counts as 0.
		return F.toLong(dcm.getGameStateProperty("minutesPlayed"), 0);
	}

	public static void minutePlayedInThisSession() {
		minutesPlayedInThisSession++;
		// The total lives in the data store and grows by one per call; the session count lives
		// only in memory.
		dcm.setGameStateProperty("minutesPlayed", getTotalMinutesPlayedStatic() + 1);
		RewardManager.minutePlayed();
	}

	/** Game clock: milliseconds since the game class was loaded, as of the last update */
	public static long getTimePassedMillis() {
		return timePassedMillis;
	}

	public static void updateTimePassedMillis() {
		timePassedMillis = System.currentTimeMillis() - startMillis;
	}

	/** 10 December to 6 January */
	public static boolean isChristmas() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Dec 9 gives false, Dec 10 true, Jan 6 true, Jan 7 false.
		return (now.get(Calendar.MONTH) == Calendar.DECEMBER && day >= 10) || (now.get(Calendar.MONTH) == Calendar.JANUARY && day <= 6);
	}

	public static void levelUp(int level) {
		trackGameEvent("Level up", String.valueOf(level));
		// gameHud is null until the first onCreate.
		if (gameHud != null) gameHud.update(true);
	}

	public static void trackLevelUpEvent(int level, long minutesPlayed) {
		trackGameEvent("Level " + level + " reached after minutes", String.valueOf(minutesPlayed));
	}

	public static void buttonClicked(String category, String label) {
		trackGameEvent(category, label);
	}

	public static void buildingConstructed(String key) {
		trackGameEvent("Building constructed", key);
	}

	public static void buildingUpgraded(String key) {
		trackGameEvent("Building upgraded", key);
	}

	public static void buildingDestroyed(String key) {
		trackGameEvent("Building destroyed", key);
	}

	public static void goldReceivedFromReward(String what, long gold) {
		// Gold income goes through trackGoldProfitEvent and gold spending through trackGoldEvent;
		// labels join a fixed prefix and the key, as in "Timewarp 60s".
		trackGoldProfitEvent("Reward " + what, gold);
	}

	public static void goldReceivedFromUplevelling(long gold) {
		trackGoldProfitEvent("Level up", gold);
	}

	public static void goldSpentOnConstruction(String key, long gold) {
		trackGoldEvent("Construction " + key, gold);
	}

	public static void goldSpentOnTimewarp(int seconds, long gold) {
		trackGoldEvent("Timewarp " + seconds + "s", gold);
	}

	public static void goldSpentOnUpspeedingConstruction(String key, long gold) {
		trackGoldEvent("Speed up construction " + key, gold);
	}

	public static void goldSpentOnUpspeedingAnUpgrade(String key, long gold) {
		trackGoldEvent("Speed up upgrade " + key, gold);
	}

	public static void goldSpentOnUpspeedingDestroy(String key, long gold) {
		trackGoldEvent("Speed up demolition " + key, gold);
	}
}
