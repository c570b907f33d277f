/*
 * Keeps a catalogue of tiered achievement rewards. Each one has a table of {threshold, cash, gold,
 * xp} rows, a count saved as a game-state property and a reached level saved beside it. createAll
 * builds the static list once; get, getAll and the sorted or visible views read it, and
 * getAllSorted caches its result in a shared list that is rebuilt only when the shared hasChanged
 * flag is set. Counts change through plusOne or setCurrentValue, which save the value, queue a
 * Reward for each newly met threshold, advance the level and work out a 0..10 progress score that
 * the comparator sorts on.
 */
package definitions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.Game;

import gui.Quests;
import gui.Reward;
import gui.Tutorial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import managers.ResourceManager;

/**
 * Parent class managing rewards
 */
public class RewardDefinition implements interfaces.RewardDefinition {
	/**
	 * Name used by get, matched without case, and the prefix of the per-level isShown property.
	 */
	protected String key;
	private int stringResourceId;
	private boolean usePlurals = false;
	/**
	 * Game-state property that holds the count; "<dbProperty>.level" holds the reached level. When
	 * it is null, setCurrentValue changes nothing.
	 */
	protected String dbProperty;
	/**
	 * Row 0 is a placeholder that the constructor puts in, so level n reads row n; the rows passed
	 * in become rows 1..n.
	 */
	private long[][] definition;
	private boolean isShown = false;
	private String fileName = null;
	/**
	 * Position from 0 to 10 inside the current band, set at the end of setCurrentValue and used by
	 * the comparator.
	 */
	private long progress;
	/**
	 * Raw count, not capped; getCurrentValue caps it at the next threshold.
	 */
	private long value = 0;
	private int imageResourceId = R.drawable.reward;
	/**
	 * Index of the highest reached row; 0 means no tier is reached yet.
	 */
	private int level = 0;
	/**
	 * Prerequisites checked by dependenciesFinished; null means there are none.
	 */
	private ArrayList<RewardDefinition> finishThisFirst;

	// All available rewards
	public static final String FISH_CAUGHT = "FISH_CAUGHT";
	public static final String FACILITIES_BUILT = "FACILITIES_BUILT";
	public static final String RESIDENTIAL_BUILT = "RESIDENTIAL_BUILT";
	public static final String COMMERCIAL_BUILT = "COMMERCIAL_BUILT";
	public static final String DECORATION_BUILT = "DECORATION_BUILT";
	public static final String COMMUNITY_BUILT = "COMMUNITY_BUILT";
	public static final String PIRATE_CHESTS = "PIRATE_CHESTS";
	public static final String SANTA_PRESENTS = "SANTA_PRESENTS";
	public static final String PROFIT_COLLECTED = "PROFIT_COLLECTED";
	public static final String SHARE_ISLAND = "SHARE_ISLAND";
	public static final String DEMOLISH = "DEMOLISH";
	public static final String SEND_SHIP_TO_FRIEND = "SEND_SHIP_TO_FRIEND";
	public static final String RECEIVE_SHIP_FROM_FRIEND = "RECEIVE_SHIP_FROM_FRIEND";
	public static final String POPULATION = "POPULATION";
	public static final String TREES_PLANTED = "TREES_PLANTED";
	public static final String UPGRADES = "UPGRADES";
	public static final String UPGRADES_MAX = "UPGRADES_MAX";
	public static final String ROADS_BUILT = "ROADS_BUILT";
	public static final String TOTAL_PROFIT = "TOTAL_PROFIT";
	public static final String SPEEDUP_MAX = "SPEEDUP_MAX";
	public static final String EMPLOYEES = "EMPLOYEES";
	public static final String MISSIONS = "MISSIONS";
	public static final String MINUTES_PLAYED = "MINUTES_PLAYED";

	/**
	 * May hold several entries with the same key; getAll keeps only the first available one for
	 * each key.
	 */
	protected static ArrayList<RewardDefinition> all = new ArrayList<RewardDefinition>();
	/**
	 * Cache that getAllSorted returns by reference, so a caller that changes it changes the cache.
	 */
	private static ArrayList<RewardDefinition> sorted = new ArrayList<RewardDefinition>();
	/**
	 * Set by any change of a value and by reset; only getAllSorted clears it.
	 */
	protected static boolean hasChanged = true;
	private static boolean created = false;

