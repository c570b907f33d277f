/*
 * Holds the seconds and gold price that Timewarp chose; run() applies the warp, deducts the gold,
 * shows a confirmation with the formatted duration and reports the spend to two tracking calls.
 */
package gui;

import com.sparklingsociety.cigbasis.R;

import common.F;

import game.Game;
import game.GameState;

import items.TimeWarp;

// Applies a bought time warp and charges its gold cost.
class TimewarpPurchase implements Runnable {
	private final int seconds;
	private final long timewarpCostGold;

	TimewarpPurchase(int seconds,long timewarpCostGold) {
		this.seconds=seconds;
		this.timewarpCostGold=timewarpCostGold;
	}

	public void run() {
		TimeWarp tw = TimeWarp.get(this.seconds);
		tw.use();
		
		GameState.substractGold(this.timewarpCostGold);
		
		ErrorMessage.show(Game.string(R.string.timewarp_executed) + " (" + F.timeFormat(this.seconds) + ")");
		
		Game.trackGoldEvent("Timewarp", this.timewarpCostGold);
		Game.goldSpentOnTimewarp(this.seconds, this.timewarpCostGold);
	}
}
