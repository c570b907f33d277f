/*
 * Builds the game's on-screen overlay of counters and action buttons, and routes taps on those
 * buttons into game modes and menus. Every field is static, so all instances share one inflated
 * view and one set of widget references. show() calls createView when the view is null, and
 * createView inflates the layout, caches each child and binds the currency and shop listeners.
 * Each method that shows or hides icons ends with setListeners, which binds the action buttons.
 * update posts a refresh to the UI thread and only rewrites widgets whose cached values changed,
 * unless forced. The road and demolish buttons switch the activity mode and show ok/cancel, and
 * those two act on the mode and then return it to DEFAULT.
 */
package gui;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.RewardDefinition;

import engine.Engine;
import engine.GameActivity;
import engine.IsometricGame;
import engine.SSActivity;
import engine.SSActivity.Mode;
import engine.SSActivity.Platform;
import engine.Scene;
import engine.Viewport;

import game.Game;
import game.GameState;
import game.Tasks;

import gui.component.ProgressBar;

import interfaces.Buildable;

import java.util.ArrayList;

import managers.ApiManager;
import managers.FacebookManager;
import managers.ResourceManager;
import managers.WindowManager;

import objects.StaticUnit;

/**
 * All state is static, so dropping or reloading through any instance replaces the view and widgets
 * for every instance.
 */
public class HUD implements interfaces.HUD {
	/**
	 * Null means the view was never created or was dropped; show() and the icon methods rebuild it
	 * through createView when they find it null.
	 */
	private static View view;
	private static ImageView build;
	private static ImageView road;
	private static ImageView demolish;
	private static ImageView warehouse;
	private static ImageView rewards;
	private static ImageView advisor; // Mayor
	private static ImageView social;
	private static ImageView zoom;
	private static ImageView eye;
	private static ImageView upgrades;
	private static ImageView mirror;
	private static ImageView ok;
	private static ImageView cancel;
	private static ImageView facebook;
	private static ImageView timewarp;
	private static ImageView quit_tutorial;
	private static ImageView settings;
	private static ImageView leaderboard;
	private static ImageView fb_mark;
	private static ImageView social_mark;
	private static ImageView gotobank;
	private static TextView sale_timeleft;
	/**
	 * Dimming overlay that requestAttention shows behind one highlighted button and clearAttention
	 * hides again.
	 */
	private static View black;

	private static TextView fps;
	private static TextView helpDescription;
	private static ImageView happiness_icon;
	private static ProgressBar xp_progress;
	private static ProgressBar pop_progress;
	private static ProgressBar job_progress;
	private static ProgressBar happiness_progress;
	
	private static TextView xp_level;
	private static TextView xp_value;
	private static TextView population;
    private static TextView employment;
    private static TextView happiness;
    private static TextView cash;
    private static TextView gold;
    
    private static Quests quests;

    // Cache variables (used to prevent changing parts of the HUD if not necessary)
    private static Integer zoomIndex = null;
    /**
     * Kept so that a view created later by createView gets the same rendering choice as one that
     * already exists.
     */
    private static boolean useHardwareRendering = true;
    /**
     * The start value -1 differs from any non-negative game value, so the first update writes
     * these fields even when force is false.
     */
    private static long prevDol = -1;
    private static long prevPop = -1;
    private static long prevRoo = -1;
    private static long prevEmp = -1;
    private static long prevJob = -1;
    private static long prevEnv = -1;
    private static long prevGol = -1;
    private static long prevXP = -1;
    /**
     * Drawable id of the happiness icon last set; -1 matches no resource id, so the first forced
     * update sets the icon.
     */
    private static int prevHapRes = -1;
    
    /**
     * Starts true so the first update checks social notifications; update clears it after one
     * check and only checkSocial sets it again, so counts are queried on request, not every frame.
     */
    private static boolean updateSocial = true;
	
