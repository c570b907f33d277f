/*
 * Decides whether to start a timed private sale and which sale notice to show, at most once per
 * call to recheck. It then either opens the shop on its currency page or fills and opens this
 * sliding notification window. check() compares progress values that activatePrivateSale saved in
 * game-state properties, re-applies any unexpired private sale through ApiManager, and picks the
 * first sale type whose rank is above the static lastId. The window is a lazily created singleton:
 * checkInstance inflates it, open shows it, and hide clears it so the next use builds a fresh one.
 */
package gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.Alert;
import common.F;

import engine.GameActivity;
import engine.SSActivity;

import game.Game;
import game.GameState;

import gui.component.Button;

import managers.AdManager;
import managers.ApiManager;
import managers.WindowManager;

public class SaleNotification extends Window {

    /**
     * Single live window; it is null whenever the window is hidden, because hide clears it.
     */
    private static SaleNotification instance;
    /**
     * Gate for check(). It is cleared once check passes its early exits and set again only by
     * recheck, so the full evaluation runs once per recheck.
     */
    private static boolean check = true;
    /**
     * Rank of the last notice shown, from 2 to 6. A branch in check fires only while lastId is
     * below its own rank, so once a rank is reached, that notice and every one earlier in the
     * chain stay suppressed for the life of the process.
     */
    private static int lastId = 0;
    private TextView header;
    private TextView text;
    private ImageView image;
    private Button button;
    private ImageView close;

    private SaleNotification() {
        // Private, so instances come only from checkInstance; the window slides in from the left
        // and out to the right.
        super(R.layout.sale_notification, AnimationStart.FROM_LEFT, AnimationEnd.TO_RIGHT, true);
    }

    public static void open() {
        // Premium players on the Amazon platform never see this window, and an already visible
        // window is not shown twice.
        if ((SSActivity.isPremium() && SSActivity.getPlatform() == SSActivity.Platform.AMAZON) || isOpen()) return;

        checkInstance();
        instance.show();
    }

    public static void close() {
        if (instance != null) instance.hide();
    }

    @Override
    public void hide() {
        super.hide();
        // Clearing the singleton after hiding makes the next checkInstance inflate a new layout
        // and makes isOpen report false.
        instance = null;
    }

    public static void checkInstance() {
        if (instance == null) {
            instance = new SaleNotification();
            instance.inflate();
        }
    }

    public static boolean isOpen() {
        // Needs both a live instance and the window manager's visibility flag for this class name.
        return instance != null && WindowManager.isVisible(SaleNotification.class.getName());
    }

    @Override
    public void getElements() {
        View view = getView();
        this.button = (Button) view.findViewById(R.id.button);
        this.image = (ImageView) view.findViewById(R.id.image);
        this.close = (ImageView) view.findViewById(R.id.close);
        this.header = (TextView) view.findViewById(R.id.header);
        this.text = (TextView) view.findViewById(R.id.text);
    }

