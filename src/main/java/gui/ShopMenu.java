/*
 * Drives the in-game shop window, a singleton that shows either a main page of category icons or
 * an item grid for one category, chosen by the static activeType. Callers pick a page with setType
 * or showType. open builds the instance if needed, lays out the page through update, shows it and
 * logs a pageview. Icon listeners change activeType and call update directly while the window
 * stays up. hide resets the page to MAIN, detaches the grid, drops the grid caches and clears the
 * instance, so each open starts from a fresh layout.
 */
package gui;

import android.view.View;
import android.widget.ImageView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.VideoAdReward;

import engine.GameActivity;

import game.Game;

import gui.component.Button;
import gui.component.TextStrokeView;
import gui.component.TwoWayGridView;

import managers.AdManager;
import managers.ApiManager;
import managers.WindowManager;

public class ShopMenu extends Window {

    /**
     * Null whenever the window is hidden; protected, so other classes in the package can reach it.
     */
    protected static ShopMenu instance;

    /**
     * Page laid out by update. It is static so it can be chosen before the window exists, and hide
     * resets it to MAIN.
     */
    private static Type activeType = Type.MAIN;

    private View shopIcon;
    private View residentialIcon;
    private View commercialIcon;
    private View communityIcon;
    private View decorationsIcon;
    private View expansionsIcon;
    private View offerwallIcon;
    private View videoIcon;
    private View optionsRow1;
    private View optionsRow2;
    private View close;
    private View back;
    private Button backButton;
    private ImageView offerwallImage;
    private ImageView saleImage;
    private TwoWayGridView grid;
    private TextStrokeView title;

    private ShopMenu() {
        super(R.layout.shopmenu, false);
    }

    public static void open() {
        // An already visible window is left as it is and its page is not laid out again.
        if (isOpen()) return;

        checkInstance();
        // update runs before show, so isOpen() is still false inside it, and the currency-page
        // record is made by trackPageview below instead.
        instance.update();
        instance.show();

        ShopMenu.showGuide();
        ShopMenu.trackPageview();
    }

    public static void close() {
        if (instance != null) instance.hide();
    }

    @Override
    public void hide() {
        // Resetting here means the next open without a setType lands on the main page.
        ShopMenu.activeType = Type.MAIN;
        // The adapter is detached before the grid caches below are dropped.
        if (this.grid != null) this.grid.setAdapter(null);

        super.hide();

        GridViewExpansions.dropCache();
        GridViewObjects.dropCache();
        GridViewTreasures.dropCache();
        // Clearing the singleton makes the next open inflate a new layout and makes isOpen report
        // false.
        instance = null;
    }

    public static void checkInstance() {
        if (instance == null) {
            instance = new ShopMenu();
            instance.inflate();
        }
    }

    public static boolean isOpen() {
        return instance != null && WindowManager.isVisible(ShopMenu.class.getName());
    }

    @Override
    public void getElements() {
        View view = getView();
        this.shopIcon = view.findViewById(R.id.option1);
        this.residentialIcon = view.findViewById(R.id.option2);
        this.commercialIcon = view.findViewById(R.id.option3);
        this.communityIcon = view.findViewById(R.id.option4);
        this.decorationsIcon = view.findViewById(R.id.option5);
        this.expansionsIcon = view.findViewById(R.id.option6);
        this.offerwallIcon = view.findViewById(R.id.offerwall);
        this.videoIcon = view.findViewById(R.id.video);
        this.optionsRow1 = view.findViewById(R.id.options_row1);
        this.optionsRow2 = view.findViewById(R.id.options_row2);
        this.close = view.findViewById(R.id.close_shopmenu);
        this.back = view.findViewById(R.id.button);
        this.offerwallImage = (ImageView)view.findViewById(R.id.offerwall_image);
        this.saleImage = (ImageView)view.findViewById(R.id.option1_sale);
        this.backButton = (Button)view.findViewById(R.id.button_back);
        this.grid = (TwoWayGridView)view.findViewById(R.id.grid);
        this.title = (TextStrokeView)view.findViewById(R.id.title);
    }

