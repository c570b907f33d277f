/*
 * A grid building that earns cash, gold and XP on a timer, scaled by how many of its jobs are
 * filled. `update` drives everything. It arms or clears the profit timer by state and runs
 * `checkEmployees` at a per-instance interval, which moves staffing up or down in 10% steps. When
 * the timer runs out it stores the profit once and picks the icon that shows it. A click on a
 * profit icon goes to `collectProfit`, which clears the stored profit, restarts the timer and
 * queues the credit to `GameState` through `Tasks`. Upgrade levels add jobs and per-level profit,
 * so most of the profit formulas depend on `getJobs`.
 */
package objects;

import com.sparklingsociety.cigbasis.R;

import common.Alert;
import common.F;

import drawables.Image;
import drawables.ProfitLabel;

import engine.GameActivity;
import engine.SSActivity;

import game.Game;
import game.GameState;
import game.Sfx;
import game.Tasks;

import gui.Tutorial;

import java.util.ArrayList;
import java.util.HashMap;

import managers.AdManager;
import managers.RewardManager;

/**
 * State 2 is construction, 4 is upgrading and 5 is demolition, as `getSummary` shows. Profit is
 * only stored and paid in state 3.
 */
public class Commercial extends GridObject {

    /**
     * Null until the first `update` or warp in state 3, and reset to null while the building is in
     * state 2 or 4.
     */
    protected Alert profitTimer;
    /**
     * Percentage of jobs filled, kept to a multiple of 10 between 0 and 100 by
     * `setCurrentEmployees` and `checkEmployees`.
     */
    protected long currentEfficiency = 0;
    protected long currentEmployees = 0;
    /**
     * Efficiency copied at the moment profit is stored. The red or green cash icon is chosen from
     * this value, not the live one.
     */
    private long profitEfficiency = 0;
    /**
     * Profit waiting to be collected. The three fields are nonzero only between timer expiry and
     * collection, and `update` treats an all-zero sum as "not yet stored".
     */
    protected long profitCash = 0;
    protected long profitGold = 0;
    protected long profitXP = 0;
    /**
     * The constructor replaces this default with a random value from `F.getRandom(10, 20)`, so
     * each instance checks employees on its own interval.
     */
    private int updateFrequencySeconds = 30;
    private long lastUpdate = 0;
    private int initialProfitCash = 0;
    private int initialProfitGold = 0;
    private int initialProfitXP = 0;
    private int initialProfitTime = 0;
    private int initialMaxEmployees = 0;
    /**
     * Cleared after the first save made once a profit timer exists.
     */
    private boolean initialSavePending = true;
    /**
     * False from the moment profit is collected until the queued credit task has run, so a second
     * click can't pay twice.
     */
    private boolean enableCollecting = true;

    public Commercial(Integer id, String objectTypeKey, int state) {
        super(id, objectTypeKey, state);

        // Starting `lastUpdate` at construction time delays the first regular employee check by
        // one interval.
        updateFrequencySeconds = F.getRandom(10, 20);
        this.lastUpdate = System.currentTimeMillis();

        // Profit cash, gold, xp, time
        initialProfitCash = F.toInt(SSActivity.game.getObjectProperty(key, "profitCash"), 0);
        initialProfitGold = F.toInt(SSActivity.game.getObjectProperty(key, "profitGold"), 0);
        initialProfitXP = F.toInt(SSActivity.game.getObjectProperty(key, "profitXP"), 0);
        // A `profitTime` of 0 is kept as 0, and any other value is used as read.
        initialProfitTime = F.toInt(SSActivity.game.getObjectProperty(key, "profitTime"), 0) == 0 ? 0 : (int)Math.ceil(F.toInt(SSActivity.game.getObjectProperty(key, "profitTime"), 1));
        initialMaxEmployees = F.toInt(SSActivity.game.getObjectProperty(key, "maxEmployees"), 0);

        // During the tutorial, staffing is filled at once from tenants. For example, 4 tenants and
        // 10 max employees at level 0 pass 4, giving efficiency 40 and 4 employees.
        if (!Tutorial.isFinished()) {
            setCurrentEmployees(Math.min(GameState.getTenants(), initialMaxEmployees));
        }
    }

