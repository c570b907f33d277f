/*
 * Shows two checkboxes that mirror stored game-state flags and writes each change straight back.
 * The static isSoundEnabled and areNotificationsEnabled read the same keys, so other code can
 * query them without the window being open. inflate calls getElements, which sets the boxes,
 * before addListeners attaches the shared listener, so that initial setChecked writes nothing
 * back.
 */
package gui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import managers.WindowManager;

/**
 * The player's settings: sound effects and push notifications, both on until switched off. Each
 * choice is stored at once in the game state.
 */
public class Settings extends Window {
	/**
	 * Game-state keys. A toggle stores 1 or 0 under them.
	 */
	private static final String SOUND = "settingSound";
	private static final String NOTIFICATIONS = "settingNotifications";

	private CheckBox sound;
	private CheckBox notifications;
	private View close;

	private Settings() {
		super(R.layout.settings, AnimationStart.FROM_RIGHT, AnimationEnd.TO_RIGHT, false);
	}

	public static void open() {
		if (WindowManager.isVisible(Settings.class.getName())) return;
		Settings window = new Settings();
		window.inflate();
		window.show();
	}

	public static boolean isSoundEnabled() {
		return isEnabled(SOUND);
	}

	public static boolean areNotificationsEnabled() {
		return isEnabled(NOTIFICATIONS);
	}

	private static boolean isEnabled(String key) {
		// With no game state loaded yet the answer is true. Otherwise the stored value is parsed
		// with default 1, so an unset key counts as on and any value other than 1 counts as off.
		return GameActivity.dcm == null || F.toInt(GameActivity.dcm.getGameStateProperty(key, null), 1) == 1;
	}

	@Override
	public void getElements() {
		View view = getView();
		sound = (CheckBox) view.findViewById(R.id.settings_sound);
		notifications = (CheckBox) view.findViewById(R.id.settings_notifications);
		close = view.findViewById(R.id.settings_close);
		sound.setChecked(isSoundEnabled());
		notifications.setChecked(areNotificationsEnabled());
	}

	@Override
	public void addListeners() {
		CompoundButton.OnCheckedChangeListener store = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// One listener serves both boxes. Identity with the sound field picks the key, so
				// any other box writes the notification key.
				GameActivity.dcm.setGameStateProperty(button == sound ? SOUND : NOTIFICATIONS, checked ? 1 : 0);
			}
		};
		sound.setOnCheckedChangeListener(store);
		notifications.setOnCheckedChangeListener(store);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while another window covers this one.
				if (hasFocus()) hide();
			}
		});
	}
}
