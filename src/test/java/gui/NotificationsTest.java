/*
 * Writes a saved game through DataManager before any activity runs: 10 gold, a last exit five days
 * earlier, and six shops at state 3. Each alarm() broadcasts to AlarmReceiver and runs the main
 * looper. With profit stamps an hour in the past, the alarm posts the commercial-ready
 * notification and leaves gold at 10. With the stamps moved an hour ahead, it posts nothing and
 * raises gold to 12, and a second alarm leaves it at 12.
 */
package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.sparklingsociety.cigbasis.R;
import common.F;
import engine.GameActivity;
import java.util.HashMap;
import managers.AlarmReceiver;
import managers.DataManager;
import objects.GridObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The alarm tells about ready profits; after days away it gives the retention gold once. */
public class NotificationsTest extends OnlinePlayer {

	@Test
	public void notifications() {
		Application app = RuntimeEnvironment.getApplication();
		DataManager dm = new DataManager();
		dm.init(app);
		dm.setGameStateProperty("gold", 10);
		dm.setGameStateProperty("datetimeOfLastExit", F.getYYYYMMDDHHSS(-5 * 24 * 3600));
		String[] ids = new String[6];
		// The returned ids are kept so the second round rewrites the same six shops instead of
		// adding more.
		for (int i = 0; i < ids.length; i++) ids[i] = dm.saveObject(null, shop(i, F.getYYYYMMDDHHSS(-3600)));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		alarm();
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.notification_commercial_buildings_ready), shadowOf(shown).getContentText());
		assertEquals("10", GameActivity.dcm.getGameStateProperty("gold"));

		notifications.cancelAll();
		// The profit stamps now lie ahead, so no shop is ready and no notification is posted.
		for (int i = 0; i < ids.length; i++) dm.saveObject(ids[i], shop(i, F.getYYYYMMDDHHSS(3600)));
		alarm();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("12", GameActivity.dcm.getGameStateProperty("gold"));
		alarm();
		assertEquals("12", GameActivity.dcm.getGameStateProperty("gold"));
	}

	static void alarm() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static HashMap<String, String> shop(int i, long profitStamp) {
		HashMap<String, String> shop = new HashMap<>();
		shop.put("key", GridObject.COMMERCIAL[1]);
		shop.put("state", "3");
		shop.put("gridX", String.valueOf(10 + 2 * i));
		// Each shop sits 2 tiles right of the previous one on row 10: x = 10, 12, ... 20 for i = 0
		// to 5.
		shop.put("gridY", "10");
		shop.put("profitTimeStamp", String.valueOf(profitStamp));
		return shop;
	}
}