    /**
     * The superclass warp uses part of the time and returns how much it used. The rest advances
     * only the profit timer, and the unused remainder is returned to the caller.
     */
    public long warpSeconds(long seconds) {

        long usedSeconds = super.warpSeconds(seconds);

        long remaining = seconds - usedSeconds;

        // Forced so it runs even before loading completes. It arms the timer in state 3 and
        // adjusts employees before the timer is sped up.
        update(true);

        // Warp the profit timer with the remaining time
        if (getState() == 3) {
            if (profitTimer == null) {
                profitTimer = Alert.setRelativeExpirationSeconds(initialProfitTime);
            }

            profitTimer.speedUpSeconds(remaining);
            saveToDb();
        }

        return remaining;
    }

    private boolean showGoldIconForWatchingVideos() { return false; }

    /**
     * Takes the cheaper of the base cost and a cost derived from upgrade profit. With 100 upgrade
     * cash, max level 5 and level 1, the term is (2*20/5)*100 = 800, so the alternative is
     * 1000+800 = 1800.
     */
    @Override
    public long getUpgradeCostCash() {
        long realUpgradeCost = super.getUpgradeCostCash();
        int alternativeUpgradeCost = getUpgradeProfitCash()*10;
        if (getUpgradeMaxLevel() > 0) {
            alternativeUpgradeCost += ((getCurrentUpgradeLevel()+1)*20/getUpgradeMaxLevel())*getUpgradeProfitCash();
        }
        return Math.min(realUpgradeCost, alternativeUpgradeCost);
    }

    public Alert getProfitTimer()
    {
        return this.profitTimer;
    }

    public void setProfitTimer(Alert profitTimer) {
        this.profitTimer = profitTimer;
    }

    /**
     * Assumes full staffing. For example, 600 base cash, level 0 and a 1800-second profit time
     * give 600*3600/1800 = 1200 per hour.
     */
    public long getCashProfitPerHour () {
        return initialProfitCash <= 0 ? 0: (initialProfitCash + getCurrentUpgradeLevel()*getUpgradeProfitCash())*60*60/initialProfitTime;
    }

    public int getProfitCash () { return initialProfitCash; }

    public int getProfitGold () { return initialProfitGold; }

    public int getProfitXP () { return initialProfitXP; }

    public int getProfitTime () {
        return initialProfitTime;
    }

    public int getMaxEmployees () {
        return initialMaxEmployees;
    }

    public long getCurrentEmployees () { return currentEmployees; }

    /**
     * Null without a timer or while in state 4 or 2. `getObjectProperties` then stores the text
     * "null".
     */
    public Long getProfitExpirationTimeStamp()
    {
        return profitTimer != null && getState() != 4 && getState() != 2 ? profitTimer.getExpirationTimeStamp() : null;
    }

    @Override
    public long getUpgradeXP()
    {
        // The halving is integer division before `ceil`, so 7 XP gives 3.
        return (int) Math.ceil(initialProfitXP/2);
    }

    /**
     * One extra job per level for every 6 base jobs, at least 1. For example, 20 max employees
     * give 3 and 5 give 1.
     */
    public int getUpgradeJobs() { return Math.max(1, (int)Math.ceil(initialMaxEmployees/6));}

    public int getUpgradeProfitGold() { return getProfitGoldPerEmployee()*getUpgradeJobs(); }

    public int getUpgradeProfitCash() { return getProfitCashPerEmployee()*getUpgradeJobs(); }

    /**
     * Whenever there is base cash, the per-employee value is at least 10, even with 0 max
     * employees. For example, 100 cash over 20 employees gives 5, which is raised to 10.
     */
    public int getProfitCashPerEmployee() {
        int perEmployee = 0;
        if (initialProfitCash > 0) {
            if (initialMaxEmployees == 0 || initialProfitCash == 0) {
                perEmployee = 0;
            } else {
                perEmployee = initialProfitCash / initialMaxEmployees;
            }
            perEmployee = Math.max(10, perEmployee);
        }
        return perEmployee;
    }

    /**
     * Same rule as cash, with a floor of 1 gold per employee whenever base gold is positive.
     */
    public int getProfitGoldPerEmployee() {
        int perEmployee = 0;
        if (initialProfitGold > 0) {
            if (initialMaxEmployees == 0 || initialProfitGold == 0) {
                perEmployee = 0;
            } else {
                perEmployee = initialProfitGold / initialMaxEmployees;
            }
            perEmployee = Math.max(1, perEmployee);
        }
        return perEmployee;
    }