	// Orders by priority, then progress, then key
	private static Comparator<RewardDefinition> comparator = new Comparator<RewardDefinition>() {
		// Higher priority comes first, then higher progress. The key breaks any remaining tie.
		public int compare(RewardDefinition r1, RewardDefinition r2) {
			int i = 0;
			if(r1.getPriority() > r2.getPriority())
				i= -1;
			else if(r1.getPriority() < r2.getPriority())
				i = 1;
			else if(r1.getProgress() > r2.getProgress())
				i = -1;
			else if(r1.getProgress() < r2.getProgress())
				i = 1;
			else if(r1.getCurrentLevel() > r2.getCurrentLevel() && r1.getCurrentLevel() < r2.getCurrentLevel()) {
				i = 1;
			}
			else {
				// Sorts the two keys without case; r1 gets -1 if it sorts first, so "DEMOLISH"
				// comes before "ROADS_BUILT".
				ArrayList<String> keys = new ArrayList<String>();
				keys.add(r1.getKey());
				keys.add(r2.getKey());
				Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
				i = keys.get(0).equalsIgnoreCase(r1.getKey()) ? -1 : 1;
			}
			return i;
		}
	};

	/**
	 * Builds the list of all rewards once. Rows are {threshold, cash, gold, xp}.
	 */
	static synchronized void createAll() {
		// The method is synchronized and the flag is set before anything is added, so later or
		// repeated calls return at once.
		if(created) return;
		created = true;
		// Each row is {threshold, cash, gold, xp}: reaching 15 facilities grants 1500 cash, 1 gold
		// and 50 xp, and that row becomes level 2 once the constructor adds its placeholder row.
		add(FACILITIES_BUILT, R.string.reward_facilities_built, new long[][]{{5,500,0,20},{15,1500,1,50},{40,4000,2,120},{100,10000,5,300}});
		add(RESIDENTIAL_BUILT, R.string.reward_residential_built, new long[][]{{3,300,0,10},{10,1000,1,40},{25,2500,2,100}});
		add(COMMERCIAL_BUILT, R.string.reward_commercial_built, new long[][]{{2,300,0,10},{8,1000,1,40},{20,2500,2,100}});
		add(COMMUNITY_BUILT, R.string.reward_community_built, new long[][]{{1,300,0,10},{5,1000,1,40},{12,2500,2,100}});
		add(DECORATION_BUILT, R.string.reward_decoration_built, new long[][]{{3,200,0,10},{10,800,1,30},{30,2000,2,80}});
		add(TREES_PLANTED, R.string.reward_trees_planted, new long[][]{{5,200,0,10},{20,800,1,30},{50,2000,2,80}});
		add(ROADS_BUILT, R.string.reward_roads_built, new long[][]{{10,200,0,10},{50,1000,1,40},{150,3000,2,100}});
		add(UPGRADES, R.string.reward_upgrades, new long[][]{{1,300,0,10},{10,1500,1,50},{50,5000,3,150}});
		add(UPGRADES_MAX, R.string.reward_upgrades_max, new long[][]{{1,1000,1,50},{5,5000,3,150}});
		add(DEMOLISH, R.string.reward_demolish, new long[][]{{1,100,0,5},{10,1000,1,30}});
		add(PROFIT_COLLECTED, R.string.reward_profit_collected, new long[][]{{10,300,0,10},{100,2000,1,60},{500,8000,3,200}});
		add(TOTAL_PROFIT, R.string.reward_total_profit, new long[][]{{10000,500,0,20},{100000,3000,2,80},{1000000,15000,5,300}});
		add(POPULATION, R.string.reward_population, new long[][]{{50,500,0,20},{250,2500,1,80},{1000,10000,3,250}});
		add(EMPLOYEES, R.string.reward_employees, new long[][]{{25,500,0,20},{150,2500,1,80},{600,10000,3,250}});
		add(MISSIONS, R.string.reward_missions, new long[][]{{1,200,0,10},{10,1500,1,50},{50,5000,3,150}});
		add(FISH_CAUGHT, R.string.reward_fish_caught, new long[][]{{1,200,0,10},{10,1500,1,50},{50,5000,3,150}});
		add(PIRATE_CHESTS, R.string.reward_pirate_chests, new long[][]{{1,500,1,20},{10,3000,3,100}});
		add(SANTA_PRESENTS, R.string.reward_santa_presents, new long[][]{{1,500,1,20},{10,3000,3,100}});
		add(SPEEDUP_MAX, R.string.reward_speedup_max, new long[][]{{1,300,0,10},{10,2000,1,60}});
		add(SHARE_ISLAND, R.string.reward_share_island, new long[][]{{1,500,1,20}});
		add(MINUTES_PLAYED, R.string.reward_minutes_played, new long[][]{{60,1000,1,30},{300,5000,2,100},{1200,20000,5,300}});
		add("STORAGE_SPACE", R.string.reward_storage_space, new long[][]{{1,500,0,20},{3,2000,1,60},{6,6000,3,150}});
		// These two entries load their image from a file name and not from a drawable.
		all.add(new FacebookShipReward(SEND_SHIP_TO_FRIEND, R.string.reward_send_ship_to_friend, false, SEND_SHIP_TO_FRIEND, "reward_ships_send_to_friends.png", new long[][]{{1,500,1,20},{10,3000,3,100}}));
		all.add(new FacebookShipReward(RECEIVE_SHIP_FROM_FRIEND, R.string.reward_receive_ship_from_friend, false, RECEIVE_SHIP_FROM_FRIEND, "reward_ships_receive_from_friends.png", new long[][]{{1,500,1,20},{10,3000,3,100}}));
		all.add(new VideoAdReward());
		all.add(new BuyGoldReward());
		all.addAll(GoldBuildingReward.getList());
		// Makes the next getAllSorted rebuild its cache from the new list.
		hasChanged = true;
	}

