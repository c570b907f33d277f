/*
 * Runs the first-city tutorial. Each call to check() reads reward counters and which windows are
 * visible to choose the next step number and message. When the step changes, it opens a single
 * Tutorial window on the UI thread showing that message and an icon. The step number, message and
 * icon are static fields shared between check() and that UI runnable. BLOCK stops further checks
 * until the runnable has run. The tutorial counts as finished above level 10, when the
 * "tutorialReady" property is 1, or when step 16 is reached.
 */
package gui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.RewardDefinition;

import engine.GameActivity;

import game.Game;
import game.GameState;

import gui.component.Button;

import interfaces.Buildable;

import java.util.HashMap;

import managers.ObjectManager;
import managers.WindowManager;

import objects.Commercial;
import objects.GridObject;
import objects.Residential;

@SuppressLint("StringFormatMatches")
public class Tutorial extends Window {
	static Tutorial instance;
	/**
	 * Caches reward definitions by name so repeated checks skip the lookup.
	 */
	private static HashMap<String, RewardDefinition> DEFS = new HashMap<String, RewardDefinition>();
	static String message = "";
	static Bitmap iconBitmap = null;
	static int iconResource = 0;
	static int step = 0;
	private static boolean finished = false;
	/**
	 * True from the moment a step is posted until the UI runnable finishes, so check() cannot post
	 * a second step in between.
	 */
	static boolean BLOCK = false;
	
	ImageView icon;
	TextView text;
	private Button button;
	
	// order of nextSteps:
	// RESIDENTIAL_BUILT
	// ROADS_BUILT
	// DECORATION_BUILT
	// COMMERCIAL_BUILT
	// UPGRADES
		
	private static long val(String defName) {		
		// Only definitions that are found are cached. A missing one is looked up again next time
		// and reads as 0, meaning that goal is not yet met.
		RewardDefinition def = DEFS.get(defName);
		if(def == null) {
			def = RewardDefinition.get(defName);
			if(def != null)
				DEFS.put(defName, def);
		}				
		return def != null ? def.getCurrentValue() : 0;
	}
	
	private Tutorial() {
		super(R.layout.tutorial,true);
	}
	
	public static void open() {
		if(!isOpen()) {
			checkInstance();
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
			instance = new Tutorial();
			instance.inflate();
		}
	}
	
	public static boolean isOpen() {
		return instance != null && WindowManager.isVisible(Tutorial.class.getName());
	}

	public void getElements() {
		View view = getView();
		icon = (ImageView) view.findViewById(R.id.tutorial_icon);
		text = (TextView) view.findViewById(R.id.tutorial_message);
		button = (Button) view.findViewById(R.id.tutorial_button);
	}

