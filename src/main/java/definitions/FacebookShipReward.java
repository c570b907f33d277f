/*
 * Defines a reward that is offered only once the tutorial is finished and Facebook is enabled and
 * logged in. Its button asks the player to send a ship to a Facebook friend, and clicking it
 * closes every window and opens the cruise terminal.
 */
package definitions;

import android.view.View;

import com.sparklingsociety.cigbasis.R;

import game.Game;

import gui.Tutorial;

import managers.FacebookManager;
import managers.WindowManager;

import objects.CruiseTerminal;

class FacebookShipReward extends RewardDefinition {

	FacebookShipReward(String key, int stringResourceId, boolean usePlurals, String dbProperty, String fileName, long[][] definition) {
		super (key, stringResourceId, usePlurals, dbProperty, fileName, definition);
	}

	@Override
	public boolean isAvailable() {
		return Tutorial.isFinished() && FacebookManager.isEnabled() &&
						FacebookManager.isLoggedIn();
	}

	@Override
	public int getPriority() {
		// Priority is 2 while the current value is below 1 (for example 0), and drops to 0 once
		// the value reaches 1.
		return getCurrentValue() < 1 ? 2 : 0;
	}

	@Override
	public long getGoldReward(int level) {
		return super.getGoldReward(level);
	}

	@Override
	public String getButtonText() {
		return Game.instance.getResources().getString(R.string.social_send_ship_to_facebook_friend);
	}

	@Override
	public View.OnClickListener getButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowManager.closeAll();
				CruiseTerminal.open();
			}
		};
	}
}