	/**
	 * Shortcut for plain rewards: the default drawable, no plurals, and the key itself as the
	 * stored property.
	 */
	private static void add(String key, int stringResourceId, long[][] definition) {
		all.add(new RewardDefinition(key, stringResourceId, false, key, R.drawable.reward, definition));
	}

	/**
	 * Keeps only available entries and drops later entries whose key was already taken. The result
	 * is a new list, built again on every call.
	 */
	public static ArrayList<RewardDefinition> getAll () {
		createAll();
		ArrayList<RewardDefinition> list = new ArrayList<RewardDefinition>();
		ArrayList<String> tmp = new  ArrayList<String>();
		for (RewardDefinition reward:all) {
			if(reward.isAvailable() && !tmp.contains(reward.getKey())) {
				list.add(reward);
				tmp.add(reward.getKey());
			}
		}
		return list;
	}

	/**
	 * Rebuilds only when the flag is set or the cache is empty, and only if the list holds
	 * entries. It does not call createAll, so before the list exists it returns the empty cache.
	 */
	public static ArrayList<RewardDefinition> getAllSorted () {
		if((hasChanged || sorted.size() == 0) && all.size() > 0) {
			ArrayList<RewardDefinition> list = getAll();
			hasChanged = false;
			sorted.clear();
			Collections.sort(list, comparator);
			for(RewardDefinition reward:list) {
				sorted.add(reward);
			}
		}
		return sorted;
	}

	/**
	 * Filters the cached sorted order; the visibility test can be overridden and by default equals
	 * isAvailable.
	 */
	public static ArrayList<RewardDefinition> getAllSortedAndVisible () {
		ArrayList<RewardDefinition> sorted = getAllSorted();
		ArrayList<RewardDefinition> list = new ArrayList<RewardDefinition>();
		for (RewardDefinition reward:sorted) {
			if(reward.isVisibleInRewardsListWindow()) {
				list.add(reward);
			}
		}
		return list;
	}

	/**
	 * Same filter as above, but over the unsorted getAll order.
	 */
	public static ArrayList<RewardDefinition> getAllVisible () {
		ArrayList<RewardDefinition> all = getAll();
		ArrayList<RewardDefinition> list = new ArrayList<RewardDefinition>();
		for (RewardDefinition reward:all) {
			if(reward.isVisibleInRewardsListWindow()) {
				list.add(reward);
			}
		}
		return list;
	}

