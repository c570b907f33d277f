package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;

import game.GameState;
import gui.component.TwoWayGridView;
import managers.WindowManager;
import objects.StaticUnit;

import org.junit.Test;

/** The building menu: speed-up, upgrade, relocate, demolish; the bank when short. */
public class BuildingMenuTest extends CityPlayer {

	@Test
	public void buildingMenu() {
		start();
		TwoWayGridView[] grid = new TwoWayGridView[1];
		String key = openHouses(grid);
		WindowManager.closeAll();

		// Speed-up with cash finishes the construction.
		StaticUnit unit = build(key);
		long cash = GameState.getAmountCash();
		menu(unit);
		tap(R.id.button_speedup_cash);
		assertFalse(Building.isOpen());
		assertTrue(GameState.getAmountCash() < cash);
		waitForState(unit, 3, 5);

		// Upgrade, then speed it up with gold.
		cash = GameState.getAmountCash();
		long upgradeCost = unit.getUpgradeCostCash();
		menu(unit);
		tap(R.id.option1);
		assertEquals(4, unit.getState());
		assertEquals(cash - upgradeCost, GameState.getAmountCash());
		long gold = GameState.getAmountGold();
		menu(unit);
		long speedUp = unit.getSpeedUpCostGold();
		tap(R.id.button_speedup_gold);
		assertEquals(gold - speedUp, GameState.getAmountGold());
		waitForState(unit, 3, 5);
		assertEquals(1, unit.getCurrentUpgradeLevel());

		// Relocate to another spot.
		int x = unit.getGridX(), y = unit.getGridY();
		menu(unit);
		tap(R.id.option2);
		assertEquals(1, unit.getState());
		dropAndConfirm(unit);
		assertEquals(3, unit.getState());
		assertTrue(unit.getGridX() != x || unit.getGridY() != y);

		// Short of cash: the upgrade opens the bank for the difference.
		cash = GameState.getAmountCash();
		GameState.substractCash(cash);
		menu(unit);
		tap(R.id.option1);
		assertTrue(WindowManager.hasFocus(GoToBank.class.getName()));
		assertEquals(3, unit.getState());
		WindowManager.closeAll();
		GameState.addCash(cash);

		// Demolish only after the confirm: Cancel keeps it, OK demolishes.
		menu(unit);
		tap(R.id.option4);
		assertTrue(WindowManager.hasFocus(Dialog.class.getName()));
		tap(R.id.dialog_cancel);
		assertEquals(3, unit.getState());
		assertTrue(WindowManager.hasFocus(Building.class.getName()));
		tap(R.id.option4);
		tap(R.id.dialog_ok);
		assertEquals(5, unit.getState());
		assertFalse(Building.isOpen() || WindowManager.isVisible(Dialog.class.getName()));
	}
}
