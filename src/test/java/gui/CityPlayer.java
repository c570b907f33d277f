package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sparklingsociety.cigbasis.R;

import game.GameState;
import gui.component.TwoWayGridView;
import managers.ObjectManager;
import objects.StaticUnit;

/** Plays the shop, the building menu and the warehouse as a player. */
public abstract class CityPlayer extends ProgressionPlayer {

	/** Opens the residential page and returns the first unlocked cash-priced house with a construction time. */
	String openHouses(TwoWayGridView[] gridOut) {
		hud(R.id.button_build);
		assertTrue(ShopMenu.isOpen());
		// The shop reopens on the page last chosen (the tutorial picks one too).
		if (ShopMenu.getActiveType() != ShopMenu.Type.MAIN) tap(R.id.button_back);
		tap(R.id.option2);
		TwoWayGridView grid = (TwoWayGridView) find(R.id.grid);
		gridOut[0] = grid;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String key = (String) grid.getAdapter().getItem(i);
			if (!ObjectManager.isLocked(key) && ObjectManager.cashCost(key) > 0 && ObjectManager.goldCost(key) == 0 && time(key) > 0) return key;
		}
		fail("no house to buy");
		return null;
	}

	static int position(TwoWayGridView grid, String key) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) if (key.equals(grid.getAdapter().getItem(i))) return i;
		return -1;
	}

	/** Drags the object to another free valid spot and confirms with the HUD's OK. */
	void dropAndConfirm(StaticUnit unit) {
		for (int x = 8; x < 31; x++) for (int y = 7; y < 30; y++) {
			if ((x != unit.getGridX() || y != unit.getGridY()) && unit.isValidLocation(x, y)) {
				unit.setCoordinates(x, y);
				hud(R.id.button_ok);
				return;
			}
		}
		fail("no free spot");
	}

	/** Buys the key through ConstructionOption and places it. */
	StaticUnit build(String key) {
		ConstructionOption.open(key);
		tap(R.id.button_ok);
		StaticUnit unit = (StaticUnit) GameState.getDraggingObject();
		assertNotNull(unit);
		dropAndConfirm(unit);
		return unit;
	}

	void menu(StaticUnit unit) {
		assertTrue(unit.click());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Building.isOpen());
	}

	void waitForState(StaticUnit unit, int state, int seconds) {
		for (int i = 0; i < seconds * 10 && unit.getState() != state; i++) play(100);
		assertEquals(state, unit.getState());
	}

	StaticUnit buildActive(String key) {
		StaticUnit unit = build(key);
		menu(unit);
		tap(R.id.button_speedup_cash);
		waitForState(unit, 3, 5);
		return unit;
	}
}
