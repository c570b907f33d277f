package objects;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;
import engine.SSActivity;

import game.Game;
import game.GameState;

import gui.Tutorial;

import java.util.HashMap;

/**
 * Residential Class is for Building, which houses people (eg. homes, apartments)
 */
public class Residential extends GridObject {
	private int currentTenants = 0;
	/**
	 * Always a multiple of 10 from 0 to 100: setCurrentTenants rounds it up to the next ten, and
	 * checkTenants moves it in steps of 10 clamped to 0..100.
	 */
	private int currentEfficiency = 50; // percentage of max, cut back if under-occupied
	
	private int updateFrequencySeconds = 20; //how long between tenant checks
	private long lastUpdate = 0; // time of our last tenant check

	private int initialMaxTenants = 0; // fixed property

	/**
	 * Constructor
	 * @param id
	 * @param key 
	 * @param state
	 */
	public Residential(Integer id, String key, int state) {
		super(id, key, state);
		
		// setup tenant updating
		updateFrequencySeconds = F.getRandom(10, 30);
		// Starting the clock now means the first regular tenant check runs one interval after
		// creation, not on the first update.
		lastUpdate = System.currentTimeMillis();
		
		// If this is 0, getUpgradeCostCash skips its tenant-ratio cap.
		initialMaxTenants = F.toInt(SSActivity.game.getObjectProperty(key, "maxTenants"), 0);
		// set as full if in tutorial
		if (!Tutorial.isFinished())
			setCurrentTenants(initialMaxTenants);
	}
	
	@Override
	public long getUpgradeCostCash() {
		// With gold cost 2, level 0 and 3 upgrade tenants: 1 * 4 * 9 / 3 = 12. The int cast drops
		// any fraction.
		long cash = 0;
		
		// if gold cost is known, use x^2 scale
		if (getConstructionGold() > 0)
			cash = (int)( (getCurrentUpgradeLevel() + 1) * Math.pow(getConstructionGold(), 2) * 
				Math.pow(getUpgradeTenants(), 2) / 3 );
		// otherwise standard cash cost
		else {
			cash = super.getUpgradeCostCash();
			long costCash = getConstructionCash();
			// With no cash cost, gold stands in at 1000 per unit, and at least 1000.
			if (costCash == 0)
				costCash = Math.max(1, getConstructionGold()) * 1000;
			
			// modify upgrade cost cash by relative upgrade tenants to max tenants
			if (initialMaxTenants != 0 && costCash != 0) {
				// Integer math, e.g. level 0, 4 upgrade tenants, cost 5000, max 20: 1 * 4 * 5000 /
				// 20 = 1000. The smaller of this and the inherited cost is used.
				long newCash = (getCurrentUpgradeLevel() + 1) * getUpgradeTenants() * costCash / initialMaxTenants;
				cash = Math.min(cash, newCash);
			}
		}
		
		return cash;
	}
	
	/**
	 * Get initial max number of tenants, from the object properties
	 * @return max tenants that can be housed without upgrades
	 */
	public int getMaxTenants() {
		return initialMaxTenants;
	}
	
	/**
	 * Set current number of tenants. Checks how many could move into building.
	 * @param amount
	 */
	public void setCurrentTenants(int amount) {
		// While options are disabled, the requested amount is ignored and the building empties.
		int tenants = disableOptions() ? 0 : amount;
		
		int available = getRoomForPeople();
		// Integer percent of the current room, including upgrades. Zero room gives 0 instead of
		// dividing by zero.
		currentEfficiency = (int)((getRoomForPeople() == 0) ? 0 : tenants * 100 / getRoomForPeople());
		
		// Rounds up to the next ten, so 13 of 20 (65%) becomes 70% and yields 14 tenants, more
		// than requested.
		if (currentEfficiency > 90)
			currentEfficiency = 100;
		else if (currentEfficiency > 80)
			currentEfficiency = 90;
		else if (currentEfficiency > 70)
			currentEfficiency = 80;
		else if (currentEfficiency > 60)
			currentEfficiency = 70;
		else if (currentEfficiency > 50)
			currentEfficiency = 60;
		else if (currentEfficiency > 40)
			currentEfficiency = 50;
		else if (currentEfficiency > 30)
			currentEfficiency = 40;
		else if (currentEfficiency > 20)
			currentEfficiency = 30;
		else if (currentEfficiency > 10)
			currentEfficiency = 20;
		else if (currentEfficiency > 0)
			currentEfficiency = 10;
		else
			currentEfficiency = 0;
		
		currentTenants = (currentEfficiency == 0) ? 0 : (int)(available * currentEfficiency / 100);
	}
	
	/**
	 * Get current tenant count, affected by resources
	 * @return
	 */
	public Integer getCurrentTenants() {
		return currentTenants;
	}
	
	/**
	 * Get number of people building currently has room for, used by gui summary
	 * @return
	 */
	public int getRoomForPeople() {
		return getMaxTenants() + (getCurrentUpgradeLevel() * getUpgradeTenants());
	}
	
	/**
	 * Get number of tenants added per upgrade level, used by gui summary
	 * @return
	 */
	public int getUpgradeTenants() {
		// A fifth of the maximum, rounded up, so max 23 gives 5, and anything up to 10 gives the
		// floor of 2.
		return Math.max(2, (int)Math.ceil(getMaxTenants() / 5.0));
	}
	