	/**
	 * Inflates and attaches the layout only when view is null, but always re-fetches every child
	 * reference, because the static fields must point into the current view.
	 */
	public void createView() {
	    if (view==null) {
            view = LayoutInflater.from(Game.instance).inflate(R.layout.hud, null);
            // Applies the stored rendering choice before the view is added to the activity.
            if (useHardwareRendering) F.enableHardwareRendering(view);
            else F.disableHardwareRendering(view);
        	// FILL_PARENT on both axes makes the overlay cover the whole activity content.
        	Game.instance.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    }
	    
        black = view.findViewById(R.id.black);
        // The overlay starts hidden; only requestAttention shows it.
        black.setVisibility(View.GONE);
	    
        cash = (TextView)view.findViewById(R.id.cash);
        gold = (TextView)view.findViewById(R.id.gold);
        xp_level = (TextView)view.findViewById(R.id.xp_level);
        xp_value = (TextView)view.findViewById(R.id.xp_value);
        population = (TextView)view.findViewById(R.id.population_value);
        employment = (TextView)view.findViewById(R.id.jobs_value);
        happiness = (TextView)view.findViewById(R.id.happiness_value);
        helpDescription = (TextView)view.findViewById(R.id.help_description);
        sale_timeleft = (TextView)view.findViewById(R.id.sale_timeleft);
        fps = (TextView)view.findViewById(R.id.fps);
        
        leaderboard = (ImageView)view.findViewById(R.id.leaderboard);
        
		build = (ImageView)view.findViewById(R.id.button_build);
		road = (ImageView)view.findViewById(R.id.button_road);
		demolish = (ImageView)view.findViewById(R.id.button_demolish);
		warehouse = (ImageView)view.findViewById(R.id.button_store);
		rewards = (ImageView)view.findViewById(R.id.button_rewards);
		advisor = (ImageView)view.findViewById(R.id.button_mayor);
		social = (ImageView)view.findViewById(R.id.button_social);
		zoom = (ImageView)view.findViewById(R.id.button_zoom);
		eye = (ImageView)view.findViewById(R.id.button_eye);
		upgrades = (ImageView)view.findViewById(R.id.button_upgrades);
		settings = (ImageView)view.findViewById(R.id.button_settings);
		mirror = (ImageView)view.findViewById(R.id.button_mirror);
		ok = (ImageView)view.findViewById(R.id.button_ok);
		cancel = (ImageView)view.findViewById(R.id.button_cancel);
		facebook = (ImageView)view.findViewById(R.id.button_facebook);
		timewarp = (ImageView)view.findViewById(R.id.button_timewarp);
		quit_tutorial = (ImageView)view.findViewById(R.id.button_quit_tutorial);

		happiness_icon = (ImageView)view.findViewById(R.id.happiness_image);
		
		xp_progress = (ProgressBar)view.findViewById(R.id.xp_progress);
		pop_progress = (ProgressBar)view.findViewById(R.id.population_progress);
		job_progress = (ProgressBar)view.findViewById(R.id.jobs_progress);
		happiness_progress = (ProgressBar)view.findViewById(R.id.happiness_progress);
		
		cash.setTypeface(ResourceManager.getBoldFont());
        gold.setTypeface(ResourceManager.getBoldFont());
        xp_level.setTypeface(ResourceManager.getBoldFont());
        xp_value.setTypeface(ResourceManager.getBoldFont());
        population.setTypeface(ResourceManager.getBoldFont());
        employment.setTypeface(ResourceManager.getBoldFont());
        happiness.setTypeface(ResourceManager.getBoldFont());
        helpDescription.setTypeface(ResourceManager.getBoldFont());
        sale_timeleft.setTypeface(ResourceManager.getBoldFont());
        
        fb_mark = (ImageView) view.findViewById(R.id.facebook_exclamationmark);
        social_mark = (ImageView) view.findViewById(R.id.social_exclamationmark);
        // Both marks start hidden; update later shows fb_mark when its social check finds
        // notifications.
        fb_mark.setVisibility(View.GONE);
        social_mark.setVisibility(View.GONE);
        NewSocialOptions.updateNotificationIcons();
        
        final ProgressBar cash_progress = (ProgressBar) view.findViewById(R.id.cash_progress);
        final ProgressBar gold_progress = (ProgressBar) view.findViewById(R.id.gold_progress);
        
        // 10000 is the top of the Drawable level range 0..10000, so the cash and gold bars are
        // always drawn full.
        cash_progress.setImageLevel(10000);
        gold_progress.setImageLevel(10000);
        
        // Plus icons for buying gold/cash
        final ImageView add_gold = (ImageView) view.findViewById(R.id.add_gold);
        final ImageView add_cash = (ImageView) view.findViewById(R.id.add_cash);
        
        gotobank = (ImageView)view.findViewById(R.id.button_bank);
        // Logs a different label when any of the five sale flags is set, which keeps sale and
        // normal market clicks apart in tracking; both paths open the same SHOP menu.
        gotobank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // HUD handlers do nothing while any window is open, so a tap cannot stack a second
                // menu on top of one already showing.
                if (!WindowManager.isAnyWindowVisible()) {
                    if (ApiManager.isPrivateSale() || ApiManager.isCashSale() || ApiManager.isGoldSale() || ApiManager.isDiamondsSale() || ApiManager.isOfferwallSale()) {
                    	Game.buttonClicked("Currency menu", "Market icon (sale)");
                        GameActivity.trackClickEvent("Market icon (sale)");
                    } else {
                    	Game.buttonClicked("Currency menu", "Market icon");
                        GameActivity.trackClickEvent("Market icon");
                    }
                    ShopMenu.showType(ShopMenu.Type.SHOP);
                }
			}
        });

        cash_progress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    Game.buttonClicked("Currency menu", "Cash currency bar");
                    GameActivity.trackClickEvent("Cash currency bar");
                    ShopMenu.showType(ShopMenu.Type.SHOP);
                }
			}
        });
        
        gold_progress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    Game.buttonClicked("Currency menu", "Gold currency bar");
                    GameActivity.trackClickEvent("Gold currency bar");
                    ShopMenu.showType(ShopMenu.Type.SHOP);
                }
			}
        });
        
        // The plus icons only send a tracking event, without the Game.buttonClicked call that the
        // bars make, and then open the same SHOP menu.
        add_gold.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WindowManager.isAnyWindowVisible()) {
				    GameActivity.trackClickEvent("Gold plus icon");
					ShopMenu.showType(ShopMenu.Type.SHOP);
				}
			}
		});
        
        add_cash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WindowManager.isAnyWindowVisible()) {
				    GameActivity.trackClickEvent("Cash plus icon");
					ShopMenu.showType(ShopMenu.Type.SHOP);
				}
			}
		});
        
        // The quests
        quests = (Quests)view.findViewById(R.id.quests);
        
        // The market starts in its non-sale state; update switches the icon and shows the timer
        // while a sale is active.
        sale_timeleft.setVisibility(View.GONE);
        gotobank.setImageResource(R.drawable.market);
        if (Tutorial.isFinished()) {
            quit_tutorial.setVisibility(View.GONE);
        } else {
            quit_tutorial.setVisibility(View.VISIBLE);
            // The quit button gets its listener only while the tutorial is unfinished; once
            // finished it stays hidden and unbound.
            quit_tutorial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!WindowManager.isAnyWindowVisible()) {
						// Dialog is set up through static calls: the title and OK listener must be
						// set before open, and the OK listener quits the tutorial and then closes
						// the dialog.
						Dialog.setTitle(GameActivity.instance.getResources().getString(R.string.tutorial_quit_confirm));
						Dialog.setOkListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Tutorial.quit();
								Dialog.close();
							}
						});
						Dialog.open();
					}
				}
			});
        }
	}
	
	/**
	 * Stores the choice for views created later and applies it right away when a view already
	 * exists.
	 */
	public void setEnableHardwareRendering(boolean _useHardwareRendering) {
	    useHardwareRendering = _useHardwareRendering;
	    if (view!=null) {
	        if (useHardwareRendering) F.enableHardwareRendering(view);
	        else F.disableHardwareRendering(view);
	    }
	}
	
	/**
	 * Shows the overlay and then raises one button above it. The overlay is raised first, so the
	 * button's later bringToFront puts it on top. A null button returns before anything changes,
	 * and null widget references are skipped.
	 */
	public static void requestAttention(ButtonType button) {
		if (button==null) return;
		if (black!=null) {
			black.setVisibility(View.VISIBLE);
			black.bringToFront();
		}
		// Only the four ButtonType values have branches. The button is also made visible because
		// hideActionIcons may have hidden it.
		if (build!=null && button == ButtonType.BUILD)  {
			build.setVisibility(View.VISIBLE);
			build.bringToFront();
		} else if (road!=null && button == ButtonType.ROAD)  {
			road.setVisibility(View.VISIBLE);
			road.bringToFront();
		} else if (social!=null && button == ButtonType.SOCIAL)  {
			social.setVisibility(View.VISIBLE);
			social.bringToFront();
		} else if (advisor!=null && button == ButtonType.ADVISOR)  {
			advisor.setVisibility(View.VISIBLE);
			advisor.bringToFront();
		}
			
	}
	
	/**
	 * Every action handler calls this first, so a highlight set by requestAttention ends on the
	 * next HUD tap.
	 */
	public void clearAttention() {
		black.setVisibility(View.GONE);
		black.bringToFront();
	}
	

    /**
     * Rebuilds from scratch: with view null, show calls createView for a new layout, and
     * update(true) then writes every value, because the fresh widgets hold none of the cached
     * values. Nothing happens if no view exists yet.
     */
    public void reload() {
        if (view!=null) {
            view.setVisibility(View.GONE);
            view = null;
            System.gc();
            show();
            update(true);
        }
    }	
	
	/**
	 * hideConfirmIcons runs before the view is raised, so a newly shown HUD never shows ok, cancel
	 * or mirror. Its own show() call does not recurse here, because view was set on the line
	 * above.
	 */
	public void show() {
		if (view == null) createView();
		hideConfirmIcons();
		view.bringToFront();
	    view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the view and its widgets, unlike drop, so a later show only makes the same view
	 * visible again.
	 */
	public void hide() {
	    if (view!=null && view.getVisibility()!=View.GONE) {
	        view.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Clears the reference so the next show inflates and adds a new layout; the old view stays in
	 * the activity's content, only set to GONE.
	 */
	@Override
	public void drop() {
		if (view!=null) view.setVisibility(View.GONE);
		view = null;
	}

    /**
     * False after drop as well as when hidden, which makes update call show and rebuild the view.
     */
    public boolean isVisible() {
        return view != null && view.getVisibility()==View.VISIBLE;
    }

    public void hideHelpDescription() {
    	if (helpDescription!=null) helpDescription.setVisibility(View.GONE);
    }
    
	/**
	 * Goes through the same path as showHelpDescription, so Guide.isAvailable still decides
	 * whether the text appears.
	 */
	@Override
	public void showHelpDescriptionForced(final String text) {
	    showHelpDescription(text);
	}
    
    /**
     * Null, empty or Guide-rejected text hides the label instead. Otherwise the text is first
     * reported to Guide.textShown and then faded in from fully transparent to opaque over 500 ms.
     */
    public void showHelpDescription(final String text) {
	    if (helpDescription!=null) {
	    	if (text==null || text.equals("") || !Guide.isAvailable(text)) { helpDescription.setVisibility(View.GONE); return; }
	    	Guide.textShown(text);
	        helpDescription.setText(text);
	        helpDescription.bringToFront();
	        Animation fadeIn=new AlphaAnimation(0.0f, 1.0f);
	        fadeIn.setDuration(500);
	        AnimationSet fadeInSet=new AnimationSet(true);
	        fadeInSet.addAnimation(fadeIn);
	        helpDescription.setVisibility(View.VISIBLE);
	        helpDescription.startAnimation(fadeInSet);
        }
    }
    
    /**
     * The quit-tutorial button comes back only while the tutorial is unfinished. Ends with
     * setListeners, which creates and attaches new listener objects on each call.
     */
    public void showActionIcons() {
    	if (view==null) show();
    	if (quit_tutorial!=null && !Tutorial.isFinished()) quit_tutorial.setVisibility(View.VISIBLE);
    	if (build!=null) build.setVisibility(View.VISIBLE);
    	if (road!=null) road.setVisibility(View.VISIBLE);
    	if (demolish!=null) demolish.setVisibility(View.VISIBLE);
    	if (warehouse!=null) warehouse.setVisibility(View.VISIBLE);
    	if (rewards!=null) rewards.setVisibility(View.VISIBLE);
    	if (advisor!=null) advisor.setVisibility(View.VISIBLE);
    	if (social!=null) social.setVisibility(View.VISIBLE);
    	if (facebook!=null) facebook.setVisibility(View.VISIBLE);
    	if (timewarp!=null) timewarp.setVisibility(View.VISIBLE);
    	setListeners();
    }
    
    /**
     * Unlike showActionIcons, this hides the quit-tutorial button whatever the tutorial state.
     */
    public void hideActionIcons() {
    	if (view==null) show();
    	if (quit_tutorial!=null) quit_tutorial.setVisibility(View.GONE);
    	if (build!=null) build.setVisibility(View.GONE);
    	if (road!=null) road.setVisibility(View.GONE);
    	if (demolish!=null) demolish.setVisibility(View.GONE);
    	if (warehouse!=null) warehouse.setVisibility(View.GONE);
    	if (rewards!=null) rewards.setVisibility(View.GONE);
    	if (advisor!=null) advisor.setVisibility(View.GONE);
    	if (social!=null) social.setVisibility(View.GONE);
    	if (facebook!=null) facebook.setVisibility(View.GONE);
    	if (timewarp!=null) timewarp.setVisibility(View.GONE);
    	setListeners();
    }
	
    public void showConfirmIcons() {
        showConfirmIcons(false);
    }
    
    /**
     * Confirm mode hides facebook and timewarp, which showActionIcons turns back on. Mirror is
     * only shown when asked for; passing false leaves its current visibility alone, and
     * hideConfirmIcons is what hides it.
     */
    public void showConfirmIcons(boolean showMirrorIcon) {
    	if (view==null) show();
    	if (mirror!=null && showMirrorIcon) mirror.setVisibility(View.VISIBLE);
    	if (ok!=null) ok.setVisibility(View.VISIBLE);
    	if (cancel!=null) cancel.setVisibility(View.VISIBLE);
    	if (facebook!=null) facebook.setVisibility(View.GONE);
    	if (timewarp!=null) timewarp.setVisibility(View.GONE);
    	setListeners();
    }
    
    public void hideConfirmIcons() {
    	// The help label is hidden before the view check, and its own null check covers the case
    	// where no view exists yet.
    	hideHelpDescription();
    	if (view==null) show();
    	if (mirror!=null) mirror.setVisibility(View.GONE);
    	if (ok!=null) ok.setVisibility(View.GONE);
    	if (cancel!=null) cancel.setVisibility(View.GONE);
    	setListeners();
    }
	
	public void update() {
	    update(false);
	}
	
	/**
	 * Only raises the flag; the counts are fetched on the next update call.
	 */
	public void checkSocial() {
	    updateSocial = true;
	}
	
	/**
	 * Posts the refresh through Game.executeOnUiThread because view setters must run on the UI
	 * thread. With force false, each group of widgets is rewritten only when its cached values
	 * differ. With force true, everything is rewritten and the quest list is cleared before it is
	 * updated.
	 */
	public void update(final boolean force) {
		Game.executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isVisible()) show(); // make sure the HUD is shown before updating it
				
				// The FPS label is shown only while Scene.measureFPS is set.
				if (Scene.measureFPS) {
				    fps.setVisibility(View.VISIBLE);
				    fps.setText(Scene.fps + " fps");
				} else {
				    fps.setVisibility(View.GONE);
				}			
				
				// Quests appear only after the tutorial; until then the quest panel is hidden.
				if (Tutorial.isFinished()) {
				    quit_tutorial.setVisibility(View.GONE);
				    if (force) Quests.clear();
				    quests.setVisibility(View.VISIBLE);
				    quests.update();
				} else {
				    quests.setVisibility(View.GONE);
				}
				
				if (updateSocial) {
					updateSocial = false;
				    // Gift and message counts are queried only when the manager is enabled and
				    // logged in, and gifts also need gifts to be enabled; otherwise each counts as
				    // 0. The mark shows for a new-friend notification or a positive sum, e.g. 0
				    // gifts plus 2 unread messages shows it.
				    long gifts = FacebookManager.isEnabled() && FacebookManager.isLoggedIn() && NewSocialOptions.areGiftsEnabled() ? GameActivity.dcm.countGifts() : 0;
					long unreadmessages = FacebookManager.isEnabled() && FacebookManager.isLoggedIn() ? GameActivity.dcm.countUnreadMessages() : 0;
		            fb_mark.setVisibility(FacebookManager.isNewFriendNotificationActive() || gifts + unreadmessages > 0 ? View.VISIBLE : View.GONE);
				}
				
				// Checked in the order private, cash, gold, offerwall, so only the first active
				// sale picks the icon; the offerwall sale reuses the gold sale icon. With no sale,
				// the plain market icon returns and the timer hides.
				if (ApiManager.isPrivateSale()) {
				    sale_timeleft.setText(F.timeFormat(ApiManager.saleSecondsLeft()));
				    sale_timeleft.setText(ApiManager.saleTimeLeft());
				    sale_timeleft.setVisibility(View.VISIBLE);
				    gotobank.setImageResource(R.drawable.sale);
				} else if (ApiManager.isCashSale()) {
				    sale_timeleft.setText(F.timeFormat(ApiManager.saleSecondsLeft()));
				    sale_timeleft.setText(ApiManager.saleTimeLeft());
				    sale_timeleft.setVisibility(View.VISIBLE);
				    gotobank.setImageResource(R.drawable.sale_cash);
				} else if (ApiManager.isGoldSale()) {
				    sale_timeleft.setText(F.timeFormat(ApiManager.saleSecondsLeft()));
				    sale_timeleft.setText(ApiManager.saleTimeLeft());
				    sale_timeleft.setVisibility(View.VISIBLE);
				    gotobank.setImageResource(R.drawable.sale_gold);
				} else if (ApiManager.isOfferwallSale()) {
					sale_timeleft.setText(F.timeFormat(ApiManager.saleSecondsLeft()));
					sale_timeleft.setText(ApiManager.saleTimeLeft());
				    sale_timeleft.setVisibility(View.VISIBLE);
				    gotobank.setImageResource(R.drawable.sale_gold);
				} else {
				    gotobank.setImageResource(R.drawable.market);
				    sale_timeleft.setVisibility(View.GONE);
				}
				
				// Runs after the sale branches and overrides them: on premium Amazon builds the
				// market button and timer are always hidden.
				if (SSActivity.isPremium() && SSActivity.getPlatform()==Platform.AMAZON) {
					gotobank.setVisibility(View.GONE);
					sale_timeleft.setVisibility(View.GONE);
				}

				// Shared scale for the three bars: the largest of room, jobs and environmental
				// score. Example: room 200, jobs 150, env 120 gives max 200, and 180 people gives
				// a population level of 10000*180/200 = 9000.
				long max = Math.max(Math.max(GameState.getRoomForPeople(), GameState.getJobs()), GameState.getEnvironmentalScore());
                long dol = GameState.getAmountCash();
                long gol = GameState.getAmountGold();
				long xp = GameState.getAmountXP();
                long pop = GameState.getPopulation();
                long roo = GameState.getRoomForPeople();
                long emp = GameState.getEmployees();
                long job = GameState.getJobs();
                long env = GameState.getEnvironmentalScore();
		        // Each prev value is stored only after its widget is written, so the next call
		        // skips values that have not changed.
		        if (force || prevDol != dol) {
	                cash.setText(F.numberFormat(GameState.getAmountCash(), true));
	                prevDol = dol;
		        }
                if (force || prevGol!= gol) {
                    gold.setText(F.numberFormat(GameState.getAmountGold(), true));
					prevGol = gol;
                }
                // The bar level is getLevelProgress() times 100, truncated to int; a progress of
                // 42.5 gives level 4250.
                if (force || prevXP!= xp) {
                	if (xp_value!=null) xp_value.setText(GameState.getLevelProgressAsString());
                    if (xp_progress!=null) xp_progress.setImageLevel((int) (GameState.getLevelProgress() * 100));
                    if (xp_level!=null) xp_level.setText(String.valueOf(GameState.getLevel()));
                    prevXP = xp;
                }
                // A change in any of these five values redraws all three bars, because max depends
                // on room, jobs and env together.
                if (force || prevPop!=pop || prevRoo!=roo || prevEmp!=emp || prevJob!=job || prevEnv!=env) {
                    // A max of 0 yields level 0, which avoids dividing by zero when the city is
                    // empty.
                    if (pop_progress!=null) pop_progress.setImageLevel((int)(max==0 ? 0 : (10000*pop)/max));
                    if (job_progress!=null) job_progress.setImageLevel((int)(max==0 ? 0 : (10000*emp)/max));
                    if (happiness_progress!=null) happiness_progress.setImageLevel((int)Math.min(10000, max==0 ? 0 : (10000*env)/max));
                    if (population!=null) population.setText(String.format("%s/%s", String.valueOf(pop), String.valueOf(roo)));
                    if (employment!=null) employment.setText(String.format("%s/%s", String.valueOf(emp), String.valueOf(job)));
                    // The percentage is env against room, not against max, so it can pass 100: env
                    // 250 with room 200 shows 125%. The "!" is replaced by "%" after formatting so
                    // String.format never sees a bare % specifier. Zero env or zero room shows 0%.
                    if (happiness!=null) happiness.setText(String.format("%s!", String.valueOf((env==0 || roo==0) ? 0 : (100*env)/roo)).replace("!", "%"));
                    
                    prevPop = pop;
                    prevRoo = roo;
                    prevEmp = emp;
                    prevJob = job;
                    prevEnv = env;
                }
                // The icon changes only when its drawable id changes. It is computed from
                // GameState separately from the env and room cached above.
                int hapRes = getHappinessIconResourceId();
                if (force || (prevHapRes!=hapRes && happiness_icon!=null)) {
                	happiness_icon.setImageResource(getHappinessIconResourceId());
                	prevHapRes = hapRes;
                }
			}
		});
	}
	
	/**
	 * Three bands of env against room: below 75% of room is sad, above 100% is happy, anything
	 * between is ok. With room 200, env 149 is sad, 150 to 200 is ok and 201 is happy. With room
	 * 0, env 0 is ok and any positive env is happy.
	 */
	public static int getHappinessIconResourceId() {
        long env = GameState.getEnvironmentalScore();
        long roo = GameState.getRoomForPeople();
        
        return (env < 0.75 * roo ? R.drawable.smiley_sad : (env > 1 * roo ? R.drawable.smiley_happy : R.drawable.smiley_ok));

	}
	
	/**
	 * Attaches a new listener to each action button on every call; each show or hide icon method
	 * calls it, so the handlers are bound once the view exists.
	 */
	private void setListeners() {
		if (view==null) show();
    	if (leaderboard!=null) leaderboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    Leaderboard.open();
                }
            }
        });
        // Before the shop opens, any dragged object is released and the mode is reset to DEFAULT.
        if (build!=null) build.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    ShopMenu.open();
                    SSActivity.instance.setMode(Mode.DEFAULT);
                }
            }
        });
        
        // Enters BUILD_TRACK with the road track type and swaps the action icons for ok and cancel
        // directly, leaving mirror alone. ok later commits with Game.buildRoads(true) and cancel
        // discards with buildRoads(false).
        if (road!=null) road.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    IsometricGame.setTrackType("road");
                    SSActivity.instance.setMode(Mode.BUILD_TRACK);
                    GameState.releaseDraggedObjects();
                    hideActionIcons();
                    ok.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.VISIBLE);
                    showHelpDescription(GameActivity.instance.getResources().getString(R.string.help_build_roads));
                    setListeners();
                }
            }
        });
        
        // In DESTROY mode ok demolishes the marked objects, and cancel clears each StaticUnit's
        // demolish mark.
        if (demolish!=null) demolish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    SSActivity.instance.setMode(Mode.DESTROY);
                    hideActionIcons();
                    showConfirmIcons(false);
                    showHelpDescription(GameActivity.instance.getResources().getString(R.string.help_destroy));
                }
            }
        });
        
        if (warehouse!=null) warehouse.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    WareHouse.open();
                    SSActivity.instance.setMode(Mode.DEFAULT);
                }
            }
        });

        // The list is cleared before the visible definitions are added, so opening it again does
        // not duplicate entries.
        if (rewards!=null) rewards.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    RewardList.clearList();
                    for (RewardDefinition def : RewardDefinition.getAllVisible()) {
                        RewardList.addToList(def);
                    }
                    RewardList.open();
                    SSActivity.instance.setMode(Mode.DEFAULT);
                }
            }
        });
        
        if (advisor!=null) advisor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    SSActivity.instance.setMode(Mode.DEFAULT);
                    CityAdvisor.open();
                }
            }
        });

        if (social!=null) social.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.releaseDraggedObjects();
                    SSActivity.instance.setMode(Mode.DEFAULT);
                    SspMenu.open();
                }
            }
        });
        
        // Eye and upgrades only toggle display state in GameState; neither changes the mode or the
        // icons.
        if (eye!=null) eye.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.toggleBuildings();
                    GameActivity.trackClickEvent("Toggle buildings");
                }
            }
        });

        if (upgrades!=null) upgrades.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    GameState.toggleUpgradeLabels();
                    GameActivity.trackClickEvent("Toggle upgrade labels");
                }
            }
        });

        if (settings!=null) settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    Settings.open();
                }
            }
        });

        if (zoom!=null) zoom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    
                    // The literals are overwritten on the next lines: four levels from MAX_ZOOM
                    // down to MIN_ZOOM in equal thirds. With a MIN_ZOOM of 0.25 and a MAX_ZOOM of
                    // 0.7 that gives 0.7, 0.55, 0.4 and 0.25.
                    double z[] = {0.70f, 0.55f, 0.4f, 0.25f};
                    
                    z[0] = Viewport.MAX_ZOOM;
                    z[1] = Viewport.MIN_ZOOM + 2*(Viewport.MAX_ZOOM-Viewport.MIN_ZOOM)/3;
                    z[2] = Viewport.MIN_ZOOM + (Viewport.MAX_ZOOM-Viewport.MIN_ZOOM)/3;
                    z[3] = Viewport.MIN_ZOOM;
                    
                    // Cycle through the zoom levels until the viewport accepts one
                    boolean zoomed = false;
                    // The first press uses index 1. Each later press adds one and wraps from 3
                    // back to 0. If setZoom rejects a level, the next one is tried, and the loop
                    // ends only when setZoom returns true.
                    while (!zoomed) {
                        if (zoomIndex==null) {
                            zoomIndex = 1;
                        } else {
                            zoomIndex++;
                            if (zoomIndex>z.length-1) zoomIndex = 0;
                        }
                        zoomed = Engine.viewport.setZoom(z[zoomIndex]);    
                    }
                }
            }
        });

        // Mirrors only the object being dragged; with nothing dragged, the tap just clears the
        // highlight.
        if (mirror!=null) mirror.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    Buildable object = GameState.getDraggingObject();
                    if (object != null) {
                        object.mirror();
                    }
                }
            }
        });
        
        // Acts on the current mode: BUILD_TRACK commits roads, DESTROY demolishes marked objects,
        // SHARE sets the engine's captureScreen flag, and any other mode builds the dragged
        // object. If build() returns false the handler returns early, leaving the mode, the
        // dragged object and the confirm icons as they are.
        if (ok!=null) ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    if (SSActivity.instance.getMode() == Mode.BUILD_TRACK) {
                        Game.buildRoads(true);
                    } else if (SSActivity.instance.getMode() == Mode.DESTROY) {
                        Tasks.demolishMarkedObjects();
                    } else if (SSActivity.instance.getMode() == Mode.SHARE) {
                        Game.mEngine.captureScreen = true;
                    } else {
                        Buildable object = GameState.getDraggingObject();
                        if (object != null) {
                            if (!object.build()) {
                                return;
                            }
                        }
                        GameState.releaseDraggedObjects();
                    }
                    SSActivity.instance.setMode(Mode.DEFAULT);
                    
                    showActionIcons();
                    hideConfirmIcons();
                }
            }
        });

        // Runs in every mode. Road drafts are discarded first, while the mode is still
        // BUILD_TRACK, then the mode resets and every StaticUnit marked for demolishing is
        // unmarked, so a cancelled DESTROY session leaves no marks.
        if (cancel!=null) cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WindowManager.isAnyWindowVisible()) {
                    clearAttention();
                    if (SSActivity.instance.getMode() == Mode.BUILD_TRACK) {
                        Game.buildRoads(false);
                    }
                    SSActivity.instance.setMode(Mode.DEFAULT);
                    GameState.releaseDraggedObjects();
                    ArrayList<Buildable> objects = GameState.getUnits();
                    Buildable unit;

                    // The size is read once before the loop; the loop only changes marks, not the
                    // list.
                    int length = objects.size();
                    for (int i = 0; i < length; i++) {
                        unit = objects.get(i);
                        if (unit instanceof StaticUnit) {
                            StaticUnit object = (StaticUnit)unit;
                            if (object != null) {
                                if (object.isMarkedForDemolishing()) {
                                    object.setMarkForDemolishing(false);
                                }
                            }
                        }
                    }
                    showActionIcons();
                    hideConfirmIcons();
                }
            }
        });
        
        
        // Three cases: when the manager is disabled, a URL from SSActivity.string opens in an
        // external ACTION_VIEW intent; when it is enabled and logged in, the social options open;
        // otherwise the status window opens. The click is tracked in all three.
        if (facebook!=null) {
        	facebook.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		if (!WindowManager.isAnyWindowVisible()) {
	        			clearAttention();
						if (!FacebookManager.isEnabled()) {
							SSActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SSActivity.string("FACEBOOK_URL_SPARKSOC"))));
						} else if (FacebookManager.isEnabled() && FacebookManager.isLoggedIn()) {
			        		NewSocialOptions.open();
	        			} else {
			        		FacebookStatus.open();
						}
	        			GameActivity.trackClickEvent("Facebook button (ingame)");
	        		}
	        	}
	        });
        }
        
        if (timewarp!=null) {
        	timewarp.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// Unlike the other buttons, timewarp also ignores taps while the loading
	        		// screen is visible.
	        		if (!Game.isLoadingscreenVisible() && !WindowManager.isAnyWindowVisible()) {
	        			clearAttention();
			        	Timewarp.open();
	        		}
	        	}
	        });
        }
	}
	
	/**
	 * Buttons that requestAttention can highlight; any new value also needs its own branch there,
	 * or it only shows the overlay.
	 */
	public static enum ButtonType {
		BUILD,
		ROAD,
		SOCIAL,
		ADVISOR
	}
}