	/**
	 * Linear search that returns the first match ignoring case, or null. A null key matches
	 * nothing.
	 */
	public static RewardDefinition get (String key) {
		createAll();
		RewardDefinition def;
		for(int i = 0; i < all.size(); i++) {
			def = all.get(i);
			if(def.getKey().equalsIgnoreCase(key)) {
				return def;
			}
		}
		return null;
	}

	/**
	 * Unknown keys are ignored quietly.
	 */
	public static void plusOne (String key) {
		RewardDefinition def = get(key);
		if(def != null) {
			def.plusOne();
		}
	}

	private RewardDefinition(String key, int stringResourceId,
			boolean usePlurals, String dbProperty, long[][] definition) {
		this.key = key;
		this.stringResourceId = stringResourceId;
		this.usePlurals = usePlurals;
		this.dbProperty = dbProperty;

		// Moves the rows up by one: three given rows make a table of four, and the max level is 3.
		this.definition = new long[definition.length+1][];
		this.definition[0] = new long[]{0,0,0};
		for (int i = 0; i < definition.length; i++) {
			this.definition[i+1] = definition[i];
		}
		if(dbProperty != null) {
			// Loads the saved count without queuing rewards or writing it back. Thresholds already
			// met can still advance the level and report gold.
			setCurrentValue(F.toInt(GameActivity.dcm.getGameStateProperty(dbProperty, null), Integer.valueOf(0)).intValue(), false, false);
		}
		// The shown flag is stored per level as key_level_N_isShown, so it is read after the level
		// is known.
		this.isShown = (F.toInt(GameActivity.dcm.getGameStateProperty(key+"_level_"+getCurrentLevel()+"_isShown", null), Integer.valueOf(0)).intValue() == 1);
	}

	public RewardDefinition (String key, int stringResourceId,
			boolean usePlurals, String dbProperty, int resourceId, long[][] definition) {
		this(key, stringResourceId, usePlurals, dbProperty, definition);
		imageResourceId = resourceId;
	}

	public RewardDefinition(String key, int stringResourceId,
			boolean usePlurals, String dbProperty, String fileName, long[][] definition) {
		this(key, stringResourceId, usePlurals, dbProperty, definition);
		this.fileName = fileName;
	}

	/**
	 * Sets the count and level back to zero in memory and in storage, clears the shown flags for
	 * levels 0 and 1, and clears Quests.
	 */
	public void reset() {
		hasChanged = true;
		level = 0;
		this.progress = 0;
		this.value = 0;
		this.isShown = false;
		GameActivity.dcm.setGameStateProperty(dbProperty, 0);
		GameActivity.dcm.setGameStateProperty(dbProperty+"_level_0_isShown", 0);
		GameActivity.dcm.setGameStateProperty(dbProperty+"_level_1_isShown", 0);
		GameActivity.dcm.setGameStateProperty(dbProperty+".level", 0);
		Quests.clear();
	}

	public boolean isShown () {
		return this.isShown;
	}

	/**
	 * Only sets the flag; passing false does nothing. The flag is written for the current level.
	 */
	public void setShown (boolean isShown) {
		if(isShown) {
			this.isShown = true;
			GameActivity.dcm.setGameStateProperty(key+"_level_"+getCurrentLevel()+"_isShown", 1);
			Quests.clear();
		}
	}

	public void setRewardToFinishFirst(ArrayList<RewardDefinition> finishThisFirst) {
		this.finishThisFirst = finishThisFirst;
	}

	public void setRewardToFinishFirst(RewardDefinition finishThisFirst) {
		this.finishThisFirst = new ArrayList<RewardDefinition>();
		this.finishThisFirst.add(finishThisFirst);
	}

	public boolean isVisibleInRewardsListWindow () {
		return isAvailable();
	}

	public int getPriority () {
		return 0;
	}

	/**
	 * && binds tighter than ||, so a prerequisite is skipped if it is null or if it is both
	 * unavailable and finished; any other prerequisite makes this return false.
	 */
	public boolean dependenciesFinished() {
		if(finishThisFirst != null) {
			for(RewardDefinition rd: finishThisFirst) {
				if(rd == null || !rd.isAvailable() && rd.isFinished())continue;
				return false;
			}
		}
		return true;
	}

