/*
 * Pays gold back for building one specific gold-priced building, with one instance per such
 * commercial, residential, community or decoration building. getList fills a shared static list
 * once and calls check. check sorts the list, makes the first possible entry available with a
 * deadline F.getRandom(6, 24) hours ahead, and switches off every entry after it. Deadlines are
 * kept per building as game-state properties, so they outlast the in-memory available flag.
 * someBuildingHasJustBeenBuilt credits the matching reward, expires it and runs check again so
 * another building can be picked.
 */
package definitions;

import android.graphics.Bitmap;
import android.view.View;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.Game;
import game.GameState;

import gui.ConstructionOption;
import gui.WareHouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import managers.ObjectManager;
import managers.WindowManager;

import objects.GridObject;

public class GoldBuildingReward extends RewardDefinition {

	/**
	 * Filled with the building key, this pattern serves as both the reward key and its db name.
	 */
	private static final String dbPropertyRewardName = "%s_gold_cashback_reward";
	/**
	 * Per-building game-state key for the deadline, a number from F.getYYYYMMDDHHSS compared
	 * numerically with the current one.
	 */
	private static final String dbPropertyExpireStamp = "%s_ExpirestampGoldReward";
	
	private String buildingKey;
	/**
	 * Not persisted: set only by check and cleared after a build, so a fresh instance starts false
	 * until check runs.
	 */
	private boolean available;
	
	@Override
	public boolean isAvailable() {
		// All three must hold: check picked this entry, its stored deadline is still ahead of now,
		// and the base class allows it.
		return available && getExpireStamp() > F.getYYYYMMDDHHSS() && super.isAvailable();
	}

	public static void someBuildingHasJustBeenBuilt(String keyOfBuilding) {
		GoldBuildingReward def = (GoldBuildingReward)get(String.format(dbPropertyRewardName, keyOfBuilding));
		// When no reward matches the building or it is not currently available, only the re-check
		// below runs.
		if(def != null && def.isAvailable()) {
			def.plusOne();

			def.setExpireStamp(F.getYYYYMMDDHHSS(-1)); // Here, set the expire date in the past so the system decides when to set it randomly in the future
			// The building now exists, so isPossible fails for it and the check below can move
			// availability elsewhere.
			def.available = false;
		}

		// Runs after every build, matched or not, so availability is always re-evaluated.
		check();
	}
	
	/**
	 * Sorts by stored deadline ascending, so unset or past deadlines come before a running one,
	 * then by current value ascending, then by unlock level descending.
	 */
	private final static Comparator<GoldBuildingReward> comparator = new Comparator<GoldBuildingReward>() {

		@Override
		public int compare(GoldBuildingReward a, GoldBuildingReward b) {
			if(a.getExpireStamp() < b.getExpireStamp()) return -1;
			if(a.getExpireStamp() > b.getExpireStamp()) return 1;

			if(a.getCurrentValue() < b.getCurrentValue()) return -1;
			if(a.getCurrentValue() > b.getCurrentValue()) return 1;

			int unlockLevelA = ObjectManager.getUnlockLevel(a.buildingKey);
			int unlockLevelB = ObjectManager.getUnlockLevel(b.buildingKey);
			
			// Higher unlock levels come first
			if(unlockLevelA < unlockLevelB) return 1;
			if(unlockLevelA > unlockLevelB) return -1;
			
			return 0;
		}
	};
	
	public static void check() {
		// Nothing to sort before getList has filled the list.
		if(list == null || list.size() == 0) return;
		
		Collections.sort(list, comparator);
		
		boolean mayEnableNext = true;
		// The same value serves as the cutoff for stale deadlines and as the stamp that expires
		// later entries.
		long now = F.getYYYYMMDDHHSS(-1);
		
		for(int i = 0; i < list.size(); i++) {
			GoldBuildingReward def = list.get(i);
				
			if(mayEnableNext && def.isPossible()) {
				// Unset (0) or past deadlines get a fresh one; a running deadline is kept, so
				// repeated checks never extend it.
				if(def.getExpireStamp() < now) {
					// The offset is in seconds, e.g. a random 10 gives 36000 seconds ahead.
					def.setExpireStamp(F.getYYYYMMDDHHSS(F.getRandom(6, 24) * 3600)); // X hours from now
				}
				
				def.available = true;
				mayEnableNext = false;
			}
			else if(!mayEnableNext) {
				// Only entries that had a deadline are rewritten, so never-scheduled entries keep
				// 0.
				if(def.getExpireStamp() > 0) {
					// Here, set the expire date in the past so the system decides when to set it randomly in the future
					def.setExpireStamp(now);
				}
				
				def.available = false;
			}
		}

		hasChanged = true; // Invalidate hud
		// The HUD is touched only once loading is completed; before that only the flag is set.
		if(Game.isLoadingCompleted()) Game.hud.update(true);
	}