	/**
	 * Check how many residents still in building, and save if the count changed
	 */
	public void checkTenants() {		
		// Objects in state 1 are never checked, so their count and efficiency stay as they were.
		if (getState() != 1) {
			
			int current = currentTenants;
			
			// Only the first matching branch applies, so each check moves efficiency by at most
			// 10. The road check wins over all economic checks.
			if (disableOptions()) {
				// building options are disabled
				currentEfficiency = 0;
			} else if (getState() == 2) {
				// building is under construction
				currentEfficiency = 0;
			} else if (getState() == 5) {
				// building is being demolished
				currentEfficiency = 0;
			} else if (checkForRoad() && !hasRoad()) {
				// building can't be accessed
				currentEfficiency = Math.max(0, currentEfficiency - 10);
			} else if (GameState.getJobs() < (GameState.getPopulation() * 0.85) ) {
				// unemployment is too high
				currentEfficiency = Math.max(0, currentEfficiency - 10);
			} else if (GameState.getEnvironmentalScore() > GameState.getPopulation()) {
				// high positive environmental impact
				currentEfficiency = Math.min(100, currentEfficiency + 10);
			} else if (GameState.getEnvironmentalScore() < (GameState.getPopulation() * 0.75) ) {
				// negative environmental impact
				currentEfficiency = Math.max(0, currentEfficiency - 10);
			} else if (GameState.getJobs() < (GameState.getPopulation() * 0.75) ) {
				// high unemployment
				currentEfficiency = Math.max(0, currentEfficiency - 10);
			} 
			// E.g. room 12 at 30%: 12 * 30 / 100 = 3.6, rounded up to 4.
			currentTenants = (int)((currentEfficiency == 0) ? 0 : Math.ceil(getRoomForPeople() * currentEfficiency / 100.0));
			
			// Writes only when the count changed, so steady buildings cause no database traffic.
			if (current != currentTenants)
				saveToDb();
		}
	}
	
	@Override
	public boolean build() {
		boolean r = super.build();
		if (r) {
			// calculate currentTenants based on current efficiency and max tenants
			currentTenants = (int)Math.ceil(getMaxTenants() * currentEfficiency / 100);
		}
		return r;
	}
	
	@Override
	public String getSummary() {
		String summary = "";
		if (getState() == 2) {
			summary = GameActivity.instance.getResources().getString(R.string.construction_time_left, F.timeFormat(getConstructionTimeLeftSeconds()));
		} else if (getState() == 4) {
			summary = GameActivity.instance.getResources().getString(R.string.upgrading_to_level, getCurrentUpgradeLevel()+1) +
				"\n\n" + GameActivity.instance.getResources().getString(R.string.upgrade_time_left, F.timeFormat(getUpgradeTimeLeftSeconds()));
		} else if (getState() == 5) {
			summary = GameActivity.instance.getResources().getString(R.string.destroy_time_left, F.timeFormat(getDemolishTimeLeftSeconds()));
		} else if (checkForRoad() && !hasRoad()) {
			summary = GameActivity.instance.getResources().getString(R.string.building_needs_road);
		} else {
			// tenants
			String tenants = GameActivity.instance.getResources().getString(R.string.residential_people, getCurrentTenants(), getRoomForPeople());
			// current upgrade level
			String currentUpgradeLevel = GameActivity.instance.getResources().getString(R.string.building_current_upgrade_level, getCurrentUpgradeLevel(), getUpgradeMaxLevel());
			// upgrade option
			String cash = GameActivity.instance.getResources().getString(R.string.cash);						
			// At max level the upgrade text is empty and the summary ends with a newline.
			String upgradeCost = (getCurrentUpgradeLevel() < getUpgradeMaxLevel()) ?
									GameActivity.instance.getResources().getString(R.string.building_upgrade_option, getCurrentUpgradeLevel()+1, F.numberFormat(getUpgradeCostCash(), false)) + " " + cash + "\n" +
									GameActivity.instance.getResources().getString(R.string.building_upgrade_option_residential, getUpgradeTenants())
								: "";
			summary = tenants + "\n" + currentUpgradeLevel + "\n" + upgradeCost;
		}
		return summary;
	}

	@Override
	public void removeFromDb() {
		GameActivity.dcm.removeObject(this);
	}
	
	@Override
	public void update(boolean force) {
		// No updates while the upgrades view is shown, even when forced. Force only bypasses the
		// loading check.
		if ((Game.isLoadingCompleted() || force) && SSActivity.instance.getViewType() != SSActivity.ViewType.UPGRADES) {
			
			long updateTime = System.currentTimeMillis();
			
			// during tutorial check on every update, otherwise at the update frequency
			if (!Tutorial.isFinished() || ((updateTime - lastUpdate) >= (updateFrequencySeconds * 1000))) {
				checkTenants();
				lastUpdate = updateTime;
			}
			
			// Runs on every pass, not only on passes that checked tenants.
			super.update(force);
		}
	}
	
	@Override
	public HashMap<String, String> getObjectProperties() {
		HashMap<String, String> props = super.getObjectProperties();
		
		props.put("currentTenants", ""+getCurrentTenants());
		
		return props;
	}
}
