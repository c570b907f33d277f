/*
 * Plays a started game through touch input and direct calls on units. It covers laying roads and
 * cancelling them, profit, tenants and employees, the demolish mode, and which tiles a unit may
 * use and when it has a road. It also covers timers, speed-up, upgrades, relocation and
 * demolishing. The private helpers clear popups, tap units, draw roads and buy a unit, then poll
 * until a unit reaches a state. Each test starts fresh, and stop also clears the rewards that
 * IslandLifeTest keeps.
 */
package objects;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.sparklingsociety.cigbasis.R;

import definitions.RewardDefinition;
import drawables.Image;
import engine.Engine;
import engine.GameActivity;
import engine.SSActivity;
import game.Game;
import game.GameState;
import gui.ConstructionOption;
import gui.ProgressionPlayer;
import managers.ObjectManager;
import managers.WindowManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/** Roads, profit and population, demolish mode and the rules of placed units, played from game.Game. */
public class CityObjectsTest extends ProgressionPlayer {

	@Override
	@After
	public void stop() throws Exception {
		// Rewards are cleared after the game stops, so counts from one test do not carry into the
		// next.
		super.stop();
		IslandLifeTest.forgetRewards();
	}

	/** The player closes the popups (rewards...) until none comes back. */
	private static void dismissPopups() {
		// Up to 10 rounds. Each round closes everything and plays 2.1 s so that popups due later
		// can show and be closed too.
		for (int i = 0; i < 10 && WindowManager.isAnyWindowVisible(); i++) {
			WindowManager.closeAll();
			play(2100);
		}
	}

	/** Centres the view on a unit and taps it. */
	private void tapUnit(StaticUnit unit) {
		dismissPopups();
		unit.focus();
		// Taps the middle of the unit's width, two thirds down its height; x 100, width 60, y 200,
		// height 90 gives (130, 260).
		int x = unit.getX() + unit.getWidth() / 2, y = unit.getY() + unit.getHeight() * 2 / 3;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Road mode, a finger drawn over the tiles (x..x+n-1, y), then OK or Cancel. */
	private void layRoad(int x, int y, int n, boolean ok) {
		hud(R.id.button_road);
		assertEquals(SSActivity.Mode.BUILD_TRACK, SSActivity.instance.getMode());
		// Scrolls to the first tile so that every touch lands inside the view.
		Engine.viewport.scrollTo(Game.grid.getTile(x, y).getCenterPixelX(), Game.grid.getTile(x, y).getCenterPixelY());
		// The first tile is touched down and the next ones are moves, as a drawn finger.
		for (int i = 0; i < n; i++)
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, Game.grid.getTile(x + i, y).getCenterPixelX(), Game.grid.getTile(x + i, y).getCenterPixelY());
		touch(MotionEvent.ACTION_UP, Game.grid.getTile(x + n - 1, y).getCenterPixelX(), Game.grid.getTile(x + n - 1, y).getCenterPixelY());
		hud(ok ? R.id.button_ok : R.id.button_cancel);
		// Both OK and Cancel must leave road mode.
		assertEquals(SSActivity.Mode.DEFAULT, SSActivity.instance.getMode());
	}

	/** Buys the key, drags it to (x, y) and confirms with the HUD's OK. */
	private StaticUnit build(String key, int x, int y) {
		dismissPopups();
		ConstructionOption.open(key);
		tap(R.id.button_ok);
		StaticUnit unit = (StaticUnit) GameState.getDraggingObject();
		assertEquals(key, unit.getKey());
		unit.setCoordinates(x, y);
		hud(R.id.button_ok);
		// State 1 is the dragged state, which relocate also sets, so any other state means the
		// HUD's OK placed the unit.
		assertNotEquals(1, unit.getState());
		return unit;
	}

	private static void waitForState(StaticUnit unit, int state, int seconds) {
		// Polls in steps of play(100), so seconds * 10 rounds give about the stated number of
		// seconds.
		for (int i = 0; i < seconds * 10 && unit.getState() != state; i++) play(100);
		assertEquals(state, unit.getState());
	}

	private static int roads() {
		return GameState.countFacilities(Road.class);
	}

	@Test
	public void buildRoads() {
		start();
		long cash = GameState.getAmountCash();
		long counted = RewardDefinition.get(RewardDefinition.ROADS_BUILT).getCurrentValue();
		long price = ObjectManager.cashCost(Road.KEY);

		// Four tiles, x 12 to 15 on row 20, each charged the road price and counted once for the
		// reward.
		layRoad(12, 20, 4, true);
		assertEquals(4, roads());
		assertEquals(cash - 4 * price, GameState.getAmountCash());
		assertEquals(counted + 4, RewardDefinition.get(RewardDefinition.ROADS_BUILT).getCurrentValue());
		play(300);
		StaticUnit middle = Game.grid.getTile(13, 20).getObject();
		assertTrue(middle instanceof Road);
		// A tile with roads east and west of it gets the east-west sprite.
		assertEquals("images/road_ew.png", ((Image) middle.getSprite()).getAssetPath());

		// The cancelled road leaves no tiles and charges nothing.
		layRoad(12, 22, 3, false);
		assertEquals(4, roads());
		assertNull(Game.grid.getTile(13, 22).getObject());
		assertEquals(cash - 4 * price, GameState.getAmountCash());

		// The house at (12, 18) touches the road row; the one at (20, 12) does not.
		assertTrue(build("smallhouse1", 12, 18).hasRoad());
		assertFalse(build("smallhouse1", 20, 12).hasRoad());
	}

