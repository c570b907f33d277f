package gui;

import static org.junit.Assert.*;

import android.content.Context;

import common.F;
import engine.GameActivity;
import game.Tasks;
import interfaces.Alarm;
import managers.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Currency granted by an alarm while the game is closed adds to the stored balance. */
@RunWith(RobolectricTestRunner.class)
public class AddCurrencyOfflineTest {

	@Test
	public void retentionGoldAddsToTheStoredBalance() {
		DataManager dm = new DataManager();
		dm.init(RuntimeEnvironment.getApplication());
		dm.setGameStateProperty("gold", 80);
		dm.setGameStateProperty("datetimeOfLastExit", F.getYYYYMMDDHHSS(-5 * 24 * 3600));
		GameActivity.dcm = null;
		Alarm alarm = new Alarm() {
			public boolean pushNotificationsEnabled() { return false; }
			public boolean showNotification(Context context, int id, String message) { return false; }
		};

		Tasks.alarmReceived(alarm, RuntimeEnvironment.getApplication());
		assertEquals("82", GameActivity.dcm.getGameStateProperty("gold"));
		// The same absence pays once; the message waits for the next game.
		Tasks.alarmReceived(alarm, RuntimeEnvironment.getApplication());
		assertEquals("82", GameActivity.dcm.getGameStateProperty("gold"));
		assertEquals("2", GameActivity.dcm.getGameStateProperty("addCurrencyPendingGold"));
	}
}
