package gui;

import android.view.View;

import com.sparklingsociety.cigbasis.R;

import definitions.RewardDefinition;

import managers.WindowManager;

/**
 * One quest's detail: name, image, progress, the next reward, and the quest's own button (for
 * example "click here" to buy or build). Opening it marks the quest as seen.
 */
public class RewardProgress extends MessagePopup {

	public static void open(final RewardDefinition definition) {
		if (definition == null || WindowManager.isVisible(RewardProgress.class.getName())) return;
		definition.setShown(true);

		String text = withAmounts(string(R.string.reward_progress, definition.getProgressAsString()),
				definition.getNextLevelCash(), definition.getNextLevelGold(), definition.getNextLevelXP());
		final View.OnClickListener listener = definition.getButtonListener();
		new RewardProgress().open(definition.getName(), text, definition.getBitmap(), R.drawable.reward,
				listener == null ? null : definition.getButtonText(), new Runnable() {
					public void run() {
						listener.onClick(null);
					}
				});
	}
}
