package gui;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.GoldBuildingReward;

import engine.GameActivity;

import managers.WindowManager;

/**
 * Announces the current building offer (a GoldBuildingReward: build this gold building, get part
 * of its price back) once per offer level. "Show me" opens the building's construction option.
 */
public class ItemSaleNotification extends MessagePopup {

	public static boolean check() {
		if (WindowManager.isAnyWindowVisible()) return false;
		for (final GoldBuildingReward offer : GoldBuildingReward.getList()) {
			String shown = offer.getKey() + "_level_" + offer.getCurrentLevel() + "_saleShown";
			if (!offer.isAvailable() || F.toInt(GameActivity.dcm.getGameStateProperty(shown, null), 0) == 1) continue;
			GameActivity.dcm.setGameStateProperty(shown, 1);
			new ItemSaleNotification().open(string(R.string.itemsale_title), withAmounts(offer.getName(), 0, offer.getNextLevelGold(), 0),
					offer.getBitmap(), R.drawable.gold, string(R.string.show_me), new Runnable() {
						public void run() {
							offer.getButtonListener().onClick(null);
						}
					});
			return true;
		}
		return false;
	}
}
