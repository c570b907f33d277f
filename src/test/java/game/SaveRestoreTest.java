package game;

import static org.junit.Assert.*;

import common.F;

import engine.GameActivity;

import gui.ProgressionPlayer;

import interfaces.Buildable;

import java.util.HashMap;

import managers.ObjectManager;

import objects.Commercial;
import objects.StaticUnit;

import org.junit.Test;

/** The city and its balances survive a restart; timers that ran out while away are finished on load. */
public class SaveRestoreTest extends ProgressionPlayer {

	private void quit() {
		controller.pause().stop().destroy();
		controller = null;
		play(300);
	}

	private static StaticUnit unitAt(String key, int x, int y) {
		for (Buildable unit : GameState.getUnits())
			if (unit.getKey().equals(key) && ((StaticUnit) unit).getGridX() == x && ((StaticUnit) unit).getGridY() == y)
				return (StaticUnit) unit;
		return null;
	}

	@Test
	public void cityAndBalancesSurviveARestartAndExpiredTimersFinishOnLoad() {
		start();
		assertNotNull("the seeded port", unitAt("port", 10, 4));

		// The player buys a small house, as the shop does it.
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("key", "smallhouse1");
		StaticUnit house = ObjectManager.getObject(1, props);
		GameState.addUnit(house);
		house.findSuitableBuildSpot();
		assertTrue(house.build());
		assertEquals(2, house.getState());
		int x = house.getGridX(), y = house.getGridY();
		String id = String.valueOf(house.getId());
		long cash = GameState.getAmountCash();
		assertEquals(100000 - 100, cash);
		quit();

		// Away for an hour: the house's construction ran out, and a farm's upgrade ran out 600 s
		// ago with its next profit due 1200 s after the stored stamp.
		HashMap<String, String> row = GameActivity.dcm.getObjects().stream().filter(r -> id.equals(r.getValue("id"))).findFirst().get().toHashMap();
		assertEquals("2", row.get("state"));
		row.put("constructionTimeStamp", String.valueOf(F.getYYYYMMDDHHSS(-3600)));
		GameActivity.dcm.saveObject(id, row);
		HashMap<String, String> farm = new HashMap<String, String>();
		farm.put("key", "farm");
		farm.put("state", "4");
		farm.put("gridX", "20");
		farm.put("gridY", "20");
		farm.put("currentEmployees", "3");
		farm.put("upgradeTimeStamp", String.valueOf(F.getYYYYMMDDHHSS(-600)));
		farm.put("profitTimeStamp", String.valueOf(F.getYYYYMMDDHHSS(1200)));
		GameActivity.dcm.saveObject(null, farm);

		start();
		assertEquals(cash, GameState.getAmountCash());
		assertEquals(75, GameState.getAmountGold());
		StaticUnit restored = unitAt("smallhouse1", x, y);
		assertNotNull("the house is back on its tiles", restored);
		assertEquals(3, restored.getState());
		assertSame(restored, Game.grid.getTile(x, y).getObject());
		Commercial shop = (Commercial) unitAt("farm", 20, 20);
		assertEquals(3, shop.getState());
		long left = shop.getProfitTimer().getTimeLeftSeconds();
		assertTrue("profit counts from the end of the upgrade: " + left, left >= 590 && left <= 600);
	}
}