	private boolean isPossible() {
		// A missing constructionGold counts as 0 and rules the building out.
		int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);
		if(goldPrice <= 0) return false; // Cannot buy building by gold
		if(!ObjectManager.isAvailableInShopMenu(buildingKey)) return false; // Must be available in shopmenu (is unlocked)
		if(GameState.countFacilities(buildingKey) + WareHouse.countFacilities(buildingKey) > 0) return false; // Should not exist yet
		
		// From level 200 on, every building qualifies
		if(GameState.getLevel() >= 200) return true;
		
		// At level 24, a building unlocked at level 20 or lower qualifies; one unlocked at 21
		// waits until level 25.
		int buildingUnlockLevel = ObjectManager.getUnlockLevel(buildingKey);
		
		// Otherwise the building must have been unlocked at least 4 levels ago
		return buildingUnlockLevel <= (GameState.getLevel() - 4); 
	}
	
	// One unit per 4 gold of the construction price, rounded up
	@Override
	public long getNextLevelGold() {
		int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);

		int amount = 0;
		// E.g. a price of 10 takes three passes (10, 6, 2) and gives 3; a price of 0 or less gives
		// 0.
		while(goldPrice > 0) {
			amount++;
			goldPrice -= 4;
		}

		return amount;
	}
	
	private void setExpireStamp(long stamp) {
		GameActivity.dcm.setGameStateProperty(String.format(dbPropertyExpireStamp, buildingKey), stamp);
	}
	
	private long getExpireStamp() {
		// A stamp of 0 counts as expired in check and sorts first in the comparator.
		return F.toLong(GameActivity.dcm.getGameStateProperty(String.format(dbPropertyExpireStamp, buildingKey)), 0);
	}

	/**
	 * Shared by all instances; null until getList runs.
	 */
	private static ArrayList<GoldBuildingReward> list;
	
	public static ArrayList<GoldBuildingReward> getList() {
		// Built once and reused, though an empty list is rebuilt on the next call.
		if(list != null && list.size() > 0) return list;

		list = new ArrayList<GoldBuildingReward>();

		// Only buildings with a positive constructionGold get a reward; the same filter repeats
		// for all four categories.
		for(String buildingKey : GridObject.COMMERCIAL) {
			int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);
			if(goldPrice > 0) list.add(new GoldBuildingReward(buildingKey));
		}
		for(String buildingKey : GridObject.RESIDENTIAL) {
			int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);
			if(goldPrice > 0) list.add(new GoldBuildingReward(buildingKey));
		}
		for(String buildingKey : GridObject.COMMUNITY) {
			int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);
			if(goldPrice > 0) list.add(new GoldBuildingReward(buildingKey));
		}
		for(String buildingKey : GridObject.DECORATION) {
			int goldPrice = F.toInt(ObjectDefinition.getPropertySafe(buildingKey, "constructionGold"), 0);
			if(goldPrice > 0) list.add(new GoldBuildingReward(buildingKey));
		}
		
		// Makes one entry available before the list is first returned.
		check();
		
		return list;
	}
	
	public GoldBuildingReward(String buildingKey) {
		// Key and db name both use the formatted pattern that someBuildingHasJustBeenBuilt looks
		// up; the five rows give levels with targets 1 to 5.
		super(String.format(dbPropertyRewardName, buildingKey), 0, false, String.format(dbPropertyRewardName, buildingKey), "gold_cashback.png", new long [][] {

			new long [] { 1, 0, 0, 0 },
			new long [] { 2, 0, 0, 0 },
			new long [] { 3, 0, 0, 0 },
			new long [] { 4, 0, 0, 0 },
			new long [] { 5, 0, 0, 0 },
		});
		
		this.buildingKey = buildingKey;
	}
	
	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	protected String getName(int level) {
		return Game.instance.getResources().getString(R.string.reward_build_a_specific_building, ObjectDefinition.getProperty(buildingKey, "name"));
	}

	@Override
	public long getCashReward(int level) {
		return 0;
	}

	@Override
	public long getGoldReward(int level) {
		// Every level pays the same, e.g. a 10-gold building pays 3.
		return getNextLevelGold();
	}

	@Override
	public long getXpReward(int level) {
		return 0;
	}

	@Override
	public boolean isVisibleInRewardsListWindow() {
		return true;
	}

	@Override
	public String getButtonText() {
		return "** " + GameActivity.instance.getString(R.string.click_here) + " **";
	}

	@Override
	public Bitmap getBitmap() {
		// Uses the building's preview bitmap as the reward image.
		return ObjectManager.getPreviewBitmap(buildingKey);
	}
	
	@Override
	public View.OnClickListener getButtonListener() {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Closes all windows first so the construction option for this building opens by
				// itself.
				WindowManager.closeAll();
				ConstructionOption.open(buildingKey);
			}
		};
	}
}
