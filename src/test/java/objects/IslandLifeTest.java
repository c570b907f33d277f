package objects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;
import com.sparklingsociety.cigbasis.R;

import common.F;
import data.DataCollection;
import definitions.LevelDefinition;
import definitions.RewardDefinition;
import engine.Engine;
import engine.GameActivity;
import game.Game;
import game.GameState;
import game.Sfx;
import gui.ConstructionOption;
import gui.GoToBank;
import gui.ProgressionPlayer;
import gui.Reward;
import gui.Tutorial;
import interfaces.Buildable;
import managers.FacebookManager;
import managers.SoundManager;
import managers.WindowManager;
import vehicles.Boat;
import vehicles.Car;
import vehicles.Taxi;
import vehicles.Vehicle;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Island life played from game.Game: wishing well, port, cruise terminal, traffic and scenery, sound. */
public class IslandLifeTest extends ProgressionPlayer {

	@Override
	@After
	public void stop() throws Exception {
		super.stop();
		// the process ends: nothing a last game tick made stays behind
		Thread.sleep(400);
		MovingUnit.clearAllObjects();
		forgetRewards();
	}

	/** A new process reads the reward counts from the next game's store and has no reward queued. */
	static void forgetRewards() throws Exception {
		Field created = RewardDefinition.class.getDeclaredField("created");
		created.setAccessible(true);
		created.set(null, false);
		IslandLifeTest.<List<?>>field(RewardDefinition.class, "all", null).clear();
		IslandLifeTest.<List<?>>field(Reward.class, "queue", null).clear();
	}

	/** A new city at the given level, tutorial quit, level-up popups closed. */
	private void start(int level) {
		controller = Robolectric.buildActivity(Game.class).setup();
		for (int i = 0; i < 300 && !Game.isLoadingCompleted(); i++) play(100);
		assertTrue(Game.isLoadingCompleted());
		Tutorial.quit();
		GameState.addXP(LevelDefinition.getXpNeededForLevel(level) - GameState.getAmountXP());
		for (int quiet = 0, i = 0; i < 100 && quiet < 25; i++) {
			play(100);
			quiet = WindowManager.isAnyWindowVisible() ? 0 : quiet + 1;
			WindowManager.closeAll();
		}
		assertEquals(level, GameState.getLevel());
	}

	/** Real time passes; the animation clock runs four times as fast. */
	protected static void play(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
	}