    /**
     * Total jobs grow linearly with upgrade level. For example, 20 base jobs at level 2 with 3
     * upgrade jobs give 26.
     */
    public int getJobs() {
        return initialMaxEmployees+getCurrentUpgradeLevel()*getUpgradeJobs();
    }

    /**
     * Full-staff profit at this level, scaled by the filled share of jobs. For example, 1000 base
     * cash, level 1, 150 upgrade cash, 23 jobs and 10 employees give 1150*10/23 = 500.
     */
    public long getCurrentProfitCash() {
        return initialProfitCash > 0 && currentEmployees > 0 ? (initialProfitCash + getCurrentUpgradeLevel()*getUpgradeProfitCash())*currentEmployees/getJobs() : 0;
    }

    public long getCurrentProfitGold() {
        return initialProfitGold > 0 && currentEmployees > 0 ? (initialProfitGold + getCurrentUpgradeLevel()*getUpgradeProfitGold())*currentEmployees/getJobs() : 0;
    }

    public long getCurrentProfitXP() {

        long currentProfitXP = 0;

        try
        {
            // XP rises 10% per level and is scaled by the filled share, but never drops below 2,
            // even with no employees. Zero jobs throws division by zero, which is logged, and the
            // method returns 0.
            currentProfitXP = Math.max(2, (initialProfitXP * (100+getCurrentUpgradeLevel()*10)/100 * currentEmployees/getJobs()));
        }
        catch (Exception ex)
        {
            F.debug(getKey());
            ex.printStackTrace();
        }

        return currentProfitXP;
    }

    public int getProfitPercentage()
    {
        // The division is integer before `ceil`, so the percentage rounds down. For example, 10 of
        // 23 jobs gives 43.
        return getJobs() == 0 ? 0 : (int) Math.ceil((currentEmployees * 100) / getJobs());
    }

    /**
     * When options are disabled, any requested amount becomes 0.
     */
    public void setCurrentEmployees (long amount) {

        if (disableOptions()) {
            amount = 0;
        }

        if (getJobs() == 0) {
            currentEmployees = 0;
            currentEfficiency = 0;
        } else {

            // The filled share is rounded up to the next multiple of 10, then employees are
            // recomputed from it. For example, 23 of 40 jobs gives 57, then 60, then 24 employees.
            // Amounts above the job count cap at 100.
            currentEfficiency = 100*amount/getJobs();

            if (currentEfficiency > 90) {
                currentEfficiency = 100;
            } else if (currentEfficiency > 80) {
                currentEfficiency = 90;
            } else if (currentEfficiency > 70) {
                currentEfficiency = 80;
            } else if (currentEfficiency > 60) {
                currentEfficiency = 70;
            } else if (currentEfficiency > 50) {
                currentEfficiency = 60;
            } else if (currentEfficiency > 40) {
                currentEfficiency = 50;
            } else if (currentEfficiency > 30) {
                currentEfficiency = 40;
            } else if (currentEfficiency > 20) {
                currentEfficiency = 30;
            } else if (currentEfficiency > 10) {
                currentEfficiency = 20;
            } else if (currentEfficiency > 0) {
                currentEfficiency = 10;
            } else {
                currentEfficiency = 0;
            }

            currentEmployees = currentEfficiency == 0 ? 0 : getJobs()*currentEfficiency/100;
        }
    }