	public void addListeners() {
		button.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				if(!hasFocus())
					return;
				
				hide();	
			}
		});
	}
	
	public static boolean isFinished() {
		if(!finished) {
			// Level 11 or higher ends the tutorial even without the stored flag. Once finished,
			// the result sticks and the static window reference is dropped.
			finished = (GameState.getLevel() > 10) || F.toInt(GameActivity.dcm.getGameStateProperty("tutorialReady", "0"), 0) == 1;
			if(finished)
				instance = null;
		}

		return finished;
	}
	
	public static void quit() {
		GameActivity.dcm.setGameStateProperty("tutorialReady", 1);
		finished = true;
	}
		
	public static void check() {
		// No new step while a post is pending, after the end, or while the tutorial window is on
		// screen.
		if(BLOCK || isFinished() || WindowManager.isVisible(Tutorial.class.getName()))
			return;
		
		// Starts equal to the current step. If no branch below moves it, nothing is shown because
		// the final test requires a change.
		int nextStep = Tutorial.step;
		
		// Cleared so an earlier step's icon or text cannot leak into this one.
		Tutorial.iconBitmap = null;
		Tutorial.iconResource = 0;
		message = null;
		// The branches form a chain. The first goal whose counter is still 0 decides the phase, in
		// the order residential, roads, decorations and commercial, then the later steps.
		if(val("RESIDENTIAL_BUILT") == 0) {
			String key = GridObject.RESIDENTIAL[0];
			if(Tutorial.step < 1) {
				nextStep = 1;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_welcome);
				Tutorial.iconResource = R.drawable.welcome;
				ShopMenu.setType(ShopMenu.Type.RESIDENTIAL);
			}
			
			// Opening the shop moves past the intro within the same phase: at step 1 with the shop
			// open, the next step is 2.
			if(ShopMenu.isOpen() && Tutorial.step < 2) {
				nextStep = 2;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_residential_tab, ObjectManager.getName(key));
				Tutorial.iconBitmap = ObjectManager.getPreviewBitmap(key);
			}
		} else if(val("ROADS_BUILT") == 0) {
			Buildable houseWithoutRoad = null;
			// When several houses lack a road, the last one in the unit list is the one focused.
			for (Buildable object : GameState.getUnits()) {
				if(ObjectManager.isResidential(object.getKey()) && object.checkForRoad() && !object.hasRoad()) { 
					houseWithoutRoad = object;				
				}											
			}
			
			if(Tutorial.step < 3) {
				nextStep = 3;
				Tutorial.iconResource = R.drawable.button_road;
				if(houseWithoutRoad != null) {
					if(Tutorial.step != nextStep) {
						houseWithoutRoad.focus();
					}
					message = GameActivity.instance.getResources().getString(R.string.tutorial_connect_house_to_road);
				} else {
					message = GameActivity.instance.getResources().getString(R.string.tutorial_add_roads);
				}
			}
		} else if(val("DECORATION_BUILT") == 0 && val("TREES_PLANTED") == 0) {
			if(Tutorial.step < 4) {
				nextStep = 4;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_time_to_attract_people);
				Tutorial.iconResource = R.drawable.button_build;
				ShopMenu.setType(ShopMenu.Type.DECORATIONS);
			}
			
			if(ShopMenu.isOpen() && Tutorial.step < 5) {
				nextStep = 5;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_decorations_tab);
				Tutorial.iconResource = R.drawable.smiley_happy;
			}
		} else if(val("COMMERCIAL_BUILT") == 0) {
			String key = GridObject.COMMERCIAL[1];
			if(Tutorial.step < 6) {
				nextStep = 6;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_time_to_earn_money);
				Tutorial.iconResource = R.drawable.button_build;
				ShopMenu.setType(ShopMenu.Type.COMMERCIAL);
			}
			
			if(ShopMenu.isOpen() && Tutorial.step < 7) {
				nextStep = 7;
				message = GameActivity.instance.getResources().getString(R.string.tutorial_commercial_tab, ObjectManager.getName(key));
				Tutorial.iconBitmap = ObjectManager.getPreviewBitmap(key);
			}
		} else if(val("COMMERCIAL_BUILT") != 0) {
			Buildable buildingWithoutRoad = null;
			for (Buildable object : GameState.getUnits()) {
				if(object.checkForRoad() && !object.hasRoad()) { 
					buildingWithoutRoad = object;				
				}											
			}	
			
			// Only a residential or commercial building without a road triggers step 8. Other
			// building types fall through to the upgrade steps.
			if(buildingWithoutRoad != null && (ObjectManager.isResidential(buildingWithoutRoad.getKey()) || ObjectManager.isCommercial(buildingWithoutRoad.getKey()))) {
				if(Tutorial.step < 8) {
					nextStep = 8;
					if(Tutorial.step != nextStep) {
						buildingWithoutRoad.focus();
					}
					iconResource = R.drawable.button_road;
					if(ObjectManager.isResidential(buildingWithoutRoad.getKey())) {
						message = GameActivity.instance.getResources().getString(R.string.tutorial_connect_residential_object_to_road, buildingWithoutRoad.getName());	
					} else if(ObjectManager.isCommercial(buildingWithoutRoad.getKey())) {
						message = GameActivity.instance.getResources().getString(R.string.tutorial_connect_commercial_object_to_road, buildingWithoutRoad.getName());	
					}
				}
			} else {
				Residential house = null;
				Commercial shop = null;
				for (Buildable object : GameState.getUnits()) {
					if(object instanceof Residential) {
						house = (Residential)object;
					} else if (object instanceof Commercial && !object.getKey().equals("wishing_well") && !object.getKey().equals("currency_exchange_office") && !object.getKey().equals("gold_mine") && !object.getKey().equals("port")) {
						shop = (Commercial)object;
					}
				}
				
				// UPGRADES at 0 walks through the house steps and at 1 through the shop steps. Any
				// other value, or a missing house or shop, leads to the social steps.
				if(val("UPGRADES") == 0 && house != null) {
					if(Tutorial.step < 9) {
						nextStep = 9;
						if(Tutorial.step != nextStep) {
							house.focus();
						}
						Tutorial.iconBitmap = ObjectManager.getPreviewBitmap(house.getKey());	
						message = GameActivity.instance.getResources().getString(R.string.tutorial_look_at_house);	
					}
					
					// Step 10 needs the building window open. forceConstruction runs before the
					// tenant counts are read into the message.
					if(WindowManager.isVisible(Building.class.getName()) && Tutorial.step < 10) {
						nextStep = 10;
						if(Tutorial.step != nextStep) {
							house.focus();
						}
						house.forceConstruction();
						Tutorial.iconResource = R.drawable.option_upgrade;
						message = GameActivity.instance.getResources().getString(R.string.tutorial_house_details, house.getRoomForPeople(), house.getCurrentTenants());
					}								
				} else if(val("UPGRADES") == 1 && shop != null) {
					if(Tutorial.step < 11) {
						nextStep = 11;
						if(Tutorial.step != nextStep) {
							shop.focus();
						}
						shop.forceConstruction();
						Tutorial.iconBitmap = ObjectManager.getPreviewBitmap(shop.getKey());	
						message = GameActivity.instance.getResources().getString(R.string.tutorial_look_at_building);
					}
					
					if(WindowManager.isVisible(Building.class.getName()) && Tutorial.step < 12) {
						nextStep = 12;
						if(Tutorial.step != nextStep) {
							shop.focus();
						}
						Tutorial.iconResource = R.drawable.option_upgrade;
						message = GameActivity.instance.getResources().getString(R.string.tutorial_commercial_building_details, shop.getJobs(), shop.getCurrentEmployees());
					}								
				} else if(Tutorial.step < 13) {	
					nextStep = 13;
					Tutorial.iconResource = R.drawable.button_social;
					message = GameActivity.instance.getResources().getString(R.string.tutorial_social_options);
				} else if(Tutorial.step == 13 && WindowManager.isVisible(SocialOptions.class.getName())) {
					nextStep = 14;
					Tutorial.iconResource = R.drawable.cash;
					// Checks the raw format string for "%2". A format that has it also receives
					// "WELCOME" as its second argument.
					if(!GameActivity.instance.getResources().getString(R.string.tutorial_social_options_redeem_code).contains("%2"))
						message = GameActivity.instance.getResources().getString(R.string.tutorial_social_options_redeem_code, GameState.getUserKey());
					else
						message = GameActivity.instance.getResources().getString(R.string.tutorial_social_options_redeem_code, GameState.getUserKey(), "WELCOME");
				} else if (Tutorial.step == 13 && WindowManager.isVisible(NewSocialOptions.class.getName())) {
					nextStep = 14;
					Tutorial.iconResource = R.drawable.social_friends;
					String redeemButtonText = GameActivity.instance.getResources().getString(R.string.social_menu_redeem);
					message = GameActivity.instance.getResources().getString(R.string.tutorial_social_options_description, redeemButtonText, "WELCOME");
				} else if(Tutorial.step == 13 && WindowManager.isVisible(SspMenu.class.getName())) {
					// The SspMenu case advances straight to 14 without a message, so the step is
					// not shown again.
					Tutorial.step = 14;
				} else if(Tutorial.step == 14 && !WindowManager.isAnyWindowVisible()) {
					nextStep = 15;
					Tutorial.iconResource = R.drawable.button_mayor;
					
					if (HUD.getHappinessIconResourceId() == R.drawable.smiley_sad) {
						message = GameActivity.instance.getResources().getString(R.string.tutorial_city_advisor_not_happy);
					} else {
						message = GameActivity.instance.getResources().getString(R.string.tutorial_city_advisor_happy);
					}
				} else if(Tutorial.step == 15 && WindowManager.isVisible(CityAdvisor.class.getName())) {
					nextStep = 16;
					// Finishing persists the same flag as quit(), so isFinished() stays true in
					// later sessions.
					GameActivity.dcm.setGameStateProperty("tutorialReady", 1);
					finished = true;
				}
			}
		} 
		
		// Fires only on the call that reached step 16, because later calls return at the top
		// guard.
		if(finished) {
			Game.trackGameEvent("Tutorial", "Finished");
		}
		
		// isFinished() is rechecked so the final step 16 never opens a window. An empty or null
		// message also shows nothing.
		if(Tutorial.step != nextStep && !isFinished() && !WindowManager.isVisible(Tutorial.class.getName()) && message != null && !message.equals("")) {
			BLOCK = true;
			Game.trackGameEvent("Tutorial", "Step " + nextStep);
			final int _step = nextStep;
			if(message != null) {
				Game.executeOnUiThread(new Runnable() {				
					public void run() {
						// The step is stored on the UI thread right before the window opens, and
						// BLOCK kept other checks out until then.
						Tutorial.step = _step;
						Tutorial.open();
						if(instance != null) {
							instance.text.setText(message);
							// A preview bitmap takes priority. Otherwise the resource id is used.
							if(iconBitmap != null) {
								instance.icon.setImageBitmap(iconBitmap);
							} else {
								instance.icon.setImageResource(iconResource);
							}
						}
						BLOCK = false;
					}
				});
			}
		}
	}
}