    @Override
    public void addListeners() {
        this.close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only while hasFocus() reports true.
                if (hasFocus()) hide();
            }
        });
    }

    public static void recheck() {
        check = true;
    }

    /**
     * Records the level, total minutes played and current stamp as the baseline the next check
     * compares against, and increments privateSalesAmount, with a missing value counted as 0. It
     * also stores an absolute expiry stamp computed from the relative duration: for 6 hours that
     * is 6 * 60 * 60 = 21600 seconds, and for 72 hours it is 259200.
     */
    public static void activatePrivateSale(int durationHours) {

        int xpLevel = GameState.getLevel();
        long minutesPlayed = Game.getTotalMinutesPlayedStatic();
        long now = F.getYYYYMMDDHHSS();

        GameActivity.dcm.setGameStateProperty("lastPrivateSale_Level", "" + xpLevel);
        GameActivity.dcm.setGameStateProperty("lastPrivateSale_MinutesPlayed", "" + minutesPlayed);
        GameActivity.dcm.setGameStateProperty("lastPrivateSale_Stamp", "" + now);

        int privateSales = F.toInt(GameActivity.dcm.getGameStateProperty("privateSalesAmount", null), 0);
        GameActivity.dcm.setGameStateProperty("privateSalesAmount", "" + (privateSales + 1));

        Alert alert = Alert.setRelativeExpirationSeconds(durationHours * 60 * 60);
        GameActivity.dcm.setGameStateProperty("privateSaleExpireStamp", "" + alert.getExpirationTimeStamp());

    }

    public static boolean check() {

        // The same premium Amazon exclusion as open(), checked first so nothing else is evaluated
        // for those players.
        if (SSActivity.isPremium() && SSActivity.getPlatform() == SSActivity.Platform.AMAZON) return false;
        if (check == false) return false;
        // Returning here leaves check set, so the evaluation is retried on a later call once no
        // window is visible.
        if (WindowManager.isAnyWindowVisible()) return false;

        // Cleared before any work, so a single recheck yields at most one evaluation whichever
        // branch follows.
        check = false;

        int xpLevel = GameState.getLevel();
        long minutesPlayed = Game.getTotalMinutesPlayedStatic();

        // Baselines stored by activatePrivateSale; a missing property reads as 0.
        int lastLevel = F.toInt(GameActivity.dcm.getGameStateProperty("lastPrivateSale_Level", null), 0);
        int lastPlayTime = F.toInt(GameActivity.dcm.getGameStateProperty("lastPrivateSale_MinutesPlayed", null), 0);
        int longPrivateSaleAmount = F.toInt(GameActivity.dcm.getGameStateProperty("longPrivateSale_Amount", null), 0);

        long lastPrivateSaleStamp = F.toLong(GameActivity.dcm.getGameStateProperty("lastPrivateSale_Stamp", null), 0);
        long now = F.getYYYYMMDDHHSS();

        // The long sale goes only to a player who has never had a private sale, has finished the
        // tutorial, has reached level 5 and has not had a long sale yet. It bypasses the
        // saleAvailable test below.
        final boolean activateLongPrivateSale = lastPrivateSaleStamp == 0 && Tutorial.isFinished() && GameState.getLevel() >= 5 && longPrivateSaleAmount == 0;
        if (!ApiManager.saleAvailable() || activateLongPrivateSale) {

            // First private sale, or a new one at most every three days after enough progress
            if (activateLongPrivateSale || (lastPrivateSaleStamp == 0 && xpLevel >= 6 && minutesPlayed >= 60) ||
                    (F.getSecondsDiff(lastPrivateSaleStamp, now) > 60 * 60 * 24 * 3 && xpLevel >= 6 && xpLevel - lastLevel >= 2 && minutesPlayed - lastPlayTime >= 60)) {

                // Long sales last 72 hours, others 6. Example: the last sale was at level 6 after
                // 100 minutes, and four days later the player is at level 8 with 170 minutes. Four
                // days exceed 259200 seconds, 8 - 6 = 2 levels and 170 - 100 = 70 minutes, so a
                // 6-hour sale starts.
                activatePrivateSale(activateLongPrivateSale ? 72 : 6);

                if (activateLongPrivateSale) {
                    // Counting the long sale, together with the stamp just stored, makes
                    // activateLongPrivateSale false on every later check.
                    GameActivity.dcm.setGameStateProperty("longPrivateSale_Amount", longPrivateSaleAmount + 1);
                }
            }

        }

        // Handle expirations
        long timestamp = F.toLong(GameActivity.dcm.getGameStateProperty("privateSaleExpireStamp", null), 0);
        // Runs on every evaluation, not only after a new sale, so a sale started in an earlier
        // session is re-applied with its remaining seconds. A missing or expired stamp does
        // nothing.
        if (timestamp > 0) {
            Alert alert = new Alert(timestamp);
            if (alert.getTimeLeftSeconds() > 0) {
                ApiManager.activatePrivateSale(alert.getTimeLeftSeconds());
            }
        }

        // One-time private sale reward
        if (activateLongPrivateSale && lastId < 1) {
            // Only the first matching branch runs per call. Setting 2 here also suppresses the
            // notice of the private sale branch below, for the same sale.
            lastId = 2;
            ShopMenu.showType(ShopMenu.Type.SHOP);
            return true;
        }

        // Subsequent private sales
        else if (ApiManager.isPrivateSale() && lastId < 2) {
            // Private, cash and gold sales all lead to the shop's currency page; only the recorded
            // rank differs.
            lastId = 2;
            ShopMenu.showType(ShopMenu.Type.SHOP);
            return true;
        }

        else if (ApiManager.isCashSale() && lastId < 3) {
            lastId = 3;
            ShopMenu.showType(ShopMenu.Type.SHOP);
            return true;
        }

        else if (ApiManager.isGoldSale() && lastId < 4) {
            lastId = 4;
            ShopMenu.showType(ShopMenu.Type.SHOP);
            return true;
        }

        else if (ApiManager.isOfferwallSale() && lastId < 5) {
            lastId = 5;

            // checkInstance makes sure an inflated instance exists before its views are filled,
            // and open() then reuses it rather than building another.
            checkInstance();
            instance.header.setText("*** " + GameActivity.instance.getResources().getString(R.string.sale_gold) + " ***");
            instance.text.setText(GameActivity.instance.getResources().getString(R.string.sale_offerwall_description));
            instance.image.setImageResource(R.drawable.sale_gold);
            instance.button.setText(GameActivity.instance.getResources().getString(R.string.show_me));
            instance.button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The instance may already be gone if the window was closed another way, hence
                    // the null test.
                    if (instance != null) instance.hide();

                    AdManager.showOfferwall();

                    GameActivity.trackClickEvent("Sale notification (offerwall sale)");
                    Game.buttonClicked("Currency menu", "Sale notification (offerwall sale)");
                }
            });

            // check reports true even if open() returned early because the window was already
            // visible.
            open();
            return true;
        }

        else if (ApiManager.isExpansionSale() && lastId < 6) {
            lastId = 6;

            checkInstance();
            instance.header.setText("*** " + GameActivity.instance.getResources().getString(R.string.sale_expansions) + " ***");
            instance.text.setText(GameActivity.instance.getResources().getString(R.string.sale_expansions_description));
            instance.image.setImageResource(R.drawable.shop_expansions);
            instance.button.setText(GameActivity.instance.getResources().getString(R.string.show_me));
            instance.button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (instance != null) instance.hide();

                    ShopMenu.showType(ShopMenu.Type.EXPANSIONS);

                    GameActivity.trackClickEvent("Sale notification (expansion sale)");
                }
            });

            open();
            return true;
        }

        // No sale applies, or every applicable notice has already been shown at its rank.
        return false;
    }
}
