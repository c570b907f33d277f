/*
 * A grid object that takes a one-off stake of cash or gold and, after a wait, pays out a random
 * amount of cash, gold or XP. throwInCash and throwInGold check that the chosen option is unused
 * in the current cycle, deduct the stake, let the nested Conversion pick the payout, store it
 * under per-instance game-state keys and start a three- or six-hour profit timer. update switches
 * the icon to a gift once that timer has run out, and click calls collectProfit, which credits the
 * payout and clears it. Conversion keeps shared running net totals and shuffled token decks in
 * game state, so payout odds and caps span every well.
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

import gui.Building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WishingWell extends GridObject
{
    public enum Currency
    {
        CASH, GOLD, XP;
    }

    public enum InputType
    {
        LOW, HIGH;
    }

    private static final boolean TESTMODE = false;
    public static final String KEY = "wishing_well";
    /**
     * Game-state keys shared by all wells: a use counter, net results per currency, the four
     * per-option used flags of the current cycle, and three token decks for Conversion.
     */
    public static final String DB_AMOUNT_USED = "wishingwellAmountUsed";
    public static final String DB_CASH_PROFIT = "wishingwellCashProfit";
    public static final String DB_GOLD_PROFIT = "wishingwellGoldProfit";
    public static final String DB_XP_PROFIT   = "wishingwellXpProfit";
    public static final String DB_LOW_CASH_INPUT_USED  = "wishingwellLowCashInputUsed";
    public static final String DB_HIGH_CASH_INPUT_USED = "wishingwellHighCashInputUsed";
    public static final String DB_LOW_GOLD_INPUT_USED  = "wishingwellLowGoldInputUsed";
    public static final String DB_HIGH_GOLD_INPUT_USED = "wishingwellHighGoldInputUsed";
    public static final String DB_CHANCE_CASH_GOLD_XP  = "wishingwellChanceCashGoldXp";
    public static final String DB_CHANCE_CASH_XP       = "wishingwellChanceCashXp";
    public static final String DB_CHANCE_GOLD_XP       = "wishingwellChanceGoldXp";
    
    /**
     * Per-instance keys of the form WISHING_WELL_<id>_cashOutput, built by checkOutput; they stay
     * empty while the id is 0.
     */
    private String dbPropertyCashOutput = "";
    private String dbPropertyGoldOutput = "";
    private String dbPropertyXPOutput   = "";
    
    /**
     * Pending payout not yet collected; normally only one of the three is positive, the one
     * Conversion chose.
     */
    private long outputCash = 0;
    private long outputGold = 0;
    private long outputXP   = 0;
    
    /**
     * True while nothing is pending, so isAvailable lets the input dialog open instead of the
     * building dialog.
     */
    private boolean available = true;
    protected Alert profitTimer;
    private static boolean tested = false;

    /**
     * checkOutput runs here so a well restored from a save already knows its pending payout.
     */
    public WishingWell(Integer id, int state)
    {
        super(id, KEY, state);
        checkOutput();
    }

    public long warpSeconds(long seconds)
    {
        // Whatever part of seconds is left after subtracting the superclass result is applied to
        // the profit timer; update(true) runs first so the state check sees the refreshed state.
        long remaining = seconds - super.warpSeconds(seconds);

        update(true);

        if(getState() == 3) {
            if(profitTimer != null)
                profitTimer.speedUpSeconds(remaining);
            
            saveToDb(); 
        }

        return remaining;
    }

    /**
     * Cash stake grows linearly from 10000 at level 0 to 100000 at level 200. Example, level 25:
     * 10000 + 90000 * 25 / 200 = 21250, rounded down to 21000.
     */
    public static int getMinimumCashInput(int level)
    {
        int low  = 10000;
        int high = 100000;

        int result = low + (high - low) * level / 200;

        // round down to a multiple of 1000
        result = result - (result % 1000);

        return result;
    }

    /**
     * HIGH cash stake, ten times the LOW one: 210000 at level 25.
     */
    public static int getMaximumCashInput(int level)
    {
        return 10 * getMinimumCashInput(level);
    }

    public static int getMinimumGoldInput(int level)
    {
        return 2;
    }

    public static int getMaximumGoldInput(int level)
    {
        return 5;
    }

    /**
     * LOW stakes wait 180 minutes and HIGH stakes 360 minutes at every level.
     */
    public static int getMinimumProfitTimeMinutes(int level)
    {
        return 3 * 60;
    }

    public static int getMaximumProfitTimeMinutes(int level)
    {
        return 6 * 60;
    }

    /**
     * Counts every throw across all wells; incremented in optionUsed.
     */
    public static int getAmountUsed()
    {
        return F.toInt(GameActivity.dcm.getGameStateProperty(DB_AMOUNT_USED), 0);
    }

    /**
     * Net cash result of all wells: stakes subtracted in Conversion.setInput, payouts added after
     * the draw.
     */
    public static int getTotalCashProfit()
    {
        return F.toInt(GameActivity.dcm.getGameStateProperty(DB_CASH_PROFIT), 0);
    }

    public static int getTotalGoldProfit()
    {
        return F.toInt(GameActivity.dcm.getGameStateProperty(DB_GOLD_PROFIT), 0);
    }

    public static int getTotalXpProfit()
    {
        return F.toInt(GameActivity.dcm.getGameStateProperty(DB_XP_PROFIT), 0);
    }
    
    /**
     * Rebuilds this well's keys from its id and reloads any pending payout, so throwInCash and
     * throwInGold work from persisted values.
     */
    private void checkOutput()
    {
        if(getId() == 0)
            return;
        
        dbPropertyCashOutput = KEY.toUpperCase() + "_" + getId() + "_cashOutput";
        dbPropertyGoldOutput = KEY.toUpperCase() + "_" + getId() + "_goldOutput";
        dbPropertyXPOutput   = KEY.toUpperCase() + "_" + getId() + "_xpOutput";
        
        outputCash = F.toLong(GameActivity.dcm.getGameStateProperty(dbPropertyCashOutput), 0);
        outputGold = F.toLong(GameActivity.dcm.getGameStateProperty(dbPropertyGoldOutput), 0);
        outputXP   = F.toLong(GameActivity.dcm.getGameStateProperty(dbPropertyXPOutput),   0);
        
        // A well counts as available only when no currency has a positive pending amount.
        available = (outputCash <= 0 && outputGold <= 0 && outputXP <= 0);
    }
    
    /**
     * A timer is adopted only while a payout is pending; with nothing pending it is dropped and
     * the well stays available.
     */
    public void setProfitTimer(Alert timer)
    {
        if(outputCash > 0 || outputGold > 0 || outputXP > 0)
        {
            this.profitTimer = timer;        
            this.available = false;
        }
    }
    
    /**
     * Returns null without a timer or in state 2 or 4, which getSummary shows as construction and
     * upgrading.
     */
    public Long getProfitExpirationTimeStamp()
    {
        return profitTimer != null && getState() != 4 && getState() != 2 ? profitTimer.getExpirationTimeStamp() : null;
    }

    public boolean allowUpgrades()
    {
        return false;
    }
    
    public boolean isAvailable()
    {
        // Both conditions are needed: a well in another state, or with a pending payout, cannot
        // take a new stake.
        return getState() == 3 && available;
    }

    /**
     * Does nothing and returns false unless something is pending and the state is 3; the timer is
     * not checked here, so callers gate on the gift icon.
     */
    public boolean collectProfit()
    {
        if(outputCash + outputGold + outputXP <= 0 || getState() != 3)
            return false;

        // Labels are built from the pending amounts before those are zeroed further down.
        ArrayList<ProfitLabel> pairs = new ArrayList<ProfitLabel>();

        if(outputCash > 0)
            pairs.add(new ProfitLabel(Image.fromCache("images/icon_cash_green.png"), outputCash));
        
        if(outputGold > 0)
            pairs.add(new ProfitLabel(Image.fromCache("images/icon_gold.png"), outputGold));
        
        if(outputXP > 0)
            pairs.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), outputXP));
        
        createLabels(pairs);
        animateProfitLabels();

        if(icon != null)
            icon.setImagePath("images/icon_transparent.png");

        Sfx.cashRegister();

        // All three are credited; the two currencies not chosen add zero.
        GameState.addCash(outputCash);
        GameState.addGold(outputGold);
        GameState.addXP(outputXP);
        
        outputCash = 0;
        outputGold = 0;
        outputXP   = 0;

        // Persisted amounts are zeroed too, otherwise the next checkOutput would restore the
        // collected payout.
        GameActivity.dcm.setGameStateProperty(dbPropertyGoldOutput, 0);
        GameActivity.dcm.setGameStateProperty(dbPropertyCashOutput, 0);
        GameActivity.dcm.setGameStateProperty(dbPropertyXPOutput,   0);
        
        // The timer is cleared before saveToDb, and available is set last.
        profitTimer = null;
        saveToDb();
        
        available = true;

        return true;
    }

    /**
     * A visible gift icon means collection comes first. Otherwise, destroy mode toggles the
     * demolition mark on a built, visible well, and default mode with no building dialog open
     * opens a dialog unless the state is 1. Returns false when none of these apply.
     */
    public boolean click()
    {
        if(isProfitIconVisible() && collectProfit())
            return true;

        if(SSActivity.instance.getMode() == SSActivity.Mode.DESTROY &&
           getState() == 3 && isVisible()) {
            setMarkForDemolishing(!isMarkedForDemolishing());
		}
        else if(getState() != 1 && SSActivity.instance.getMode() == SSActivity.Mode.DEFAULT && !Building.isOpen()) {
            // Captured because this inside the Runnable would refer to the Runnable.
            final WishingWell well = this;
			
			Game.executeOnUiThread(new Runnable() {
                public void run()
                {
                    // Availability is checked when the UI thread runs this, not at the time of the
                    // click.
                    if(isAvailable())
                        gui.WishingWell.showObject(well);
                    else
                        Building.showObject(well);
                }
            });
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Marks one of the four stake options as used and bumps the throw counter. Once all four are
     * used, the flags reset, so each option can be used once per cycle of four throws.
     */
    private static void optionUsed(Currency currency, InputType inputType)
    {
        if(currency == Currency.CASH && inputType == InputType.LOW)
            GameActivity.dcm.setGameStateProperty(DB_LOW_CASH_INPUT_USED, 1);

        if(currency == Currency.CASH && inputType == InputType.HIGH)
            GameActivity.dcm.setGameStateProperty(DB_HIGH_CASH_INPUT_USED, 1);

        if(currency == Currency.GOLD && inputType == InputType.LOW)
            GameActivity.dcm.setGameStateProperty(DB_LOW_GOLD_INPUT_USED, 1);

        if(currency == Currency.GOLD && inputType == InputType.HIGH)
            GameActivity.dcm.setGameStateProperty(DB_HIGH_GOLD_INPUT_USED, 1);

        int used = F.toInt(GameActivity.dcm.getGameStateProperty(DB_AMOUNT_USED), 0);
        GameActivity.dcm.setGameStateProperty(DB_AMOUNT_USED, used + 1);

		// reset all used inputs when all of them have been used
        if(!isOptionAvailable(Currency.CASH, InputType.LOW) &&
           !isOptionAvailable(Currency.CASH, InputType.HIGH) &&
           !isOptionAvailable(Currency.GOLD, InputType.LOW) &&
           !isOptionAvailable(Currency.GOLD, InputType.HIGH))
        {
            GameActivity.dcm.setGameStateProperty(DB_LOW_CASH_INPUT_USED,  0);
            GameActivity.dcm.setGameStateProperty(DB_HIGH_CASH_INPUT_USED, 0);
            GameActivity.dcm.setGameStateProperty(DB_LOW_GOLD_INPUT_USED,  0);
            GameActivity.dcm.setGameStateProperty(DB_HIGH_GOLD_INPUT_USED, 0);
        }
    }

    /**
     * An option is free while its flag is 0 or lower. Any currency other than cash or gold, such
     * as XP, is never an option.
     */
    public static boolean isOptionAvailable(Currency currency, InputType inputType)
    {
        int result = 0;

        if(currency == Currency.CASH && inputType == InputType.LOW)
            result = F.toInt(GameActivity.dcm.getGameStateProperty(DB_LOW_CASH_INPUT_USED), 0);
        else if(currency == Currency.CASH && inputType == InputType.HIGH)
             result = F.toInt(GameActivity.dcm.getGameStateProperty(DB_HIGH_CASH_INPUT_USED), 0);
        else if(currency == Currency.GOLD && inputType == InputType.LOW)
             result = F.toInt(GameActivity.dcm.getGameStateProperty(DB_LOW_GOLD_INPUT_USED), 0);
        else if(currency == Currency.GOLD && inputType == InputType.HIGH)
             result = F.toInt(GameActivity.dcm.getGameStateProperty(DB_HIGH_GOLD_INPUT_USED), 0);
        else
            return false;

        return result <= 0;
    }

    /**
     * Returns false without changing anything when this cash option was already used this cycle.
     */
    public boolean throwInCash(InputType type)
    {
        // Reloads the persisted payout first, so the fields match game state before this stake's
        // output is written.
        checkOutput();

        int level = GameState.getLevel();
        
        int amount = type == InputType.LOW ? getMinimumCashInput(level) : getMaximumCashInput(level);
        int profitTimeMinutes = type == InputType.LOW ? getMinimumProfitTimeMinutes(level) : getMaximumProfitTimeMinutes(level);

        if(!isOptionAvailable(Currency.CASH, type)) {
            return false;
        }

        available = false;

        GameState.substractCash(amount);
        Game.trackCashEvent("WishingWell: input", amount);

        // Conversion is built for the current level, which sets its XP range and cash caps.
        Conversion conv = new Conversion(GameState.getLevel());
        conv.setInput(Currency.CASH, amount);
        
        // Only the chosen currency's field and key are written; the other two keep the values
        // checkOutput loaded.
        if(conv.getOutputCurrency() == Currency.CASH)
        {
            outputCash = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyCashOutput, outputCash);
        }
        else if(conv.getOutputCurrency() == Currency.GOLD)
        {
            outputGold = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyGoldOutput, outputGold);
        }
        else if(conv.getOutputCurrency() == Currency.XP)
        {
            outputXP = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyXPOutput, outputXP);
        }
        
        if(icon != null)
            icon.setImagePath("images/icon_transparent.png");

        // 180 or 360 minutes become 10800 or 21600 seconds.
        profitTimer = Alert.setRelativeExpirationSeconds(profitTimeMinutes * 60);
        saveToDb();
        // Called after saving, so the option is marked as used only once the stake and timer are
        // in place.
        optionUsed(Currency.CASH, type);

        return true;
    }

    /**
     * Same flow as throwInCash with gold stakes of 2 (LOW) or 5 (HIGH).
     */
    public boolean throwInGold(InputType type)
    {
        checkOutput();
        
        int level = GameState.getLevel();

        int amount = type == InputType.LOW ? getMinimumGoldInput(level) : getMaximumGoldInput(level);
        int profitTimeMinutes = type == InputType.LOW ? getMinimumProfitTimeMinutes(level) : getMaximumProfitTimeMinutes(level);

        if(!isOptionAvailable(Currency.GOLD, type)) {
            return false;
        }
        
        available = false;

        GameState.substractGold(amount);
        Game.trackCashEvent("WishingWell: input", amount);

        Conversion conv = new Conversion(GameState.getLevel());
        conv.setInput(Currency.GOLD, amount);
        
        if(conv.getOutputCurrency() == Currency.CASH)
        {
            outputCash = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyCashOutput, outputCash);
        }
        else if(conv.getOutputCurrency() == Currency.GOLD)
        {
            outputGold = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyGoldOutput, outputGold);
        }
        else if(conv.getOutputCurrency() == Currency.XP)
        {
            outputXP = conv.getOutputAmount();
            GameActivity.dcm.setGameStateProperty(dbPropertyXPOutput, outputXP);
        }
        
        if(icon != null)
            icon.setImagePath("images/icon_transparent.png");

        profitTimer = Alert.setRelativeExpirationSeconds(profitTimeMinutes * 60);
        saveToDb();
        optionUsed(Currency.GOLD, type);

        return true;
    }
    
    /**
     * The gift image is the only marker of a collectable payout; any exception while reading the
     * icon leaves the result false.
     */
    protected boolean isProfitIconVisible()
    {
        boolean visible = false;

        try {
            if(icon != null && icon.isVisible() && icon.getImagePath() != null &&
              (icon.getImagePath().equalsIgnoreCase("images/icon_gift.png")))
                visible = true;
        } catch (Exception e) {}

        return visible;
    }

    public String timeUntilProfit()
    {
        // Empty when no timer is running.
        return profitTimer == null ? "" : F.timeFormat(profitTimer.getTimeLeftSeconds());
    }

    public String getSummary()
    {
        String summary = "";

        if(getState() == 2)
            summary = GameActivity.instance.getResources().getString(R.string.construction_time_left, F.timeFormat(getConstructionTimeLeftSeconds()));
        else if(getState() == 4)
            summary = GameActivity.instance.getResources().getString(R.string.upgrading_to_level, getCurrentUpgradeLevel()+1) + "\n\n" + GameActivity.instance.getResources().getString(R.string.upgrade_time_left, F.timeFormat(getUpgradeTimeLeftSeconds()));
        else if(getState() == 5)
            summary = GameActivity.instance.getResources().getString(R.string.destroy_time_left, F.timeFormat(getDemolishTimeLeftSeconds()));
        else if(checkForRoad() && !hasRoad())
            summary = GameActivity.instance.getResources().getString(R.string.building_needs_road);
        else
            summary = GameActivity.instance.getResources().getString(R.string.profit_within, "???", timeUntilProfit());

        return summary;
    }

    public boolean isProfitCollectable()
    {
        // Collectable once the timer has reached zero or below; a null timer is never collectable.
        return profitTimer != null && profitTimer.getTimeLeftSeconds() <= 0;
    }

    public void update(boolean force)
    {
        // Skipped until loading has completed unless forced, as warpSeconds does.
        if(Game.isLoadingCompleted() || force)
        {
            // Timers are dropped while building or upgrading, or when nothing is pending, so a
            // stale timer never produces a gift icon.
            if(getState() == 4 || getState() == 2 || outputCash + outputGold + outputXP <= 0) {
                profitTimer = null;
            }

            super.update(force);

            if(getState() == 3 && isProfitCollectable() && !isMarkedForDemolishing()) {
                // Without a required road the icon is left untouched, and the summary asks for a
                // road instead.
                if(checkForRoad() && !hasRoad()) {
                    // nothing
                }
                else if(icon != null && (outputCash + outputGold + outputXP > 0)) {
                    icon.setImagePath("images/icon_gift.png");
                }
                else if((profitTimer == null || profitTimer.getTimeLeftSeconds() >= 0) && icon != null && isProfitIconVisible())
                    icon.setImagePath("images/icon_transparent.png");
            }
            else if(icon != null && isAvailable()) {
                icon.setImagePath("images/icon_zzz.png");
            }
        }
    }

    /**
     * Runs five rounds of 100 conversions at level 25, resetting the shared totals and decks
     * before each round. Within a round the stakes cycle through 25000 cash, 100000 cash, 2 gold
     * and 5 gold, and each result is logged.
     */
    private static void test()
    {
        for(int n=0; n<5; n++) {
        GameActivity.dcm.setGameStateProperty(DB_CASH_PROFIT, 0);
        GameActivity.dcm.setGameStateProperty(DB_GOLD_PROFIT, 0);
        GameActivity.dcm.setGameStateProperty(DB_XP_PROFIT,   0);
        GameActivity.dcm.setGameStateProperty(DB_CHANCE_CASH_GOLD_XP, "");
        GameActivity.dcm.setGameStateProperty(DB_CHANCE_CASH_XP, "");
        GameActivity.dcm.setGameStateProperty(DB_CHANCE_GOLD_XP, "");

        for(int i=0; i<100; i++)
        {
            Conversion c = new Conversion(25);

            int inputCash = 0;
            int inputGold = 0;

            if(i == 0 || i % 4 == 0)
                inputCash = 25000;
            else if(i % 4 == 1)
                inputCash = 100000;
            else if(i % 4 == 2)
                inputGold = 2;
            else if(i % 4 == 3)
                inputGold = 5;

            if(inputCash > 0)
                c.setInput(Currency.CASH, inputCash);
            else
                c.setInput(Currency.GOLD, inputGold);

            long outputCash = 0;
            long outputGold = 0;
            long outputXP   = 0;

            if(c.getOutputCurrency() == Currency.CASH)
                outputCash = c.getOutputAmount();
            else if(c.getOutputCurrency() == Currency.GOLD)
                outputGold = c.getOutputAmount();
            else
                outputXP = c.getOutputAmount();

            // Semicolon-separated row: stakes, outputs, then running totals. A leading zero cash
            // stake is cut off, so gold rows start with a semicolon.
            String result = inputCash + ";" + inputGold + ";" + outputCash + ";" + outputGold + ";" + outputXP + ";" + getTotalCashProfit() + ";" + getTotalGoldProfit() + ";" + getTotalXpProfit();
            if(result.startsWith("0;"))
                result = result.substring(1);

            F.debug(result);
        }
        F.debug("");
        }
    }

    public HashMap<String, String> getObjectProperties()
    {
        HashMap<String, String> props = super.getObjectProperties();
        // String concatenation turns a null timestamp into the text "null".
        props.put("profitTimeStamp", ""+getProfitExpirationTimeStamp());
        return props;
    }

    /**
     * Picks the payout for one stake. setInput books the stake against the shared net total,
     * chooses the output currency from forced rules or a token deck, draws an amount in that
     * currency's range and books it back.
     */
    static class Conversion
    {
        private int xpLevel;
        
        /**
         * Deck tokens are single characters, which the draw in setInput relies on when it takes
         * the first character.
         */
        public static final String XP   = "0";
        public static final String CASH = "1";
        public static final String GOLD = "2";  
        
        private Currency inputCurrency;
        private Currency outputCurrency;
        private long inputAmount;
        private long outputAmount;  

        public Conversion(int xpLevel)
        {
            this.xpLevel = xpLevel;
        }

        public String getInputAsString()
        {
            // Anything other than cash or gold, including an unset currency, is labelled XP.
            return inputCurrency == Currency.CASH ? "$ " + F.numberFormat(inputAmount, false) :
                   inputCurrency == Currency.GOLD ? "G " + F.numberFormat(inputAmount, false) : "XP " + F.numberFormat(inputAmount, false);  
        }

        public String getOutputAsString()
        {
            return outputCurrency == Currency.CASH ? "$ " + F.numberFormat(outputAmount, false) :
                   outputCurrency == Currency.GOLD ? "G " + F.numberFormat(outputAmount, false) : "XP " + F.numberFormat(outputAmount, false);  
        }

        public void setInput(Currency inputCurrency, int inputAmount)
        {
            this.inputCurrency = inputCurrency;
            this.inputAmount   = inputAmount;  

            // The stake is subtracted before the caps are computed, so the remaining profit room
            // already includes it.
            if(inputCurrency == Currency.CASH)
                GameActivity.dcm.setGameStateProperty(DB_CASH_PROFIT, getTotalCashProfit() - inputAmount);
            else if(inputCurrency == Currency.GOLD)
                GameActivity.dcm.setGameStateProperty(DB_GOLD_PROFIT, getTotalGoldProfit() - inputAmount);

            // Caps and XP factors come from API properties, with these defaults when they are
            // unset.
            int MAXIMUM_ALLOWED_CASH_PROFIT = F.toInt(GameActivity.dcm.getApiProperty("wwMaxCashProfit"), 500000);
            int MAXIMUM_ALLOWED_GOLD_PROFIT = F.toInt(GameActivity.dcm.getApiProperty("wwMaxGoldProfit"), 5);
            int MAXIMUM_ALLOWED_CASH_LOSS   = F.toInt(GameActivity.dcm.getApiProperty("wwMaxCashLoss"),   -500000);
            int MAXIMUM_ALLOWED_GOLD_LOSS   = F.toInt(GameActivity.dcm.getApiProperty("wwMaxGoldLoss"),   -5);
            int MINIMUM_XP_FACTOR           = F.toInt(GameActivity.dcm.getApiProperty("wwMinXpFactor"),   50);
            int MAXIMUM_XP_FACTOR           = F.toInt(GameActivity.dcm.getApiProperty("wwMaxXpFactor"),   150);

            int maxCashInput   = getMaximumCashInput(xpLevel);
            int totalCashProfit = getTotalCashProfit();
            int totalGoldProfit = getTotalGoldProfit();

            int minCashOutput, maxCashOutput, minGoldOutput, maxGoldOutput, minXpOutput, maxXpOutput;

            if(inputCurrency == Currency.CASH) {
                // Cash stakes always pay at least 1.5 times the stake: 21000 gives a minimum of
                // 31500. The maximum is the remaining profit room or five HIGH stakes. At level 25
                // with a net total of -21000, that is min(521000, 1050000).
                minCashOutput = inputAmount * 3 / 2;
                maxCashOutput = Math.min(MAXIMUM_ALLOWED_CASH_PROFIT - totalCashProfit, maxCashInput * 5);

                minGoldOutput = 1;
                maxGoldOutput = Math.min(MAXIMUM_ALLOWED_GOLD_PROFIT - totalGoldProfit, 5);
            }
            else {
                // Gold stakes pay cash from the HIGH cash stake upward, but the floor becomes
                // 200000 whenever the maximum exceeds 200000. At level 25 this lowers 210000 to
                // 200000; at level 1 it raises 100000 to 200000.
                minCashOutput = maxCashInput;
                maxCashOutput = Math.min(MAXIMUM_ALLOWED_CASH_PROFIT - totalCashProfit, maxCashInput * 5);

                if(inputCurrency == Currency.GOLD && maxCashOutput > 200000) {
                    minCashOutput = 200000;
                }

                // A gold payout must beat the gold stake: 2 gold needs at least 3, and 5 gold
                // needs 6. The maximum is at most 5, so a HIGH gold stake never pays out in gold.
                minGoldOutput = inputCurrency == Currency.GOLD ? inputAmount + 1 : 1;
                maxGoldOutput = Math.min(MAXIMUM_ALLOWED_GOLD_PROFIT - totalGoldProfit, 5);
            }

            // XP ranges over 50 to 150 times the level: 1250 to 3750 at level 25.
            minXpOutput   = MINIMUM_XP_FACTOR * xpLevel;
            maxXpOutput   = MAXIMUM_XP_FACTOR * xpLevel;

        	String tokensCashGoldXp = GameActivity.dcm.getGameStateProperty(DB_CHANCE_CASH_GOLD_XP, "");
            String tokensCashXp     = GameActivity.dcm.getGameStateProperty(DB_CHANCE_CASH_XP,     "");
            String tokensGoldXp     = GameActivity.dcm.getGameStateProperty(DB_CHANCE_GOLD_XP,     "");

            // A currency is allowed only while its range is not empty; this choice selects the
            // deck below.
            boolean cashAllowed = maxCashOutput >= minCashOutput;
            boolean goldAllowed = maxGoldOutput >= minGoldOutput;

            String result = "";

            // Running losses below the allowed loss force the output currency and skip the decks.
            // Gold is checked before cash, and is forced only while allowed. With the defaults,
            // gold is forced once the net gold result drops below -5.
            if(totalGoldProfit < MAXIMUM_ALLOWED_GOLD_LOSS && goldAllowed)
            {
                result = GOLD;
            }
            else if(totalCashProfit < MAXIMUM_ALLOWED_CASH_LOSS)
            {
                result = CASH;
            }
            else
            {
                // An empty deck is rebuilt with 34 cash, 32 gold and 33 XP tokens, shuffled, with
                // a gold token in front, so the first draw of every new deck is gold.
                if(tokensCashGoldXp == null || tokensCashGoldXp.length() == 0)
                {
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i=0; i<34; i++) list.add(CASH);
                    for(int i=0; i<32; i++) list.add(GOLD);
                    for(int i=0; i<33; i++) list.add(XP);
                    Collections.shuffle(list);
                    // Only the deck that is drawn from is written back, so a deck rebuilt here but
                    // not used is rebuilt again on a later call.
                    tokensCashGoldXp = GOLD + F.toString(list, "");
                }

                if(tokensCashXp == null || tokensCashXp.length() == 0)
                {
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i=0; i<50; i++) list.add(CASH);
                    for(int i=0; i<50; i++) list.add(XP);
                    Collections.shuffle(list);
                    // 50 cash and 50 XP shuffled, with a cash token always drawn first.
                    tokensCashXp = CASH + F.toString(list, "");
                }

                if(tokensGoldXp == null || tokensGoldXp.length() == 0)
                {
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i=0; i<60; i++) list.add(GOLD);
                    for(int i=0; i<40; i++) list.add(XP);
                    Collections.shuffle(list);
                    // 60 gold and 40 XP shuffled, with no fixed first token.
                    tokensGoldXp = F.toString(list, "");
                }
                
                if(cashAllowed && goldAllowed)
                {
                    // Takes the first token and persists the rest. The last token leaves an empty
                    // string, which triggers a rebuild on the next call.
                    result = tokensCashGoldXp.substring(0, 1);
                    tokensCashGoldXp = tokensCashGoldXp.length() == 1 ? "" : tokensCashGoldXp.substring(1);
                    GameActivity.dcm.setGameStateProperty(DB_CHANCE_CASH_GOLD_XP, tokensCashGoldXp);
                }
                else if(cashAllowed && !goldAllowed)
                {
                    result = tokensCashXp.substring(0, 1);
                    tokensCashXp = tokensCashXp.length() == 1 ? "" : tokensCashXp.substring(1);
                    GameActivity.dcm.setGameStateProperty(DB_CHANCE_CASH_XP, tokensCashXp);
                }
                else if(!cashAllowed && goldAllowed)
                {
                    result = tokensGoldXp.substring(0, 1);
                    tokensGoldXp = tokensGoldXp.length() == 1 ? "" : tokensGoldXp.substring(1);
                    GameActivity.dcm.setGameStateProperty(DB_CHANCE_GOLD_XP, tokensGoldXp);
                }
                else
                {
                    // With neither cash nor gold allowed, XP is the only outcome.
                    result = XP;
                }
            }
            
            if(result.equals(CASH))
            {
                outputCurrency = Currency.CASH;

                outputAmount = F.getRandom(minCashOutput, maxCashOutput);
                // Redraws while the payout equals the stake, unless the range is a single value
                // equal to the stake. For cash stakes the minimum already exceeds the stake, so
                // this only matters for gold stakes.
                while(outputAmount == inputAmount && (inputAmount != minCashOutput || inputAmount != maxCashOutput))
                    outputAmount = F.getRandom(minCashOutput, maxCashOutput);

                // round down to a multiple of 1000
                outputAmount = outputAmount - (outputAmount % 1000);

                GameActivity.dcm.setGameStateProperty(DB_CASH_PROFIT, WishingWell.getTotalCashProfit() + outputAmount);
            }
            else if(result.equals(GOLD))
            {
                outputCurrency = Currency.GOLD;

                outputAmount = F.getRandom(minGoldOutput, maxGoldOutput);
                while(outputAmount == inputAmount && (inputAmount != minGoldOutput || inputAmount != maxGoldOutput))
                    outputAmount = F.getRandom(minGoldOutput, maxGoldOutput);
                
                // Gold payouts are not rounded; the amount goes straight into the shared net gold
                // total.
                GameActivity.dcm.setGameStateProperty(DB_GOLD_PROFIT, WishingWell.getTotalGoldProfit() + outputAmount);
            }
            else if(result.equals(XP))
            {
                outputCurrency = Currency.XP;
                
                outputAmount = F.getRandom(minXpOutput, maxXpOutput);

                // round down to a multiple of 10
                outputAmount = outputAmount - (outputAmount % 10);

                GameActivity.dcm.setGameStateProperty(DB_XP_PROFIT, WishingWell.getTotalXpProfit() + outputAmount); 
            }
        }

        /**
         * Null until setInput has run.
         */
        public Currency getOutputCurrency()
        {
            return outputCurrency;
        }

        public long getOutputAmount()
        {
            return outputAmount;
        }
    }
}
