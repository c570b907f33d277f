package gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.LevelDefinition;
import definitions.ObjectDefinition;

import engine.GameActivity;

import game.Game;
import game.GameState;
import game.Sfx;

import gui.component.Button;

import java.util.ArrayList;
import java.util.Arrays;

import managers.AdManager;
import managers.ObjectManager;
import managers.TapJoyManager;
import managers.WindowManager;

import objects.GridObject;

/**
 * Singleton level-up window. Each update() both fills the view and grants that level's cash and
 * gold, then advances the level. The queue at the bottom shows pending level-ups one at a time.
 */
public class LevelUp extends Window
{
	// private constructor necessary for singleton
	private LevelUp()
	{
		// call super() constructor
		super(R.layout.levelup, true);
	}
	
	// remember the level
	private int levelId;
	/**
	 * Time of the last update(). The close button ignores clicks until 1200 ms after this.
	 */
	private long lastShowed = 0;

	// elements
	private Button       close;
	private TextView     level;
	private TextView     earning;
	private TextView     building1name;
	private ImageView     building1preview;
	private TextView     building2name;
	private ImageView     building2preview;
	
	private View    buildings;
	private View    bonus;
	private ImageView bonusImage;
	private TextView  bonusAmount;

	// instance, listeners
	private static LevelUp instance; // singleton
	
	/**
	 * A level passed while the window is already open is dropped, not queued. Use add() and
	 * check() to queue levels.
	 */
	public static void open(int levelId)
	{
		// open window (but...
		if (!isOpen())
		{
			// singleton
			checkInstance();

			// ... propagate window data
			instance.levelId = levelId;

			// ... update window to current values
			instance.update();
			
			// ... show the window
			instance.show();
		}
	}
	
	public static void close()
	{
		if (instance != null)
		{
			// close window
			instance.hide();
		}
	}

	/**
	 * Every close triggers a level-up interstitial. Clearing the instance makes the next open()
	 * inflate a fresh window.
	 */
	@Override
	public void hide()
	{
		super.hide();

		// interstitial on levelup
		AdManager.showInterstitial(AdManager.InterstitialType.LEVELUP);
		
		// (re)set instance
		instance = null;
	}

	// singleton
	public static void checkInstance()
	{
		if (instance == null)
		{
			// instantiate the window
			instance = new LevelUp();

			// inflate the window
			instance.inflate();
		}
	}

	// check if this view is open
	public static boolean isOpen()
	{
		// make sure, that ...
		//  ... we have an instance of this window
		//  ... that it's visible
		return (instance != null) && (WindowManager.isVisible(LevelUp.class.getName()));
	}

	@Override
	public void getElements()
	{
		// get root view
		View root = getView();
		
		// assign elements
		close         = (Button)       root.findViewById(R.id.close_message);
		level         = (TextView)     root.findViewById(R.id.level);
		earning       = (TextView)     root.findViewById(R.id.earning);
		building1name = (TextView)     root.findViewById(R.id.building1_name);
		building1preview = (ImageView)     root.findViewById(R.id.building1_preview);
		building2name = (TextView)     root.findViewById(R.id.building2_name);
		building2preview = (ImageView)     root.findViewById(R.id.building2_preview);
		buildings     = root.findViewById(R.id.buildings);
		bonus         = root.findViewById(R.id.bonus);
		bonusImage    = (ImageView)     root.findViewById(R.id.bonus_image);
		bonusAmount   = (TextView)     root.findViewById(R.id.bonus_amount);
	}

