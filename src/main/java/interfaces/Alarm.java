package interfaces;

import android.content.Context;

/**
 * What Tasks.alarmReceived needs from the alarm that woke the game: whether the player wants
 * notifications, and a way to show one.
 */
public interface Alarm {

	boolean pushNotificationsEnabled();

	/** Shows the message as notification id; true when it was shown */
	boolean showNotification(Context context, int id, String message);
}
