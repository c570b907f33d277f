package game;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;
import common.Timer;

import definitions.ExpansionDefinition;

import engine.Constants.TileType;
import engine.Engine;
import engine.GameActivity;
import engine.Tile;
import engine.Viewport;

import gui.Building;
import gui.ProgressionPlayer;
import gui.Tutorial;

import java.lang.reflect.Field;

import managers.WindowManager;

import objects.StaticUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The game starts behind its loading screen into a new city, and its loop ticks. */
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartTest extends ProgressionPlayer {

	@Override
	@After
	public void stop() throws Exception {
		super.stop();
		play(300);
	}

	private Game launch() {
		controller = Robolectric.buildActivity(Game.class).setup();
		for (int i = 0; i < 300 && !Game.isLoadingCompleted(); i++) play(100);
		assertTrue(Game.isLoadingCompleted());
		play(500);
		return controller.get();
	}

	private static String text(Game game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewCityStartsWithItsPortAndBalancesAndTheLoopTicks() throws Exception {
		Game game = launch();
		assertFalse(Game.isLoadingscreenVisible());

		StaticUnit port = Game.grid.getTile(10, 4).getObject();
		assertEquals("port", port.getKey());
		assertEquals(100000, GameState.getAmountCash());
		assertEquals(75, GameState.getAmountGold());
		assertEquals(F.numberFormat(100000, true), text(game, R.id.cash));
		assertEquals("75", text(game, R.id.gold));
		assertEquals(String.valueOf(GameState.getLevel()), text(game, R.id.xp_level));

		// A minute of play: the minute timer is moved back, as if 60 s had passed.
		Timer minute = new Timer();
		Field start = Timer.class.getDeclaredField("startMillis");
		start.setAccessible(true);
		start.setLong(minute, System.currentTimeMillis() - 60000);
		Field timePlayed = Tasks.class.getDeclaredField("timePlayed");
		timePlayed.setAccessible(true);
		timePlayed.set(null, minute);
		for (int i = 0; i < 50 && Game.getTotalMinutesPlayedStatic() == 0; i++) play(100);
		assertEquals(1, Game.getTotalMinutesPlayedStatic());
		assertEquals("1", GameActivity.dcm.getGameStateProperty("minutesPlayed"));

		// City stats reached the HUD: the port employs people. Employees move with the loop, so
		// the HUD is read until it has caught up with the state.
		assertTrue(GameState.getJobs() > 0);
		String stats = null;
		for (int i = 0; i < 50 && !(stats = GameState.getEmployees() + "/" + GameState.getJobs() + " " + GameState.getPopulation() + "/"
				+ GameState.getRoomForPeople()).equals(text(game, R.id.jobs_value) + " " + text(game, R.id.population_value)); i++) play(100);
		assertEquals(stats, text(game, R.id.jobs_value) + " " + text(game, R.id.population_value));
	}

	@Test
	public void theMapPansUnderTheFingerAndATapOpensTheBuilding() {
		launch();
		Tutorial.quit();
		WindowManager.closeAll();
		play(300);
		Viewport v = Engine.viewport;

		// A drag moves the view the other way, in scene pixels at the current zoom.
		int x0 = v.getX(), cx = v.getCenterSceneX(), cy = v.getCenterSceneY();
		touch(MotionEvent.ACTION_DOWN, cx, cy);
		touch(MotionEvent.ACTION_MOVE, cx + 100, cy);
		touch(MotionEvent.ACTION_UP, cx + 100, cy);
		assertEquals(x0 - 100, v.getX(), 1);
		assertFalse(WindowManager.isAnyWindowVisible());

		// The view stops at the edges of the scene.
		v.scrollTo(0, 0);
		assertEquals(0, v.getX());
		v.scrollTo(100000, 100000);
		assertEquals(GameActivity.integer("BACKGROUND_WIDTH") - v.getWidth(), v.getX());

		// Zoom levels outside MIN..MAX are refused.
		assertFalse(v.setZoom(Viewport.MAX_ZOOM + 0.5));
		assertTrue(v.setZoom(Viewport.MIN_ZOOM));

		// A tap on the port's tile opens its building window.
		Tile tile = Game.grid.getTile(11, 4);
		v.scrollTo(tile.getCenterPixelX(), tile.getCenterPixelY());
		assertSame(tile, Game.grid.getTileAt(tile.getCenterPixelX(), tile.getCenterPixelY()));
		touch(MotionEvent.ACTION_DOWN, tile.getCenterPixelX(), tile.getCenterPixelY());
		touch(MotionEvent.ACTION_UP, tile.getCenterPixelX(), tile.getCenterPixelY());
		play(300);
		assertTrue(Building.isOpen());
	}

	@Test
	public void theIslandHasItsShoreAndGrowsWithEachExpansionAcrossARestart() {
		launch();
		assertEquals(TileType.SHORE, Game.grid.getTile(10, 4).getType());
		assertEquals(TileType.WATER, Game.grid.getTile(10, 3).getType());
		assertEquals(TileType.BEACH, Game.grid.getTile(32, 20).getType());
		assertNull(Game.grid.getTile(69, 0));

		assertTrue(new ExpansionDefinition(1).execute());
		assertEquals(TileType.LAND, Game.grid.getTile(32, 20).getType());

		controller.pause().stop().destroy();
		launch();
		assertEquals(TileType.LAND, Game.grid.getTile(32, 20).getType());
		assertEquals(TileType.BEACH, Game.grid.getTile(33, 20).getType());
		assertEquals("port", Game.grid.getTile(10, 4).getObject().getKey());
	}
}