    @Override
    public void addListeners() {
        this.close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus()) {
                    // Closing from this button restores the HUD's action icons and hides its
                    // confirm icons before the window goes.
                    GameActivity.hud.showActionIcons();
                    GameActivity.hud.hideConfirmIcons();
                    hide();
                }
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns to the main page and is ignored when that page is already shown.
                if (hasFocus() && activeType != Type.MAIN) {
                    ShopMenu.setType(Type.MAIN);
                    update();

                    showGuide();
                }
            }
        });

        this.offerwallIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only on the main page, where update can make the icon visible, and only
                // while the offerwall is enabled. Every window is closed before the offerwall
                // shows.
                if (hasFocus() && activeType == Type.MAIN && AdManager.isOfferwallEnabled()) {
                    GameActivity.trackClickEvent("Free icon shop menu");
                    WindowManager.closeAll();
                    AdManager.showOfferwall();
                }
            }
        });

        this.videoIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Availability is checked again at tap time, since the video or its reward may
                // have gone after update made the icon visible.
                if (hasFocus() && activeType == Type.MAIN && AdManager.isVideoAvailable() && VideoAdReward.get() != null) {
                    GameActivity.trackClickEvent("Video icon shop menu");

                    RewardProgress.open(VideoAdReward.get());
                }
            }
        });

        this.shopIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each category icon follows the same steps: ignore a tap on the page already
                // shown, switch activeType (which also logs a pageview while open), then rebuild
                // the layout with update.
                if (hasFocus() && activeType != Type.SHOP) {
                    ShopMenu.setType(Type.SHOP);
                    update();

                    showGuide();
                    GameActivity.trackClickEvent("Treasures icon in shop menu");

                }
            }
        });

        this.residentialIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus() && activeType != Type.RESIDENTIAL) {
                    ShopMenu.setType(Type.RESIDENTIAL);
                    update();

                    showGuide();
                }
            }
        });

        this.commercialIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus() && activeType != Type.COMMERCIAL) {
                    ShopMenu.setType(Type.COMMERCIAL);
                    update();

                    showGuide();
                }
            }
        });

        this.communityIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus() && activeType != Type.COMMUNITY) {
                    ShopMenu.setType(Type.COMMUNITY);
                    update();

                    showGuide();
                }
            }
        });

        this.decorationsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus() && activeType != Type.DECORATIONS) {
                    ShopMenu.setType(Type.DECORATIONS);
                    update();

                    showGuide();
                }
            }
        });

        this.expansionsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasFocus() && activeType != Type.EXPANSIONS) {
                    ShopMenu.setType(Type.EXPANSIONS);
                    update();

                    showGuide();
                }
            }
        });
    }

    public static Type getActiveType() {
        return activeType;
    }

    /**
     * Changes only the type; a caller whose window is already up must call update for the layout
     * to follow.
     */
    public static void setType(Type activeType) {
        setType(activeType, false);
    }

    /**
     * With openWindow, the window is opened on the new page. Otherwise, if it is already visible,
     * only a pageview is logged and the layout stays unchanged until update runs.
     */
    public static void setType(Type activeType, boolean openWindow) {

        ShopMenu.activeType = activeType;

        if (openWindow) open();
        else if (isOpen()) trackPageview();
    }

    /**
     * Lays out the window for activeType: MAIN shows both option rows and hides the grid and back
     * button, and any other type hides the rows and attaches the matching grid. The object grid
     * cache is dropped first so that a category switch builds fresh content.
     */
    private void update() {
        GridViewObjects.dropCache();

        if (activeType == Type.MAIN) {

            this.optionsRow1.setVisibility(View.VISIBLE);
            this.optionsRow2.setVisibility(View.VISIBLE);
            this.back.setVisibility(View.GONE);
            this.grid.setVisibility(View.GONE);
            this.title.setText("");
            
            // The sale badge on the currency icon shows for cash, gold, private or offerwall
            // sales; an expansion sale does not set it.
            if (ApiManager.isCashSale() || ApiManager.isGoldSale() || ApiManager.isPrivateSale() || ApiManager.isOfferwallSale()) {
            	this.saleImage.setVisibility(View.VISIBLE);
            } else {
            	this.saleImage.setVisibility(View.GONE);
            }
            
            if (AdManager.isOfferwallEnabled()) {
                this.offerwallIcon.setVisibility(View.VISIBLE);
                // The icon's picture comes from AdManager, so it follows whichever offerwall image
                // that manager reports.
                this.offerwallImage.setImageResource(AdManager.getOfferwallImageResourceId());
            } else {
                this.offerwallIcon.setVisibility(View.GONE);
            }
            if (AdManager.isVideoAvailable() && VideoAdReward.get() != null) {
                this.videoIcon.setVisibility(View.VISIBLE);
            } else {
                this.videoIcon.setVisibility(View.GONE);
            }
            
        } else {

            this.optionsRow1.setVisibility(View.GONE);
            this.optionsRow2.setVisibility(View.GONE);
            this.back.setVisibility(View.VISIBLE);
            this.grid.setVisibility(View.VISIBLE);
        	// The offerwall and video icons are hidden on category pages, matching their
        	// listeners, which act only on MAIN.
        	this.offerwallIcon.setVisibility(View.GONE);
        	this.videoIcon.setVisibility(View.GONE);

            if (activeType == Type.SHOP) {
                this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_currencies));
                GridViewTreasures.attach(Game.instance, this.grid);
                // Inside open() this is false, so the record is left to trackPageview. On an
                // in-window switch, both this call and setType's pageview write the same session
                // number.
                if (isOpen()) {
                	ShopMenu.treasuresAreVisible();
                }
            }

            else if (activeType == Type.EXPANSIONS) {
                this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_expansions));
                GridViewExpansions.attach(Game.instance, this.grid);
            }

            else  {
                // The four object categories share GridViewObjects, which receives activeType to
                // pick its items; only the title differs.
                if (activeType == Type.RESIDENTIAL) this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_residential));
                else if (activeType == Type.COMMERCIAL) this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_commercial));
                else if (activeType == Type.COMMUNITY) this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_community));
                else if (activeType == Type.DECORATIONS) this.title.setText(GameActivity.instance.getResources().getString(R.string.shop_decorations));
                GridViewObjects.attach(Game.instance, this.grid, activeType);
            }
        }
    }

    public static void showType(ShopMenu.Type type) {
        // Opens the window on the given page. If the window is already visible, open returns at
        // once and only activeType changes.
        setType(type, true);
    }

    private static void showGuide() {
    }

    private static void treasuresAreVisible() {
        // Stores the current session count under lastSessionTreasuresAreShown, with 0 as the
        // fallback passed to F.toInt when the count is missing.
        int sessions = F.toInt(GameActivity.dcm.getGameStateProperty("sessions", ""), 0);
        GameActivity.dcm.setGameStateProperty("lastSessionTreasuresAreShown", sessions);
    }

    private static void trackPageview() {
        // Only the currency page is tracked, and each tracked view also updates the session
        // record.
        if (ShopMenu.activeType == Type.SHOP) {
            GameActivity.trackPageview("Currency menu");
            ShopMenu.treasuresAreVisible();
        }
    }

    /**
     * MAIN is the icon page and SHOP is the currency page; each of the rest maps to one item grid.
     */
    public static enum Type { MAIN, SHOP, RESIDENTIAL, COMMERCIAL, COMMUNITY, DECORATIONS, EXPANSIONS }
}
