/*
 * Seeds the fake server with an API property and a gold sale before start(), so the first sync
 * reads them. It then checks that ending the sale on the server removes the sale timer after a
 * forced check. It checks that building a unit produces a save that holds the island and the gold,
 * and that an unchanged island is not saved again. Last, it checks that a paid purchase reaches
 * the server and marks the user as paying.
 */
package gui;

import static org.junit.Assert.*;

import com.android.vending.billing.TestStore;
import com.sparklingsociety.cigbasis.R;
import drawables.Image;
import engine.SSActivity;
import game.Game;
import game.GameState;
import managers.ApiManager;
import objects.StaticUnit;
import org.junit.Test;
import server.CompanyServer;

/** The server's user key, properties and sales are read; a changed island and purchases reach the server. */
public class ServerSyncTest extends OnlinePlayer {

	@Test
	public void serverSync() {
		server.properties.put("ingame_interstitial_interval", "240");
		// The sale ends one hour after now, in milliseconds, so it is still running during the
		// test.
		server.sales.put("gold", System.currentTimeMillis() + 3600000L);
		start();
		CompanyServer.User user = server.users.get(GameState.getUserKey());
		assertEquals(Integer.valueOf(user.id), GameState.getUserId());
		assertEquals("240", SSActivity.dcm.getApiProperty("ingame_interstitial_interval"));
		assertTrue(ApiManager.isGoldSale());
		assertFalse(ApiManager.isCashSale());
		play(1200);
		assertNotNull(find(R.id.sale_timeleft));
		// An end time of 0 lies in the past, and ApiManager.check then forces the sync that reads
		// it.
		server.sales.put("gold", 0L); // the server ends the sale
		ApiManager.check(Game.instance);
		waitUntil("sale over", () -> !ApiManager.isGoldSale());
		play(1200);
		assertNull(find(R.id.sale_timeleft));

		StaticUnit unit = buildSlowest();
		// The island string names each unit by its asset file name followed by "({x:", so only the
		// last path segment is matched.
		String[] path = ((Image) unit.getSprite()).getAssetPath().split("/");
		waitUntil("island saved", () -> user.save != null && user.save.get("island").contains(path[path.length - 1] + "({x:"));
		assertEquals(String.valueOf(GameState.getAmountGold()), user.save.get("gold"));
		assertFalse(GameState.islandChangedSinceLastSave());
		// Clears the stored save. Because the island has not changed since the last save,
		// saveGameToServer sends nothing and user.save stays null.
		user.save = null;
		ApiManager.saveGameToServer(Game.instance);
		play(1000);
		assertNull(user.save);

		TestStore.setPaid(true);
		SSActivity.instance.purchase(ApiManager.getPricePointsGold(Game.instance).get(0));
		// Waits for the SKU to be reported, then checks that the client counts it once.
		waitUntil("purchase sent", () -> user.purchases.contains("gold_1"));
		assertEquals(1, ApiManager.getAmountOfPurchasesBySkuName("gold_1"));
		assertTrue(ApiManager.isPayingUser());
	}
}
