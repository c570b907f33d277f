/*
 * Offers a reward that steers the player to a gold purchase. The reward's gold and name come from
 * a price point picked from ApiManager, and its button buys that same price point. getPricePoint
 * runs again on every call, so the choice follows purchase history. The reward is hidden from the
 * rewards list window and offered only after 60 minutes of play, from level 20, and outside gold
 * and private sales.
 */
package definitions;

import android.view.View;

import com.sparklingsociety.cigbasis.R;

import engine.GameActivity;

import game.Game;
import game.GameState;

import java.util.ArrayList;

import managers.ApiManager;
import managers.ApiManager.PricePointReward;

public class BuyGoldReward extends RewardDefinition {

	public static final String KEY = "BUY_GOLD";
	
	public BuyGoldReward() {
		super(KEY, R.string.reward_buy_gold, false, "buyGoldReward", "buy_gold.png", new long[][] { new long[] { 1, 0, 0, 0 } });
	}
	
	private PricePointReward getPricePoint() {
		ArrayList<PricePointReward> pricepoints = ApiManager.getGoldRewardPricePoints(Game.instance);
		if(pricepoints == null || pricepoints.size() == 0) return null;
		
		// Find the first price point that has not been purchased yet
		for(PricePointReward pp : pricepoints) {
			// A price point counts as unbought while its SKU has zero recorded purchases, so list
			// order decides which one is offered next.
			if(ApiManager.getAmountOfPurchasesBySkuName(pp.name) == 0) return pp;
		}
		
		// Otherwise fall back to the last one
		return pricepoints.get(pricepoints.size() - 1);
	}
	
	@Override
	public boolean isAvailable() {
		return Game.getTotalMinutesPlayedStatic() >= 60 && GameState.getLevel() >= 20 && !ApiManager.isGoldSale() && !ApiManager.isPrivateSale() && getPricePoint() != null;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	protected String getName(int level) {
		PricePointReward pp = getPricePoint();
		if(pp == null) return null;
		
		return Game.instance.getResources().getString(R.string.reward_buy_gold, pp.baseGoldAmount, pp.extraGoldAmount);
	}

	@Override
	public long getCashReward(int level) {
		return 0;
	}

	@Override
	public long getGoldReward(int level) {
		PricePointReward pp = getPricePoint();
		if(pp == null) return 0;
		
		// Only extraGoldAmount counts as the reward; baseGoldAmount appears only in the name text.
		return pp.extraGoldAmount;
	}

	@Override
	public long getXpReward(int level) {
		return 0;
	}
	
	@Override
	public long getCurrentValue() {
		return 0;
	}

	@Override
	public long getNextValue() {
		return 1;
	}

	@Override
	public long getPreviousValue() {
		return 0;
	}

	@Override
	public long getValue(int level) {
		return 0;
	}

	@Override
	public boolean isVisibleInRewardsListWindow() {
		return false;
	}

	@Override
	public String getButtonText() {
		return "** " + GameActivity.instance.getString(R.string.click_here) + " **";
	}

	@Override
	public View.OnClickListener getButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The price point is looked up again at click time rather than captured, so the
				// purchase uses whatever is current when the button is pressed.
				GameActivity.instance.purchase(getPricePoint());
			}
		};
	}
}