	private static void waitFor(String what, int seconds, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) play(100);
		assertTrue(what, done.getAsBoolean());
	}

	/** A finger taps the map at a scene point. */
	private void tapAt(int sceneX, int sceneY) {
		// no popup may open between the finger's down and up: the map ignores touches under a window
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager.closeAll();
		touch(MotionEvent.ACTION_DOWN, sceneX, sceneY);
		touch(MotionEvent.ACTION_UP, sceneX, sceneY);
	}

	private void tapUnit(SpriteHolder unit) {
		tapAt(unit.getX() + unit.getWidth() / 2, unit.getY() + unit.getHeight() * 2 / 3);
	}

	private void layRoad(int x, int y, int n) {
		hud(R.id.button_road);
		Engine.viewport.scrollTo(Game.grid.getTile(x, y).getCenterPixelX(), Game.grid.getTile(x, y).getCenterPixelY());
		WindowManager.closeAll();
		for (int i = 0; i < n; i++)
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, Game.grid.getTile(x + i, y).getCenterPixelX(), Game.grid.getTile(x + i, y).getCenterPixelY());
		touch(MotionEvent.ACTION_UP, Game.grid.getTile(x + n - 1, y).getCenterPixelX(), Game.grid.getTile(x + n - 1, y).getCenterPixelY());
		hud(R.id.button_ok);
	}

	/** Buys the key, drags it to (x, y), confirms and pays gold to finish it at once. */
	private StaticUnit build(String key, int x, int y) {
		ConstructionOption.open(key);
		tap(R.id.button_ok);
		StaticUnit unit = (StaticUnit) GameState.getDraggingObject();
		unit.setCoordinates(x, y);
		hud(R.id.button_ok);
		if (unit.getState() == 2) unit.speedUp(unit.getSpeedUpSeconds());
		unit.update(true);
		assertEquals(key, 3, unit.getState());
		return unit;
	}

	/** Roads along y 20 from x 12, a house and a tree: tenants take the jobs. */
	private void populate(Commercial... jobs) {
		layRoad(12, 20, 6);
		Residential house = (Residential) build("smallhouse1", 12, 18);
		build("christmastree", 14, 19);
		for (int i = 0; i < 30 && jobs[0].getCurrentEmployees() == 0; i++) {
			house.checkTenants();
			for (Commercial c : jobs) c.checkEmployees();
			GameState.updateCityStats();
		}
		assertTrue(jobs[0].getCurrentEmployees() > 0);
	}

	private static long counter(String reward) {
		return RewardDefinition.get(reward).getCurrentValue();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Class<?> c, String name, Object of) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(of);
	}

	@Test
	public void wishingWell() throws Exception {
		start(3);
		layRoad(12, 20, 1);
		WishingWell well = (WishingWell) build(WishingWell.KEY, 12, 19);
		waitFor("idle well sleeps", 3, () -> "images/icon_zzz.png".equals(well.getIcon().getImagePath()));

		long cash = GameState.getAmountCash();
		tapUnit(well);
		tap(R.id.wishingwell_cash_low);
		assertEquals(cash - WishingWell.getMinimumCashInput(3), GameState.getAmountCash());
		assertFalse(well.isAvailable());
		assertFalse(WishingWell.isOptionAvailable(WishingWell.Currency.CASH, WishingWell.InputType.LOW));

		// The wish comes true when its time is up: the gift is collected with a tap.
		well.warpSeconds(WishingWell.getMaximumProfitTimeMinutes(3) * 60);
		waitFor("gift shows", 3, () -> "images/icon_gift.png".equals(well.getIcon().getImagePath()));
		long total = GameState.getAmountCash() + GameState.getAmountGold() + GameState.getAmountXP();
		tapUnit(well);
		assertTrue(GameState.getAmountCash() + GameState.getAmountGold() + GameState.getAmountXP() > total);
		assertTrue(well.isAvailable());

		long gold = GameState.getAmountGold();
		tapUnit(well);
		tap(R.id.wishingwell_gold_low);
		assertEquals(gold - WishingWell.getMinimumGoldInput(3), GameState.getAmountGold());

		// Past the gold loss limit, 5 gold thrown in can't come back as gold: 6 would top the cap.
		well.warpSeconds(WishingWell.getMaximumProfitTimeMinutes(3) * 60);
		waitFor("second gift shows", 3, () -> "images/icon_gift.png".equals(well.getIcon().getImagePath()));
		tapUnit(well);
		GameActivity.dcm.setGameStateProperty(WishingWell.DB_GOLD_PROFIT, -1);
		tapUnit(well);
		tap(R.id.wishingwell_gold_high);
		assertFalse(well.isAvailable());
		assertEquals(0L, (long) field(WishingWell.class, "outputGold", well));
	}

	@Test
	public void port() throws Exception {
		start(1);
		Port port = null;
		for (Buildable unit : GameState.getUnits())
			if (unit instanceof Port) port = (Port) unit;
		assertEquals(3, port.getState());
		populate(port);
		Boat boat = field(Port.class, "boat", port);
		Port p = port;

		// What lies in port is taken first, then a whole trip is watched.
		waitFor("boat goes fishing", 60, () -> {
			if (p.isProfitIconVisible()) tapUnit(p);
			return boat.getState() == Boat.State.FISHING;
		});
		int fishingY = boat.getY();
		assertTrue(fishingY < Game.grid.getTile(port.getGridX() + 2, port.getGridY() + 1).getCenterPixelY() - boat.getHeight());
		waitFor("boat back in port", 40, () -> boat.getState() == Boat.State.IN_PORT && !boat.isMoving());
		waitFor("port's cash icon", 5, () -> p.isProfitIconVisible());

		long profit = port.profitCash, cash = GameState.getAmountCash();
		assertTrue(profit > 0);
		tapUnit(port);
		assertEquals("images/icon_transparent.png", port.getIcon().getImagePath());
		waitFor("cash credited", 3, () -> GameState.getAmountCash() >= cash + profit);
		waitFor("boat sails again", 5, () -> boat.getState() == Boat.State.SAILING_OUT && boat.isMoving());
	}

	@Test
	public void cruiseTerminal() {
		Session.getActiveSession(RuntimeEnvironment.getApplication()).open();
		CruiseTerminal.instance = null; // a new process: no terminal from another game
		start(1);
		assertTrue(FacebookManager.isLoggedIn());
		CruiseTerminal terminal = CruiseTerminal.instance;
		assertTrue(GameState.getUnits().contains(terminal));
		waitFor("terminal idle", 3, () -> terminal.isVisible() && "images/icon_zzz.png".equals(terminal.getIcon().getImagePath()));

		// Ben's ship arrives from the server (the friend sent it).
		FacebookManager.Friend ben = FacebookManager.getFriends().get(1);
		ContentValues gift = new ContentValues();
		gift.put("outgoing", 0);
		gift.put("action", "SendToFriend");
		gift.put("friend_id", ben.id);
		gift.put("friend_name", ben.name);
		gift.put("gift", CruiseTerminal.GIFT_SHIP);
		DataCollection.database.insert("gifts", null, gift);
		waitFor("ship announced", 15, () -> CruiseTerminal.ICON_FACEBOOK.equals(terminal.getIcon().getImagePath()));
		tapUnit(terminal);
		tap(R.id.ok_button);
		waitFor("ship docked", 5, () -> CruiseTerminal.ICON_COLLECT.equals(terminal.getIcon().getImagePath()));
		long received = counter(RewardDefinition.RECEIVE_SHIP_FROM_FRIEND);
		tapUnit(terminal);
		assertEquals(received + 1, counter(RewardDefinition.RECEIVE_SHIP_FROM_FRIEND));
		assertTrue(GameActivity.dcm.getFriendGifts().isEmpty());
		waitFor("terminal idle again", 3, () -> "images/icon_zzz.png".equals(terminal.getIcon().getImagePath()));

		// A ship is sent to the first friend in the list.
		long sent = counter(RewardDefinition.SEND_SHIP_TO_FRIEND);
		tapUnit(terminal);
		ListView friends = (ListView) find(R.id.friends_list);
		assertEquals(3, friends.getAdapter().getCount());
		FacebookManager.Friend first = (FacebookManager.Friend) friends.getAdapter().getItem(0);
		press(friends.getChildAt(0));
		assertEquals(sent + 1, counter(RewardDefinition.SEND_SHIP_TO_FRIEND));
		assertFalse(CruiseTerminal.CruiseTerminalWindow.maySendShip(first));
		WindowManager.closeAll();
		waitFor("ship leaves", 2, () -> "images/icon_transparent.png".equals(terminal.getIcon().getImagePath()));
		waitFor("ship gone, terminal idle", 5, () -> "images/icon_zzz.png".equals(terminal.getIcon().getImagePath()));

		// Reopened, the first friend comes last. Ben's row, reused to show her on cooldown, sends nothing.
		tapUnit(terminal);
		friends = (ListView) find(R.id.friends_list);
		assertEquals(first.id, ((FacebookManager.Friend) friends.getAdapter().getItem(2)).id);
		press(friends.getAdapter().getView(2, friends.getChildAt(0), friends));
		assertEquals(sent + 1, counter(RewardDefinition.SEND_SHIP_TO_FRIEND));
		assertTrue(CruiseTerminal.CruiseTerminalWindow.maySendShip(ben));
	}

	private static void press(View row) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
			row.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void trafficAndScenery() throws Exception {
		start(3);
		for (int y = 20; y < 22; y++) layRoad(10, y, 20);
		build("policestation", 12, 18);

		// Cars come with the roads and the station, and drive them.
		waitFor("a car among the vehicles", 12, () -> MovingUnit.getAllObjects().stream().anyMatch(u -> u instanceof Car));
		Vehicle car = null;
		for (MovingUnit unit : MovingUnit.getAllObjects())
			if (unit instanceof Car) car = (Vehicle) unit;
		int x = car.getX(), y = car.getY();
		play(1500);
		assertTrue(car.getX() != x || car.getY() != y);
		assertTrue(car.getCurrentTrack() instanceof Road);

		// A car asks for help: a tap opens its mission, OK carries it out.
		waitFor("mission offered", 12, () -> {
			WindowManager.closeAll();
			return MovingUnit.getAllObjects().stream().anyMatch(u -> u instanceof Vehicle && ((Vehicle) u).isMissionActive());
		});
		for (MovingUnit unit : MovingUnit.getAllObjects())
			if (unit instanceof Vehicle && ((Vehicle) unit).isMissionActive()) car = (Vehicle) unit;
		vehicles.Mission mission = field(Vehicle.class, "currentMission", car);
		long missions = counter(RewardDefinition.MISSIONS), cash = GameState.getAmountCash(), xp = GameState.getAmountXP();
		tapUnit(car);
		assertFalse(car.isMissionActive());
		tap(R.id.mission_ok);
		assertEquals(missions + 1, counter(RewardDefinition.MISSIONS));
		assertEquals(cash - mission.getCashCost() + mission.getCashProfit(), GameState.getAmountCash());
		assertEquals(xp + mission.getXPProfit(), GameState.getAmountXP());

		// Clouds drift over the island.
		List<Cloud> clouds = field(Cloud.class, "INSTANCES", null);
		assertEquals(5, clouds.size());
		Cloud cloud = clouds.get(0);
		x = cloud.getX();
		play(500);
		assertNotEquals(x, cloud.getX());

		// The pirate chest's time has come: it washes up on the beach, a tap takes its gold.
		GameActivity.dcm.setGameStateProperty("pirateChestTimeStamp", F.getYYYYMMDDHHSS(-60));
		waitFor("chest on the beach", 4, () -> { try { return field(PirateChest.class, "chest", null) != null; } catch (Exception e) { return false; } });
		SpriteHolder chest = field(PirateChest.class, "chest", null);
		long gold = GameState.getAmountGold(), chests = counter(RewardDefinition.PIRATE_CHESTS);
		Engine.viewport.scrollTo(chest.getX(), chest.getY());
		tapUnit(chest);
		assertTrue(GameState.getAmountGold() > gold);
		assertEquals(chests + 1, counter(RewardDefinition.PIRATE_CHESTS));
		assertFalse(PirateChest.isAvailable());
	}

	/** A throw the player can't pay opens the bank and charges nothing; a car on a lone road tile leaves the traffic. */
	@Test
	public void wellRefusesUnpaidThrowsAndStrandedCarsLeave() {
		start(3);
		Vehicle taxi = (Vehicle) MovingUnit.getAllObjects().stream().filter(u -> u instanceof Taxi).findFirst().get();
		layRoad(12, 20, 1);
		waitFor("stranded taxi gone", 3, () -> !MovingUnit.getAllObjects().contains(taxi));

		WishingWell well = (WishingWell) build(WishingWell.KEY, 12, 19);
		long cash = GameState.getAmountCash();
		GameState.substractCash(cash);
		tapUnit(well);
		tap(R.id.wishingwell_cash_low);
		assertTrue(WindowManager.isVisible(GoToBank.class.getName()));
		assertEquals(0, GameState.getAmountCash());
		assertTrue(well.isAvailable());
		assertTrue(WishingWell.isOptionAvailable(WishingWell.Currency.CASH, WishingWell.InputType.LOW));
	}

	@Test
	public void sound() throws Exception {
		start(1);
		Commercial farm = (Commercial) build("farm", 15, 18);
		populate(farm);
		SoundPool pool = field(SoundManager.class, "pool", null);
		shadowOf(pool).clearPlayed();

		farm.warpSeconds(farm.getProfitTime());
		waitFor("farm's cash icon", 3, () -> farm.isProfitIconVisible());
		tapUnit(farm);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cashregister));

		// While the game is paused no sound plays; it plays again once resumed.
		shadowOf(pool).clearPlayed();
		controller.pause();
		Sfx.fairy();
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.fairy));
		controller.resume();
		Sfx.fairy();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.fairy));
	}
}
