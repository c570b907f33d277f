/*
 * Seeds the test server with two more-games apps and one promo app, then checks each place the
 * game lists them: the loading screen's list, the social menu's games list and the promo popup.
 * Each tap must start an activity whose store link names the tapped package and, for the menu and
 * popup, their own utm_medium. The test then runs a refetch against a stalled answer followed by a
 * normal one, and checks that both apps are known afterwards.
 */
package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import com.sparklingsociety.cigbasis.R;
import engine.SSActivity;
import managers.SparkSocAppManager;
import managers.WindowManager;
import org.json.JSONArray;
import org.junit.Test;
import server.CompanyServer;

/** The more-games lists and the promo popup show the stand-in's apps; a tap opens the store. */
public class CrossPromotionTest extends OnlinePlayer {

	@Test
	public void crossPromotion() throws Exception {
		JSONArray apps = new JSONArray().put(CompanyServer.app("com.example.ferry", "Island Ferry")).put(CompanyServer.app("com.example.lighthouse", "Lighthouse"));
		server.apps.put("more_games", apps);
		// The promo list holds only the second app, so the popup's header below must read its
		// name.
		server.apps.put("promo", new JSONArray().put(apps.get(1)));
		start();
		ListView loading = (ListView) controller.get().findViewById(R.id.loading_more_games);
		assertEquals(2, loading.getAdapter().getCount());
		// Position 1 is the second app, so the link must name that package.
		loading.performItemClick(null, 1, 1);
		assertTrue(store().startsWith("https://play.google.com/store/apps/details?id=com.example.lighthouse&referrer="));

		hud(R.id.button_social);
		tap(R.id.ssp_menu_games);
		ListView games = (ListView) find(R.id.sparksoc_games_list);
		assertEquals(2, games.getAdapter().getCount());
		games.performItemClick(null, 0, 0);
		assertTrue(store().matches(".*id=com\\.example\\.ferry&.*utm_medium%3Dsparksoc_moregames.*"));
		WindowManager.closeAll();

		SparkSocPromo.show(SparkSocAppManager.getPromoApp());
		waitFor(SparkSocPromo.class);
		assertEquals("Lighthouse", text(R.id.header));
		tap(R.id.button);
		assertTrue(store().matches(".*id=com\\.example\\.lighthouse&.*utm_medium%3Dsparksoc_promo.*"));

		// a refetch whose answer breaks off is not kept: the next start fetches again
		SSActivity.dcm.setGameStateProperty("cache/SparkSocMoreGamesXml.json_lastUpdateStamp", 0);
		// The stamp reset to 0 above lets initAll fetch again, and stallApps makes the server's
		// answer break off.
		server.stallApps = true;
		SparkSocAppManager.initAll();
		server.stallApps = false;
		SparkSocAppManager.initAll();
		assertEquals(2, SparkSocAppManager.getOtherApps().size());
	}

	String store() {
		// Reads the data URI of the activity the game started next; each call takes one started
		// activity, so each store() call matches one tap.
		return shadowOf(controller.get()).getNextStartedActivity().getDataString();
	}
}