    /**
     * Moves efficiency by at most 10 points per call. The checks are ordered so that disabled
     * options, state 2 and state 5 force 0 first, a missing road comes next, and the tenant
     * balance only applies when none of these hold.
     */
    public void checkEmployees() {

        // Don't update employees if user is collecting
        // an income from this specific commercial,
        // this action might change the employee amount

        if (!isProfitIconVisible() && getState() != 1) {

            long prevEmployees = currentEmployees;

            // Zero employees while options are disabled, under construction or being demolished
            if (disableOptions()) {
                currentEfficiency = 0;
            } else if (getState() == 2) {
                currentEfficiency = 0;
            } else if (getState() == 5) {
                currentEfficiency = 0;
            }

            // Adjust to road needs
            else if (checkForRoad() && !hasRoad()) {
                // A missing road drains 10 points per check down to 0, even when tenants are
                // available.
                currentEfficiency = Math.max(0, currentEfficiency - 10);
            }

            // Adjust to available tenants
            else if (GameState.getTenants() > GameState.getEmployees()) {
                currentEfficiency = Math.min(100, currentEfficiency+10);
            } else if (GameState.getTenants() < GameState.getEmployees()) {
                currentEfficiency = Math.max(0, currentEfficiency-10);
            }

            // The division is integer before `ceil`, so this rounds down. For example, 23 jobs at
            // 70 give 16.
            currentEmployees = currentEfficiency == 0 ? 0 : (int)Math.ceil(getJobs()*currentEfficiency/100);

            // Saves only when the count actually changed.
            if (prevEmployees != currentEmployees) {
                saveToDb();
            }
        }
    }

    public void setProfitTimeStamp (Long yyyymmddhhmmss) {
        // A null value keeps whatever timer is already set.
        if (yyyymmddhhmmss != null) {
            profitTimer = new Alert(yyyymmddhhmmss);
        }
    }

    public boolean build() {
        boolean built = false;
        if (super.build()) {
            // Set the employees from the current efficiency
            currentEmployees = (int) Math.ceil(getJobs()*currentEfficiency/100);
            checkEmployees();
            built = true;
        }
        return built;
    }

    /**
     * Detects a pending profit by the icon's image path, using the three paths `update` sets for
     * profit. Any exception while reading the icon counts as not visible.
     */
    protected boolean isProfitIconVisible()
    {
        boolean profitIconVisible = false;
        try
        {
            if (icon != null && icon.isVisible() && icon.getImagePath() != null)
            {
                if (icon.getImagePath().equalsIgnoreCase("images/icon_cash_red.png") ||
                        icon.getImagePath().equalsIgnoreCase("images/icon_cash_green.png") ||
                        icon.getImagePath().equalsIgnoreCase("images/icon_gold.png"))
                {
                    profitIconVisible = true;
                }
            }
        }
        catch (Exception e)
        {}

        return profitIconVisible;
    }

    public boolean click() {

        // Falls back to the normal `GridObject` click when no profit icon shows or nothing could
        // be collected.
        if (!isProfitIconVisible() || !collectProfit()) return super.click();
        return true;
    }


