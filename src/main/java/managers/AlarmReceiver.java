/*
 * Schedules a repeating system alarm and, when it fires, hands control to Tasks.alarmReceived,
 * passing itself as the Alarm through which that code checks the notification setting and posts a
 * notification. schedule has to run before any broadcast can reach onReceive. showNotification
 * builds a notification that opens the Game activity and reports true once it is posted.
 */
package managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sparklingsociety.cigbasis.R;

import game.Game;
import game.Tasks;

import gui.Settings;

import interfaces.Alarm;

/**
 * Wakes the game every few hours while it is away, so Tasks.alarmReceived can tell the player
 * about ready profits or a pirate chest and hand out the retention gold.
 */
public class AlarmReceiver extends BroadcastReceiver implements Alarm {

	private static final String CHANNEL = "game";

	/** (Re)starts the repeating alarm; the first one goes off in an hour. */
	public static void schedule(Context context) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling schedule
		// again replaces the alarm instead of adding a second one.
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, 4 * AlarmManager.INTERVAL_HOUR, alarm);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Tasks.alarmReceived(this, context);
	}

	@Override
	public boolean pushNotificationsEnabled() {
		return Settings.areNotificationsEnabled();
	}

	@Override
	public boolean showNotification(Context context, int id, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);
		Notification.Builder builder;
		// Android O and later need a notification channel; creating one that already exists does
		// not duplicate it, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
		// context, not from an activity.
		Intent open = new Intent(context, Game.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using id as the request code keeps one PendingIntent per notification id; setAutoCancel
		// removes the notification once it is tapped.
		builder.setSmallIcon(R.drawable.gold).setContentTitle(title).setContentText(message).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// Posting again with the same id replaces the notification already shown.
		manager.notify(id, builder.build());
		return true;
	}
}