	public boolean useBackgroundInBitmap () {
		return true;
	}

	/**
	 * The current value is capped at the next threshold, so this is true exactly when the raw
	 * count has reached it: next 15 with count 15 or more.
	 */
	public boolean isFinished () {
		return getCurrentValue() >= getNextValue();
	}

	/**
	 * Unavailable once the count reaches the top threshold, while prerequisites are pending, or
	 * when the next threshold is met.
	 */
	public boolean isAvailable () {
		return getCurrentValue() < definition[definition.length-1][0] && dependenciesFinished() && !isFinished();
	}

	/**
	 * Reads the saved count again and goes through setCurrentValue, so thresholds met since then
	 * queue rewards.
	 */
	public void checkValue () {
		if(dbProperty != null) {
			setCurrentValue(F.toInt(GameActivity.dcm.getGameStateProperty(dbProperty, null), Integer.valueOf(0)).intValue());
		}
	}

	public  String getKey () {
		return key;
	}

	public String getName () {
		return getName((int)getNextValue());
	}

	public String getButtonText () {
		return null;
	}

	public View.OnClickListener getButtonListener () {
		return null;
	}

	/**
	 * For MINUTES_PLAYED the value is first divided as an integer by 60: 90 becomes 1.
	 */
	protected String getName (int v) {
		if (key.equals(RewardDefinition.MINUTES_PLAYED))
			v = Math.round(v/60);

		// With plurals, v is both the quantity and the format argument; otherwise the formatted
		// number is the only argument.
		return usePlurals
				? Game.instance.getResources()
				.getQuantityString(stringResourceId, v, v)
				: GameActivity.instance.getResources().getString(stringResourceId, F.numberFormat(v, false));

	}

	/**
	 * A raw value of 40 with a next threshold of 15 reads as 15.
	 */
	public long getCurrentValue() {
		return Math.min(value, getNextValue());
	}

	public long getNextValue() {
		return getValue(getNextLevel());
	}

	public long getPreviousValue() {
		return getValue(getPreviousLevel());
	}

	/**
	 * Level 0 is the placeholder row, so its threshold is 0.
	 */
	public long getValue(int level){
		return definition[level][0];
	}

	public int getCurrentLevel() {
		return level;
	}

	public int getPreviousLevel() {
		return Math.max(0, level-1);
	}

	/**
	 * Clamped, so at max level the next level equals the current one and the next value is the top
	 * threshold.
	 */
	public int getNextLevel() {
		return Math.min(getMaxLevel(), getCurrentLevel()+1);
	}

	@Override
	public long getNextLevelCash() {
		return getCashReward(getNextLevel());
	}

	@Override
	public long getNextLevelGold() {
		return getGoldReward(getNextLevel());
	}
	/**
	 * Diamonds are not in the table and are always 0.
	 */
	@Override
	public long getNextLevelDiamonds() {
		return 0;
	}
	@Override
	public long getNextLevelXP() {
		return getXpReward(getNextLevel());
	}

	public long getCashReward(int level) {
		return definition[level][1];
	}

	public long getGoldReward(int level) {
		return definition[level][2];
	}

	public long getXpReward(int level) {
		return definition[level][3];
	}

	public long getValueNeededForNextReward(int level) {
		return definition[level][0];
	}

	public int getMaxLevel() {
		return definition.length - 1;
	}

	/**
	 * Builds on the capped value: at max level with a top threshold of 100, every call stores 101.
	 */
	public void plusOne () {
		setCurrentValue(getCurrentValue() + 1);
	}

	/**
	 * For MINUTES_PLAYED, 150 of 300 minutes shows as "2/5"; values above 1000 go through
	 * F.numberFormat.
	 */
	@Override
	public String getProgressAsString() {
		long val1 = getCurrentValue();
		long val2 = getNextValue();

		if (key.equals(RewardDefinition.MINUTES_PLAYED)) {
			val1 = Math.round(val1/60);
			val2 = Math.round(val2/60);		}

		return String.format("%s/%s",
				(val1 > 1000 ? F.numberFormat(val1, false)
						: String.valueOf(val1)),
						(val2 > 1000 ? F.numberFormat(val2, false)
								: String.valueOf(val2)));
	}

