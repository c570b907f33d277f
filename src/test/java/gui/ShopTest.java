/*
 * Buys a house from the shop, places it and waits until its construction finishes, checking the
 * cash and XP paid. It then checks two refusals. A locked building gives an error toast and
 * nothing is dragged. A player one cash short is sent to the bank window, which names the
 * shortfall and leads back to the shop.
 */
package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;

import common.F;
import definitions.ObjectDefinition;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.ObjectManager;
import managers.WindowManager;
import objects.StaticUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The shop, a building bought, placed and constructed; refusals. */
public class ShopTest extends CityPlayer {

	@Test
	public void shopAndConstruction() {
		start();
		long cash = GameState.getAmountCash();
		long xp = GameState.getAmountXP();
		TwoWayGridView[] grid = new TwoWayGridView[1];
		// openHouses fills grid[0] through the one-slot array and returns a house key to buy.
		String key = openHouses(grid);

		// A tap on the tile opens the building's details over the shop; OK starts dragging it.
		assertTrue(grid[0].getChildAt(position(grid[0], key)).performClick());
		assertEquals(key, ConstructionOption.getActiveKey());
		assertTrue(WindowManager.hasFocus(ConstructionOption.class.getName()));
		tap(R.id.button_ok);
		assertFalse(WindowManager.isAnyWindowVisible());
		StaticUnit unit = (StaticUnit) GameState.getDraggingObject();
		assertEquals(key, unit.getKey());
		// Placing the unit charges its cash cost and gives at least its constructionXP, since
		// other rewards may add XP too.
		dropAndConfirm(unit);

		assertEquals(cash - ObjectManager.cashCost(key), GameState.getAmountCash());
		assertTrue(GameState.getAmountXP() >= xp + F.toInt(ObjectDefinition.getProperty(key, "constructionXP"), 0));
		// Right after placement the unit is in state 2, and it must reach state 3 within its
		// construction time plus 3 seconds.
		assertEquals(2, unit.getState());
		waitForState(unit, 3, time(key) + 3);

		// Locked: an error; unaffordable: the bank with the shortfall.
		openHouses(grid);
		String locked = null;
		// Takes the first locked item in the adapter's order; the test assumes one exists.
		for (int i = 0; i < grid[0].getAdapter().getCount() && locked == null; i++)
			if (ObjectManager.isLocked((String) grid[0].getAdapter().getItem(i))) locked = (String) grid[0].getAdapter().getItem(i);
		grid[0].getChildAt(position(grid[0], locked)).performClick();
		tap(R.id.button_ok);
		assertEquals(string(R.string.will_be_unlocked_at, ObjectManager.getUnlockLevel(locked)), ShadowToast.getTextOfLatestToast());
		// A refused purchase must not leave a dragged object.
		assertNull(GameState.getDraggingObject());
		tap(R.id.button_cancel);

		// Leaves exactly 1 cash, so the shortfall is the cost minus 1; for a cost of 500 the
		// message must show 499.
		GameState.substractCash(GameState.getAmountCash() - 1);
		grid[0].getChildAt(position(grid[0], key)).performClick();
		tap(R.id.button_ok);
		assertTrue(WindowManager.hasFocus(GoToBank.class.getName()));
		assertTrue(text(R.id.gotobank_message).contains(F.numberFormat(ObjectManager.cashCost(key) - 1, false)));
		assertNull(GameState.getDraggingObject());
		tap(R.id.gotobank_ok);
		// The bank's OK returns to the shop's SHOP page with the details window gone.
		assertEquals(ShopMenu.Type.SHOP, ShopMenu.getActiveType());
		assertTrue(ShopMenu.isOpen());
		assertFalse(WindowManager.isVisible(ConstructionOption.class.getName()));
	}
}