	@Test
	public void profitAndPopulation() throws Exception {
		start();
		layRoad(12, 20, 6, true);
		Residential house = (Residential) build("smallhouse1", 12, 18);
		Commercial farm = (Commercial) build("farm", 15, 18);
		// The decoration is finished at once, while the farm's timer is skipped by a speed-up.
		StaticUnit tree = build("christmastree", 14, 19);
		assertEquals(3, tree.getState());
		assertTrue(farm.speedUp(farm.getSpeedUpSeconds()));
		waitForState(house, 3, 10);
		waitForState(farm, 3, 5);
		assertTrue(house.hasRoad() && farm.hasRoad() && tree.hasRoad());

		// Time passes: the happy city fills the house, the tenants take the farm's jobs.
		for (int i = 0; i < 30 && farm.getCurrentEmployees() == 0; i++) {
			house.checkTenants();
			farm.checkEmployees();
			GameState.updateCityStats();
		}
		assertTrue(house.getCurrentTenants() > 0);
		assertTrue(farm.getCurrentEmployees() > 0);
		String hud = null;
		// Up to 30 rounds of play(200), until the HUD shows the same three values that hudStats
		// computes.
		for (int i = 0; i < 30 && !hudStats().equals(hud); i++) {
			play(200);
			hud = text(R.id.population_value) + " " + text(R.id.jobs_value) + " " + text(R.id.happiness_value);
		}
		assertEquals(hudStats(), hud);
		assertTrue(GameState.getPopulation() >= house.getCurrentTenants() && GameState.getJobs() >= farm.getJobs());

		// The profit time ends: the cash icon shows, a tap collects with a label.
		farm.warpSeconds(farm.getProfitTime());
		for (int i = 0; i < 30 && !farm.getIcon().getImagePath().startsWith("images/icon_cash"); i++) play(100);
		assertTrue(farm.getIcon().getImagePath().startsWith("images/icon_cash"));
		dismissPopups();
		// Profit and totals are read before the tap, because collecting changes them.
		long profit = farm.profitCash, xpProfit = farm.profitXP, cash = GameState.getAmountCash(), xp = GameState.getAmountXP();
		assertTrue(profit > 0);
		tapUnit(farm);
		assertEquals("images/icon_transparent.png", farm.getIcon().getImagePath());
		// profitLabels is private in SpriteHolder, so it is read through reflection to see the
		// collect label.
		Field labels = SpriteHolder.class.getDeclaredField("profitLabels");
		labels.setAccessible(true);
		assertNotNull(labels.get(farm));
		play(1500);
		// After 1.5 s the cash and XP include exactly the farm's profit.
		assertEquals(cash + profit, GameState.getAmountCash());
		assertEquals(xp + xpProfit, GameState.getAmountXP());
	}

	private static String hudStats() {
		return GameState.getPopulation() + "/" + GameState.getRoomForPeople() + " " + GameState.getEmployees() + "/" + GameState.getJobs()
				+ " " + 100 * GameState.getEnvironmentalScore() / GameState.getRoomForPeople() + "%";
	}

	@Test
	public void demolishMode() {
		start();
		layRoad(12, 20, 3, true);
		StaticUnit house = build("smallhouse1", 20, 12);
		waitForState(house, 3, 10);
		// The middle road tile of the three laid, x 13.
		StaticUnit road = Game.grid.getTile(13, 20).getObject();

		hud(R.id.button_demolish);
		assertEquals(SSActivity.Mode.DESTROY, SSActivity.instance.getMode());
		tapUnit(road);
		tapUnit(house);
		assertTrue(road.isMarkedForDemolishing() && house.isMarkedForDemolishing());
		hud(R.id.button_ok);

		// The road goes at once and leaves two, while the house goes to state 5 and leaves only
		// when its timer ends.
		assertNull(Game.grid.getTile(13, 20).getObject());
		assertEquals(2, roads());
		assertEquals(5, house.getState());
		for (int i = 0; i < 50 && GameState.getUnits().contains(house); i++) play(100);
		assertFalse(GameState.getUnits().contains(house));
		// The tiles and the stored object counts are freed too.
		assertNull(Game.grid.getTile(20, 12).getObject());
		assertEquals(2, GameActivity.dcm.objectCount(Road.KEY));
		assertEquals(0, GameActivity.dcm.objectCount("smallhouse1"));
	}

