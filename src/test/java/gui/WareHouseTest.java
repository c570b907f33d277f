package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;

import engine.GameActivity;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.DataManager;
import managers.WindowManager;
import objects.StaticUnit;

import android.widget.GridView;

import org.junit.Test;

/** Store a building, place it back, buy extra space. */
public class WareHouseTest extends CityPlayer {

	@Test
	public void wareHouse() {
		start();
		TwoWayGridView[] grid = new TwoWayGridView[1];
		String key = openHouses(grid);
		WindowManager.closeAll();
		StaticUnit unit = buildActive(key);
		DataManager dm = (DataManager) GameActivity.dcm;

		// Store it (at level 2) from the building menu, after the confirm.
		unit.setCurrentUpgradeLevel(2);
		menu(unit);
		tap(R.id.option3);
		tap(R.id.dialog_ok);
		assertTrue(WareHouse.isOpen());
		assertEquals(1, dm.warehouse.size());
		assertFalse(GameState.getUnits().contains(unit));

		// Place it back: it is dragged, then built at once on the map.
		GridView stored = (GridView) find(R.id.warehouse_grid);
		assertEquals(WareHouse.getSize() + 2, stored.getAdapter().getCount());
		stored.performItemClick(null, 0, 0);
		assertFalse(WareHouse.isOpen());
		StaticUnit back = (StaticUnit) GameState.getDraggingObject();
		assertEquals(key, back.getKey());
		// Not onto the port: OK is refused, and it stays dragged and stored.
		back.setCoordinates(10, 4);
		hud(R.id.button_ok);
		assertSame(back, GameState.getDraggingObject());
		assertEquals(1, dm.warehouse.size());
		dropAndConfirm(back);
		assertEquals(3, back.getState());
		assertEquals(2, back.getCurrentUpgradeLevel());
		assertEquals(0, dm.warehouse.size());

		// Extra space for cash, after the confirm.
		int size = WareHouse.getSize();
		long cash = GameState.getAmountCash();
		hud(R.id.button_store);
		stored = (GridView) find(R.id.warehouse_grid);
		stored.performItemClick(null, size, size);
		assertTrue(WindowManager.hasFocus(Dialog.class.getName()));
		tap(R.id.dialog_ok);
		assertEquals(size + 1, WareHouse.getSize());
		assertEquals(cash - 40000, GameState.getAmountCash());
		assertFalse(WareHouse.isOpen() || WindowManager.isVisible(Dialog.class.getName()));
	}
}