	@Override
	public int getProgressRelative(long max) {
		long val1 = getCurrentValue();
		long val2 = getNextValue();
		return (int) ((val1 != 0 && val2 != 0) ? (val1 * max / val2) : 0);
	}


	public void setCurrentValue(long value) {
		setCurrentValue(value, true);
	}

	/**
	 * With addReward false the value is still saved and the level still advances; only the Reward
	 * entries are left out.
	 */
	public void setCurrentValue(final long value, final boolean addReward) {
		setCurrentValue(value, addReward, true);
	}

	private void setCurrentValue(final long value, final boolean addReward, final boolean updateValueInDb) {
		if(dbProperty != null) {

			// Stays true once set, so one change is enough to force a sorted rebuild.
			hasChanged = hasChanged || this.value != value;
			this.value = value;
			if (updateValueInDb)
				GameActivity.dcm.setGameStateProperty(dbProperty, value);
			// The level is read back from storage, so the saved level, not the field, decides
			// which thresholds are new.
			level = F.toInt(GameActivity.dcm.getGameStateProperty(dbProperty+".level"), 0);

			int prevLevel = level;

			int maxLevel = getMaxLevel();
			if(level < maxLevel) {
				// Checks every higher level, so a jump from 0 to 20 facilities meets 5 and 15 but
				// not 40, queues two rewards in order and ends at level 2.
				for (int rewardLevel = level + 1; rewardLevel <= maxLevel; rewardLevel++) {
					if (value >= getValueNeededForNextReward(rewardLevel)) {
						if (addReward)
							Reward.add(this, getName(), getBitmap(), rewardLevel, getCashReward(rewardLevel), getGoldReward(rewardLevel), getXpReward(rewardLevel), Tutorial.isFinished());
						// Gold is reported even when addReward is false, labelled with the key and
						// a threshold.
						if (getGoldReward(rewardLevel) > 0)
							Game.goldReceivedFromReward(key + ": " + getNextValue(), getGoldReward(rewardLevel));
						level = rewardLevel;
						// Clears the shown flag so the newly reached level is presented again.
						isShown = false;
					}
				}
			}

			// Writes the level only when it changed.
			if (prevLevel != level)
				GameActivity.dcm.setGameStateProperty(dbProperty+".level", level);

			// Progress is measured on a 0..10 scale within the current band, from the reached
			// threshold to the next. With reached 10, next 50 and current 30, this gives
			// 10*20/40 = 5.
			int max = 10;

			long val1 = getCurrentValue()-getValue(level);
			long val2 =  getNextValue()-getValue(level);
			// At max level the next and reached thresholds are equal, so val2 is 0 and progress is
			// full; a value sitting on the reached threshold gives 0.
			if (val1 == 0)
				progress = 0;
			else if (val2 == 0)
				progress = max;
			else
				progress = (int) (max*val1/val2);

		}
	}

	private long getMaxValue() {
		return definition[definition.length - 1][0];
	}

	/**
	 * Jumps to the top threshold without queuing rewards, though gold for each skipped level is
	 * still reported.
	 */
	public void skip() {
		setCurrentValue(getMaxValue(), false);
	}

	/**
	 * Read by the comparator as the second sort key.
	 */
	protected long getProgress () {
		return progress;
	}

	/**
	 * File-based images come from images/rewards/ at 124x124; other rewards decode their drawable.
	 */
	public Bitmap getBitmap () {
		Bitmap bitmap;
		if(fileName != null) {
			String location = "images/rewards/" + fileName;
			bitmap = ResourceManager.getBitmap(location, 124, 124);
		} else {
			bitmap = BitmapFactory.decodeResource(Game.instance.getResources(), imageResourceId);
		}
		return bitmap;
	}

	/**
	 * The small variant reads from the small folder at 60x60; a drawable is decoded at the same
	 * size as in getBitmap.
	 */
	public Bitmap getSmallBitmap () {
		Bitmap bitmap;
		if(fileName != null) {
			String location = "images/rewards/small/" + fileName;
			bitmap = ResourceManager.getBitmap(location, 60, 60);
		} else {
			bitmap = BitmapFactory.decodeResource(Game.instance.getResources(), imageResourceId);
		}
		return bitmap;
	}

}