	/**
	 * An unplaced unit built from a key alone, used to test locations without buying.
	 */
	private static StaticUnit unit(String key) {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("key", key);
		return ObjectManager.getObject(1, props);
	}

	@Test
	public void validLocationAndRoadDetection() {
		start();
		// Land objects need land tiles inside the map; beach objects need beach.
		StaticUnit house = unit("smallhouse1");
		// A land object needs land tiles inside the map, so x 31, 7 and 68 are refused on these
		// rows.
		assertTrue(house.isValidLocation(12, 12));
		assertTrue(house.isValidLocation(30, 29));
		assertFalse(house.isValidLocation(31, 12));
		assertFalse(house.isValidLocation(7, 12));
		assertFalse(house.isValidLocation(68, 20));
		StaticUnit palm = unit("palm_tree");
		// Beach tile (7, 12) takes the palm tree, and land tile (8, 12) refuses it.
		assertTrue(palm.isValidLocation(7, 12));
		assertFalse(palm.isValidLocation(8, 12));

		// Tiles of a built unit are taken for others, not for itself.
		StaticUnit built = build("smallhouse1", 12, 12);
		assertTrue(built.isValidLocation());
		// The house placed at (12, 12) takes tile (13, 13), while (14, 12) is still free for
		// another.
		assertFalse(house.isValidLocation(13, 13));
		assertTrue(house.isValidLocation(14, 12));

		// A road counts on a side of the footprint, not on a corner; decorations need none.
		layRoad(14, 14, 1, true);
		assertFalse(built.hasRoad());
		layRoad(14, 13, 1, true);
		assertTrue(built.hasRoad());
		assertTrue(built.checkForRoad());
		// A tree and the port need no road, so checkForRoad is false for them.
		assertFalse(unit("tree1").checkForRoad());
		assertFalse(unit("port").checkForRoad());
		// Frees any object left dragged by the test.
		GameState.releaseDraggedObjects();
	}

	@Test
	public void timersSpeedUpAndRelocation() {
		start();
		StaticUnit house = build("smallhouse1", 12, 12);
		assertEquals(2, house.getState());
		assertTrue(house.getConstructionTimeLeftSeconds() > 0);
		// A fresh house costs 1 gold to speed up, and a full speed-up followed by update(true)
		// finishes it.
		assertEquals(1, house.getSpeedUpCostGold());
		assertTrue(house.speedUp(house.getSpeedUpSeconds()));
		house.update(true);
		assertEquals(3, house.getState());
		// With no timer running, a speed-up is refused.
		assertFalse(house.speedUp(10));

		// An upgrade is paid at the start; a warp uses only the time left; the end raises the level and pays XP.
		long cash = GameState.getAmountCash(), cost = house.getUpgradeCostCash(), upgradeXP = house.getUpgradeXP();
		assertTrue(house.startUpgrade());
		// The upgrade sets state 4 and charges its cash at once.
		assertEquals(4, house.getState());
		assertEquals(cash - cost, GameState.getAmountCash());
		long left = house.getUpgradeTimeLeftSeconds();
		// warpSeconds returns the seconds actually used, which is only the time left.
		assertEquals(left, house.warpSeconds(left + 100));
		long xp = GameState.getAmountXP();
		house.update(true);
		assertEquals(3, house.getState());
		assertEquals(1, house.getCurrentUpgradeLevel());
		assertEquals(xp + upgradeXP, GameState.getAmountXP());

		// Refused at the top level and when the cash is short.
		house.setCurrentUpgradeLevel(house.getUpgradeMaxLevel());
		// Refused at the maximum level; then at level 1 with zero cash, after which the cash is
		// given back.
		assertFalse(house.startUpgrade());
		house.setCurrentUpgradeLevel(1);
		cash = GameState.getAmountCash();
		GameState.substractCash(cash);
		assertFalse(house.startUpgrade());
		GameState.addCash(cash);

		// A relocation let go returns to the old tiles.
		house.relocate();
		assertEquals(1, house.getState());
		assertNull(Game.grid.getTile(12, 12).getObject());
		house.setCoordinates(20, 20);
		GameState.releaseDraggedObjects();
		assertEquals(3, house.getState());
		assertEquals(12, house.getGridX());
		assertSame(house, Game.grid.getTile(13, 13).getObject());

		// Demolishing runs a timer, then frees the tiles and the record.
		assertTrue(house.startDemolish());
		assertEquals(5, house.getState());
		// The demolish timer is skipped like the others; update(true) then frees the tiles and the
		// stored record.
		assertTrue(house.speedUp(house.getSpeedUpSeconds()));
		house.update(true);
		assertNull(Game.grid.getTile(12, 12).getObject());
		assertEquals(0, GameActivity.dcm.objectCount("smallhouse1"));
	}
}