	@Override
	public void addListeners()
	{
		// close button
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Needs focus and at least 1200 ms since the window was filled, so a tap landing
				// as it appears does not close it at once.
				if ((hasFocus()) && (System.currentTimeMillis() - lastShowed > 1200))
				{
					// close window
					hide();
				}
			}
		});
	}
	
	/**
	 * Not idempotent: each call adds cash and gold and calls Game.levelUp, so calling it twice for
	 * one level grants the rewards twice.
	 */
	private void update()
	{
		// singleton
		checkInstance();
		
		// general building properties
		ArrayList<String> buildingObjects = new ArrayList<String>();
		// The category order here sets display order. Only the first two matching buildings get a
		// slot; any further unlocks are not shown.
		buildingObjects.addAll(Arrays.asList(GridObject.RESIDENTIAL));
		buildingObjects.addAll(Arrays.asList(GridObject.COMMERCIAL));
		buildingObjects.addAll(Arrays.asList(GridObject.COMMUNITY));
		buildingObjects.addAll(Arrays.asList(GridObject.DECORATION));
		
		// find the level definition
		LevelDefinition ld = new LevelDefinition(levelId);

		int unlockLevel;

		// initialize variables for levelup data
		String message   = "";
		String goldText  = GameActivity.instance.getResources().getString(R.string.gold);
		String cashText  = GameActivity.instance.getResources().getString(R.string.cash);
		String andText   = GameActivity.instance.getResources().getString(R.string.and);
		
		// data about possible unlock
		ArrayList<String> unlockBuilding     = new ArrayList<String>();
		ArrayList<String> unlockBuildingName = new ArrayList<String>();
		
		// collect buildings unlocked at this level
		for (int i = 0; i < buildingObjects.size(); i++)
		{
			// A missing or unparsable unlockLevel counts as 0, so such objects match only when
			// levelId is 0.
			unlockLevel = F.toInt(ObjectDefinition.getProperty(buildingObjects.get(i), "unlockLevel"), 0);
	
			if ((unlockLevel == levelId) && (ObjectManager.isAvailableInShopMenu(buildingObjects.get(i))))
			{
				// new building
				unlockBuilding.add(buildingObjects.get(i));
				unlockBuildingName.add(ObjectDefinition.getProperty(buildingObjects.get(i), "name"));
			}
		}

		// determine amount of cash/gold
		long cashProfit = ld.getCash();
		long goldProfit = ld.getGold();

		// special case level (no buildings received) => give 5 gold!
		if (((unlockBuilding == null) || ((unlockBuilding != null) && (unlockBuilding.size() == 0))) && (goldProfit <= 5))
		{
			goldProfit = 5;
		}

		// compose earning text
		//  both cash and gold
		if ((cashProfit > 0) && (goldProfit > 0))
		{
			// Both currencies are joined with the localized "and" text. The amounts use the same
			// formatting as the bonus frame.
			message += (F.numberFormat(cashProfit, false) + " " + cashText + " " + andText + " " + F.numberFormat(goldProfit, false) + " " + goldText);
		}
		//  cash only
		else if (cashProfit > 0)
		{
			message += (F.numberFormat(cashProfit, false) + " " + cashText);
		}
		//  gold only
		else if (goldProfit > 0)
		{
			message += (F.numberFormat(goldProfit, false) + " " + goldText);
		}

		// set level info
		level.setText(GameActivity.instance.getResources().getString(R.string.you_have_reached_level, levelId));
		
		// display the user's earnings
		earning.setText((message != null) && !message.equals("") ? GameActivity.instance.getResources().getString(R.string.you_have_received, message) : "");
		
		// show/hide unlocked buildings
		if ((unlockBuilding == null) || (unlockBuilding.size() == 0))
		{
			// hide everything for this level up, if there is no building
			buildings.setVisibility(View.GONE);
			// With no buildings, the earning line set above is blanked and the reward appears in
			// the bonus frame instead.
			earning.setText("");

			// show bonus
			if (goldProfit > 0)
			{
				// show bonus frame
				bonus.setVisibility(View.VISIBLE);

				// set gold icon
				bonusImage.setImageResource(R.drawable.gold);

				// set gold amount
				bonusAmount.setText(F.numberFormat(goldProfit, false) + " " + goldText + "!");
			}
			else if (cashProfit > 0)
			{
				// show bonus frame
				bonus.setVisibility(View.VISIBLE);

				// set cash icon
				bonusImage.setImageResource(R.drawable.cash);

				// set cash amount
				bonusAmount.setText(F.numberFormat(cashProfit, false) + "!");
			}
			else
			{
				// hide bonus (if no gold and no cash is given out)
				bonus.setVisibility(View.GONE);
			}
		}
		// display building(s)
		else
		{
			// hide bonus
			bonus.setVisibility(View.GONE);
			
			// building 1
			if ((unlockBuilding != null) && (unlockBuilding.size() > 0) && (unlockBuilding.get(0) != null) && (!unlockBuilding.get(0).equals("")))
			{
                if (instance != null)
                {
                    instance.setDirtyBitmap(building1preview, ObjectManager.getPreviewBitmap(unlockBuilding.get(0)));
                }
                else
                {
                    building1preview.setImageBitmap(ObjectManager.getPreviewBitmap(unlockBuilding.get(0)));
                }
				// The names list is filled in step with unlockBuilding, so index 0 here names the
				// same building.
				building1name.setText(unlockBuildingName.get(0));
			}
			else
			{
			    // Blank slot when nothing valid sits at this index.
			    building1preview.setImageResource(R.drawable.transparent);
				building1name.setText("");
			}
			
			// building 2
			if ((unlockBuilding != null) && (unlockBuilding.size() > 1) && (unlockBuilding.get(1) != null) && (!unlockBuilding.get(1).equals("")))
			{
                if (instance != null)
                {
                    instance.setDirtyBitmap(building2preview, ObjectManager.getPreviewBitmap(unlockBuilding.get(1)));
                }
                else
                {
                    building2preview.setImageBitmap(ObjectManager.getPreviewBitmap(unlockBuilding.get(1)));
                }
				building2name.setText(unlockBuildingName.get(1));
			}
			else
			{
			    // With exactly one unlocked building, the second slot is shown empty.
			    building2preview.setImageResource(R.drawable.transparent);
				building2name.setText("");
			}
		}

		// keep alive with every update request
		Game.keepAlive();

		// award gold (if any)
		Sfx.applause();
		// goldProfit here already includes the 5-gold minimum.
		if (goldProfit > 0)
		{
			Game.goldReceivedFromUplevelling(goldProfit);
		}

		// award cash (if any)
		GameState.addCash(cashProfit);

		// award gold
		GameState.addGold(goldProfit);
		
		// adjust level
		Game.levelUp(levelId);

		// remember when shown (close button is ignored shortly after)
		lastShowed = System.currentTimeMillis();

		// tracking
		Game.trackLevelUpEvent(levelId, Game.getTotalMinutesPlayedStatic());


		// Tapjoy PPA complete trigger!
		if ((levelId == 5) && !GameActivity.instance.getResources().getString(R.string.TAPJOY_PPA_LEVEL_5).trim().equals(""))
		{
			// call Tapjoy plugin
			TapJoyManager.PPAcomplete(GameActivity.instance.getResources().getString(R.string.TAPJOY_PPA_LEVEL_5));
		}
		else if ((levelId == 10) && !GameActivity.instance.getResources().getString(R.string.TAPJOY_PPA_LEVEL_10).trim().equals(""))
		{
			// call Tapjoy plugin
			TapJoyManager.PPAcomplete(GameActivity.instance.getResources().getString(R.string.TAPJOY_PPA_LEVEL_10));
		}
		
		// recheck
		//  maxed out building (on first purchase for instance),
		//  quest maxed out trigger
		MaxedOut.recheck();
		
		// sales
		SaleNotification.recheck();
	}

	
	// +++ BEGIN: leveling queue +++ //
	private static ArrayList<Integer> list = new ArrayList<Integer>();

	/**
	 * Only queues the level. Nothing is shown until check() runs. The same level added twice is
	 * shown, and rewarded, twice.
	 */
	public static void add(Integer levelId)
	{
		// add level to queue
		list.add(levelId);
	}
	
	/**
	 * Opens at most one queued level per call, oldest first, and only while no window is visible.
	 * Returns true only when a level was taken from the queue.
	 */
	public static boolean check()
	{
		// display state of existence
		boolean existing = false;

		// do nothing if queue empty
		if ((list.size() != 0) && (!WindowManager.isAnyWindowVisible()))
		{
			// get level id from queue (oldest first)
			int levelId = list.remove(0);
			
			// open level up window for level id from queue
			open(levelId);

			// set existence flag
			existing = true;
		}

		// return state of existence
		return existing;
	}
	// +++ END: leveling queue +++ //
}
