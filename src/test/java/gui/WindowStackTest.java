package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;

import gui.component.TwoWayGridView;
import managers.WindowManager;

import org.junit.Test;

/** Window stacking: focus on the top window only, closeAll. */
public class WindowStackTest extends CityPlayer {

	@Test
	public void windowsStackAndOnlyTheTopOneTakesTaps() {
		start();
		TwoWayGridView[] grid = new TwoWayGridView[1];
		String key = openHouses(grid);
		grid[0].getChildAt(position(grid[0], key)).performClick();
		GoToBank.open(5, 0);
		GoToBank.open(7, 0);

		// The shop and the details stay visible below the bank, which alone has the focus.
		assertTrue(ShopMenu.isOpen());
		assertTrue(WindowManager.isVisible(ConstructionOption.class.getName()));
		assertFalse(WindowManager.hasFocus(ConstructionOption.class.getName()));
		ConstructionOption.close();
		ConstructionOption.open(key);
		assertTrue(WindowManager.hasFocus(ConstructionOption.class.getName()));
		GoToBank.open(7, 0);
		assertTrue(WindowManager.hasFocus(GoToBank.class.getName()));

		// A tap on a covered window does nothing; closing the top one gives the focus back.
		find(R.id.close_shopmenu).performClick();
		assertTrue(ShopMenu.isOpen());
		tap(R.id.gotobank_cancel);
		assertTrue(WindowManager.hasFocus(ConstructionOption.class.getName()));

		// closeAll runs every window's own hide: the shop forgets its page.
		ShopMenu.setType(ShopMenu.Type.COMMUNITY);
		WindowManager.closeAll();
		assertFalse(WindowManager.isAnyWindowVisible());
		assertNull(ConstructionOption.getActiveKey());
		assertEquals(ShopMenu.Type.MAIN, ShopMenu.getActiveType());
		assertNull(find(R.id.gotobank_message));
	}
}
