/*
 * Offers a time warp whose length and gold price grow with the player's level. Each open() creates
 * the single window if needed, picks the tier, fills in the time and cost, and binds the buy
 * button to that tier's values. Buying runs a TimewarpPurchase and hides the window, and hide()
 * always drops the static reference.
 */
package gui;

import android.view.View;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import game.GameState;

import managers.WindowManager;

public class Timewarp extends Window {

	static Timewarp instance;
	private View buy,cancel;
	private TextView time,goldCost;
	
	private Timewarp() {
		super(R.layout.timewarp,AnimationStart.FROM_RIGHT,AnimationEnd.TO_RIGHT,true);
	}
	
	public static void open() {
		if(!isOpen()) {
			checkInstance();
			
			int level = GameState.getLevel();
			
			int minutes;
			long cost;
			// Tiers by level: below 10 gives 1 gold and 15 minutes, up to 19 gives 2 and 30, up to
			// 34 gives 3 and 50, up to 49 gives 4 and 75, and 50 or more gives 5 and 90. For
			// example, level 25 gives 3 gold for 3000 seconds.
			if(level < 10) {
				cost = 1;
				minutes = 15;
			} else if(level < 20) {
				cost = 2;
				minutes = 30;
			} else if(level < 35) {
				cost = 3;
				minutes = 50;
			} else if(level < 50) {
				cost = 4;
				minutes = 75;
			} else {
				cost = 5;
				minutes = 90;
			}
			
			final long timewarpCostGold = cost;
			final int seconds = minutes * 60;
			
			instance.time.setText(F.timeFormat(seconds));
			instance.goldCost.setText(String.valueOf(timewarpCostGold));
			
			// The buy listener is bound in open() rather than addListeners() because it captures
			// this open's seconds and cost.
			instance.buy.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					if(!instance.hasFocus())
						return;
					
					// The purchase runs before hide(), so the window still exists while the gold
					// is charged.
					new TimewarpPurchase(seconds, timewarpCostGold).run();
					
					instance.hide();				
				}
			});
			
			instance.show();
		}
	}
	
	public static void close() {
		if(instance != null) {
			instance.hide();
		}
	}
	
	public void hide() {
		super.hide();
		instance = null;
	}
	
	public static void checkInstance() {
		if(instance == null) {
			instance = new Timewarp();
			instance.inflate();
		}
	}
	
	public static boolean isOpen() {
		return instance != null && WindowManager.isVisible(Timewarp.class.getName());
	}

	public void getElements() {
		View view = getView();
		this.buy = view.findViewById(R.id.button_buy);
		this.cancel = view.findViewById(R.id.button_cancel);
		this.time = (TextView) view.findViewById(R.id.timewarp_time_value);
		this.goldCost = (TextView) view.findViewById(R.id.timewarp_gold_cost);
	}

	public void addListeners() {	
		this.cancel.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				if(!hasFocus())
					return;
				
				hide();				
			}
		});
	}
}