    public boolean collectProfit()
    {
        boolean profitCollected = false;

        // Needs the anti-spam flag, some stored profit and state 3.
        if (enableCollecting && profitCash + profitGold + profitXP > 0 && getState() == 3)
        {
            enableCollecting = false;

            ArrayList<ProfitLabel> pairs = new ArrayList<ProfitLabel>();

            if (profitCash > 0) {
                pairs.add(new ProfitLabel(Image.fromCache("images/icon_cash.png"), profitCash));
            }

            if (profitGold > 0) {
                pairs.add(new ProfitLabel(Image.fromCache("images/icon_gold.png"), profitGold));
            }

            if (profitXP > 0) {
                pairs.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), profitXP));
            }

            // Copies kept for the deferred task, because the fields are zeroed just below.
            final long _profitCash = profitCash;
            final long _profitGold = profitGold;
            final long _profitXP = profitXP;

            // Only the cash amount is reported here. Gold and XP are credited in the task alone.
            RewardManager.profitCollected(profitCash);

            profitCash = 0;
            profitGold = 0;
            profitXP = 0;

            // The timer restarts at collection time, so the next profit period counts from the
            // click. The icon is cleared at once.
            profitTimer = Alert.setRelativeExpirationSeconds(initialProfitTime);
            icon.setImagePath("images/icon_transparent.png");

            if (pairs.size() > 0)
            {
                createLabels(pairs);
                animateProfitLabels();
            }

            Sfx.cashRegister();

            // The credit runs later through `Tasks`. The save happens inside it, after the amounts
            // are added and collecting is re-enabled, so the stored zeros and the new timer are
            // written together with the credit.
            Tasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    GameState.addCash(_profitCash);
                    GameState.addGold(_profitGold);
                    GameState.addXP(_profitXP);

                    // Prevent spamming
                    enableCollecting = true;

                    saveToDb();
                }
            });

            profitCollected = true;
        }
        else if (showGoldIconForWatchingVideos())
        {
            AdManager.showVideo(null);
            profitCollected = true;
        }

        return profitCollected;
    }

    public String timeUntilProfit () {
        // Shows the full profit time when no timer is armed yet.
        return F.timeFormat(profitTimer == null ? initialProfitTime : profitTimer.getTimeLeftSeconds());
    }

    /**
     * State 2, 4 or 5 shows its remaining time. Otherwise it shows either the road warning or a
     * block of employees, current profit, time left, level and, below max level, the upgrade
     * offer.
     */
    public String getSummary () {
        String summary;
        if (getState() == 2) {
            summary = GameActivity.instance.getResources().getString(R.string.construction_time_left, F.timeFormat(getConstructionTimeLeftSeconds()));
        } else if (getState() == 4) {
            summary = GameActivity.instance.getResources().getString(R.string.upgrading_to_level, getCurrentUpgradeLevel()+1)+"\n\n"+
                    GameActivity.instance.getResources().getString(R.string.upgrade_time_left, F.timeFormat(getUpgradeTimeLeftSeconds()));
        } else if (getState() == 5) {
            summary = GameActivity.instance.getResources().getString(R.string.destroy_time_left, F.timeFormat(getDemolishTimeLeftSeconds()));
        } else {
            if (checkForRoad() && !hasRoad()) {
                summary = GameActivity.instance.getResources().getString(R.string.building_needs_road);
            } else {
                String gold = GameActivity.instance.getResources().getString(R.string.gold);
                String cash = GameActivity.instance.getResources().getString(R.string.cash);
                String and = GameActivity.instance.getResources().getString(R.string.and);

                String employees = GameActivity.instance.getResources().getString(R.string.current_employees, currentEmployees, getJobs());
                String profit = "";
                // Only positive amounts are listed. If both are 0, the profit text is empty.
                if (getCurrentProfitCash() > 0 && getCurrentProfitGold() > 0) {
                    profit = profit+F.numberFormat(getCurrentProfitCash(), false)+" "+cash+" "+"+ "+F.numberFormat(getCurrentProfitGold(), false)+" "+ gold;
                } else if (getCurrentProfitCash() > 0) {
                    profit = profit+F.numberFormat(getCurrentProfitCash(), false)+" "+cash;
                } else if (getCurrentProfitGold() > 0) {
                    profit = profit+F.numberFormat(getCurrentProfitGold(), false)+" "+ gold;
                }

                profit = GameActivity.instance.getResources().getString(R.string.current_profit, profit, getProfitPercentage()+"%");
                String timeLeft = GameActivity.instance.getResources().getString(R.string.time_until_profit, timeUntilProfit());
                String improvements = GameActivity.instance.getResources().getString(R.string.building_current_upgrade_level, getCurrentUpgradeLevel(), getUpgradeMaxLevel());

                String improveProfit;

                // If only one kind of upgrade profit is positive, gold is shown when it has a
                // per-employee value, otherwise cash.
                if (getUpgradeProfitCash() > 0 && getUpgradeProfitGold() > 0) {
                    improveProfit = F.numberFormat(getUpgradeProfitCash(), false)+" "+cash+" "+and+" "+F.numberFormat(getUpgradeProfitGold(),false)+ " "+gold;
                } else {
                    if (getProfitGoldPerEmployee() > 0) {
                        improveProfit = F.numberFormat(getUpgradeProfitGold(),false)+ " "+gold;
                    } else {
                        improveProfit = F.numberFormat(getUpgradeProfitCash(),false)+ " "+cash;
                    }
                }

                // The upgrade offer is omitted at max level, so the summary then ends with an
                // empty line.
                String upgradeOption = getCurrentUpgradeLevel() < getUpgradeMaxLevel() ?
                        GameActivity.instance.getResources().getString(R.string.building_upgrade_option, getCurrentUpgradeLevel()+1, F.numberFormat(getUpgradeCostCash(), false)+" "+cash)+ "\n" +
                                GameActivity.instance.getResources().getString(R.string.building_upgrade_option_commercial, getUpgradeJobs(), improveProfit) : "";

                summary = employees+ "\n" + profit+ "\n" + timeLeft+ "\n" + improvements+ "\n" + upgradeOption;
            }
        }
        return summary;
    }

    @Override
    public void removeFromDb() {
        // Removal goes through `GameActivity.dcm` instead of the superclass.
        GameActivity.dcm.removeObject(this);
    }

    public boolean isProfitCollectable()
    {
        // True once an armed timer reaches zero or less. False with no timer.
        return profitTimer != null && profitTimer.getTimeLeftSeconds() <= 0;
    }

    public void update (boolean force) {
        // Nothing runs while the upgrades view is open, or before game loading completes unless
        // forced.
        if ((Game.isLoadingCompleted() || force) && SSActivity.instance.getViewType() != SSActivity.ViewType.UPGRADES)
        {
            // Arms the timer on entering state 3. States 4 and 2 drop it, so profit never accrues
            // while upgrading or under construction.
            if (getState() == 3 && profitTimer == null)
            {
                profitTimer = Alert.setRelativeExpirationSeconds(initialProfitTime);
            }
            else if (getState() == 4 || getState() == 2)
            {
                profitTimer = null;
            }

            long now = System.currentTimeMillis();
            // During the tutorial, employees are checked on every call. Afterwards they are
            // checked only once the random interval has passed.
            if (!Tutorial.isFinished() || now - lastUpdate >= updateFrequencySeconds * 1000)
            {
                checkEmployees();
                lastUpdate = now;

                if (initialSavePending && profitTimer != null)
                {
                    saveToDb();
                    initialSavePending = false;
                }
            }

            // The superclass update runs after employees are adjusted and before the icon is
            // chosen.
            super.update(force);

            // Icons are managed only in state 3, when there is an icon, demolition isn't marked
            // and the road need is met. Otherwise the current icon is left as it is.
            if (getState() == 3 && icon != null && !isMarkedForDemolishing() && !(checkForRoad() && !hasRoad()))
            {
                if (isProfitCollectable())
                {
                    // Profit is stored once per timer run. Because XP is at least 2 whenever jobs
                    // exist, the stored sum is normally positive, which blocks a second store
                    // until collection.
                    if (profitCash + profitGold + profitXP == 0 && profitTimer != null)
                    {
                        profitEfficiency = currentEfficiency;
                        profitCash = getCurrentProfitCash();
                        profitGold = getCurrentProfitGold();
                        profitXP = getCurrentProfitXP();
                    }

                    if (profitTimer == null)
                    {
                        profitTimer = Alert.setRelativeExpirationSeconds(initialProfitTime);
                    }

                    if (profitCash + profitGold + profitXP > 0)
                    {
                        // Display a warning, if there are currently no employees
                        if (currentEmployees == 0)
                        {
                            icon.setImagePath("images/icon_no_employees.png");
                        }
                        // If there are employees and some gold profit, highlight it
                        else if (profitGold > 0)
                        {
                            icon.setImagePath("images/icon_gold.png");
                        }

                        // If there are employees but less than maximum employees, we are making less cash
                        else if (profitEfficiency <= 99)
                        {
                            icon.setImagePath("images/icon_cash_red.png");
                        }
                        // If there are employees and we are making max possible cash, highlight it
                        else if (profitEfficiency >= 100)
                        {
                            icon.setImagePath("images/icon_cash_green.png");
                        }
                    } else {
                        // With nothing pending, a leftover profit icon is cleared.
                        if ((profitTimer == null || profitTimer.getTimeLeftSeconds() >= 0) && isProfitIconVisible())
                        {
                            icon.setImagePath("images/icon_transparent.png");
                        }
                    }
                }
                else if (showGoldIconForWatchingVideos() && AdManager.isVideoAvailable())
                {
                    icon.setImagePath("images/icon_gold.png");
                } else {
                    // While the timer is still running, the icon is kept transparent.
                    icon.setImagePath("images/icon_transparent.png");
                }
            }
        }
    }

    /**
     * Adds the profit expiry stamp and employee count to the superclass properties, both as text.
     */
    public HashMap<String, String> getObjectProperties() {

        HashMap<String, String> props = super.getObjectProperties();

        // Add specific properties
        props.put("profitTimeStamp", ""+getProfitExpirationTimeStamp());
        props.put("currentEmployees", ""+getCurrentEmployees());

        return props;
    }
}
