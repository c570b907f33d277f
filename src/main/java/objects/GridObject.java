/*
 * Models a building placed on the city grid. It takes its construction artwork and environmental
 * points from object properties, and it can search for a free spot near the viewport centre.
 * build() is the main path and places the object in one of three ways: back from the warehouse, as
 * a new placement, or after a move. A new placement checks the location, charges costs, reports
 * rewards and tracking, and marks every covered tile with placeObject. It then either starts a
 * timed construction (state 2) or goes straight to state 3. Upgrade, demolish and speed-up wrap
 * the superclass versions and notify RewardManager and Game only when those succeed.
 */
package objects;

import android.graphics.Bitmap;

import common.F;

import drawables.Image;
import drawables.ProfitLabel;

import engine.GameActivity;
import engine.SSActivity;

import game.Game;
import game.GameState;

import gui.Building;
import gui.Tutorial;

import interfaces.Grid;

import java.util.ArrayList;

import managers.DataManager;
import managers.ObjectManager;
import managers.ResourceManager;
import managers.RewardManager;
import managers.SoundManager;

public class GridObject extends StaticUnit
{
	/**
	 * Key lists per building category. A key can appear in more than one list: "gold_mine" is in
	 * PREMIUM and COMMERCIAL, and "christmastree" is in CHRISTMAS and COMMUNITY.
	 */
	public static final String[] PREMIUM = { "gold_mine" };
	public static final String[] CHRISTMAS = { "santashouse", "christmasmarket", "reindeerfarm", "christmastree", "christmasstable", "fireworks" };
	
	public static final String[] RESIDENTIAL = { "smallhouse1", "smallhouse2", "santashouse", "mediumhouse1", "smallhouse3", "smallhouse4", "mediumhouse2", "bighouse1", "mansion", "bighouse2", "bighouse3", "bighouse4", "bighouse5", "appartment1", "appartment2", "skyscraper1", "appartment3", "appartment4", "skyscraper2", "appartment5", "skyscraper3", "skyscraper4", "skyscraper5", "skyscraper6", "appartment6", "skyscraper7", "appartment7" };
	public static final String[] COMMERCIAL = { "currency_exchange_office", "farm", "gold_mine", "christmasmarket", "reindeerfarm", "animalfarm", "wishing_well", "newsstand", "donutcafe", "florist", "candyshop", "port", "coffeecorner", "hotdogstand", "diner", "gasstation", "tvtower", "supermarket", "oilplatform", "bakery", "toystore", "hotel", "hotelonwater", "burgerrestaurant", "factory", "cafe", "disco", "bank", "smalloffice", "bowlingcentre", "bedandbreakfast", "italianrestaurant", "cinema", "fashionstore", "sushi", "mediumoffice", "zoo", "bighotel", "largeoffice", "casino", "seafood", "icecream", "bookstore", "musicstore", "mexican", "petstore", "pub", "large_office2", "pharmacy", "office_center", "sportsstore", "carservice", "waterhotel1", "beachbar", "busstation", "waterresort", "dentist", "beachrestaurant", "waterhotel2", "large_office3", "beachclub", "taxistation", "large_office4", "fastfood", "offices", "jumping_ride", "ranch", "floater_with_playing_kids", "market_stalls_1", "market_stalls_2", "cotton_candy", "market_stalls_3", "watercycling_rental", "market_stalls_4", "market_stalls_5", "bumper_cars", "market_stalls_6", "salesman_on_the_beach", "market_stalls_7", "market_stalls_8", "bungy_trampoline", "beach_hotel", "large_parking", "shooting_gallery", "hotel_on_water" };
	public static final String[] COMMUNITY = { "church", "policestation", "christmastree", "christmasstable", "fireworks", "lighthouse", "firedepartment", "school", "weddingchapel", "hospital", "soccerstadium", "playground", "baseballfield", "ferriswheel", "daycare", "library", "cityhall", "theatre", "museum", "university", "circus", "highschool", "observatory", "taj_mahal", "clocktower", "eiffel_tower", "prison", "statue_liberty", "opera", "parthenon", "bigben_clocktower", "golfcourse1", "sydney_opera", "beachvolleyball", "moscow_kremlin", "golfcourse2", "pisa", "buddha", "colosseum", "modern_museum", "carousel", "beach_playground", "rollercoaster" };
	public static final String[] DECORATION = { "statue", "modernsculpture", "smallpark1", "smallpark2", "mediumpark1", "mediumpark2", "largepark", "largepark2", "roses", "lavender", "fountain", "flowers", "plaza", "fishermans_boat", "beach_beds", "sand_castle", "umbrella", "palm_tree", "tree_palm", "tree_palms", "cactus1", "cactus2", "cactus3", "tree1", "tree2", "tree3", "tree4", "tree5", "tree6" };
	
	/**
	 * Set by setWarehouseId. build() takes the warehouse branch only while this is non-null and
	 * then clears it, so a second build() uses the normal placement branches.
	 */
	private Integer warehouseId;
	private boolean isTree = false;
	private int     envPoints = 0;
	/**
	 * Kept as a path so getAlphaBitmap can load the construction mask; constructionImage holds the
	 * same picture as a sprite for state 2.
	 */
	private String  constructionImageFilePath;
	private Image   constructionImage;
	
	public GridObject( Integer dbId, String key, int state )
	{
		super(dbId, key, state);
		
		// This is a prefix test only: "tree1" and "tree_palms" count as trees, but "palm_tree"
		// does not.
		this.isTree = key.startsWith("tree");
		// The 0 passed to F.toInt is the default used here for the environmental points.
		this.envPoints = F.toInt(SSActivity.game.getObjectProperty(key, "envPoints"), 0);
		// A crane value of 0 selects the yard artwork. For example, a 2x3 building with crane 0
		// gets images/construction_yard_2_3.png.
		String crane = F.toInt(SSActivity.game.getObjectProperty(key, "crane"), 0) == 0 ? "yard" : "crane";
		this.constructionImageFilePath = "images/construction_"+crane+"_"+this.getBlocksSizeX()+"_"+this.getBlocksSizeY()+".png";
		constructionImage = Image.fromCache("images/construction_"+crane+"_"+this.getBlocksSizeX()+"_"+this.getBlocksSizeY()+".png");
	}
	
	
	@Override
	public void finalize()
	{
		// Exceptions from the superclass finalizer are swallowed so the two references below are
		// still cleared.
		try
		{
			super.finalize();
		}
		catch ( Throwable e )
		{
			
		}
		
		this.constructionImage = null;
		this.warehouseId = null;
	}
	
	public void setWarehouseId( Integer id )
	{
		this.warehouseId = id;
	}
	
	public int getUpgradeMaxLevel() { return 5; }
	public String getKeyWithLevel( int upgrade_level ) { return key; }
	/**
	 * In state 2 the alpha mask comes from the construction artwork rather than the level image,
	 * which matches the sprite that setState shows. Mirrored objects get a mirrored copy.
	 */
	public Bitmap getAlphaBitmap()
	{
		Bitmap alphaBitmap = ObjectManager.getAlphaBitmapUnscaled(key, this.getCurrentUpgradeLevel());
		if ( this.getState() == 2 )
			alphaBitmap = ResourceManager.getAlphaBitmapUnscaled(this.constructionImageFilePath);
		return this.isMirrored() ? F.mirrorImage(alphaBitmap) : alphaBitmap;
	}
	
	public int getEnvironmentalPoints() { return this.envPoints; }
	public boolean isTree() { return this.isTree; }
	public boolean mayPutInWarehouse() { return true; }
	public boolean isWithinBounds() { return Game.grid.isWithinBounds(gridX, gridY); }
	
	public long getConstructionTime()
	{
		// While the tutorial is unfinished and the level is 3 or below, the time is 0. build()
		// then skips the timer and the build sound and sets state 3 directly.
		return !Tutorial.isFinished() && GameState.getLevel() <= 3 ? 0 : super.getConstructionTime();
	}
	
	public void setState( int state )
	{
		super.setState(state);
		
		// Reads the state back instead of using the argument, so the value super.setState stored
		// decides whether the construction sprite is shown.
		if ( this.getState() == 2 )
			this.setSprite(constructionImage);
	}
	
	public void putInWareHouse()
	{
		// Only objects in state 3 can be stored. DataManager receives the object before demolish()
		// runs.
		if ( this.getState() == 3 )
		{
			((DataManager)GameActivity.dcm).putInWarehouse( this );
			this.demolish();
		}
	}
	
	public boolean click()
	{
		boolean clicked = false;
		// In destroy mode a tap toggles the demolition mark on visible state-3 objects. In default
		// mode any state except 1 opens the building panel on the UI thread, unless a panel is
		// already open. The return value tells the caller whether the tap was used.
		if ( SSActivity.instance.getMode() == SSActivity.Mode.DESTROY && this.getState() == 3 && this.isVisible() )
		{
			this.setMarkForDemolishing( !this.isMarkedForDemolishing() );
			clicked = true;
		}
		else if ( this.getState() != 1 && SSActivity.instance.getMode() == SSActivity.Mode.DEFAULT && !Building.isOpen())
		{
			final GridObject gridObject = this;
			Game.executeOnUiThread(new Runnable()
			{
				public void run()
				{
					Building.showObject(gridObject);
				}
			});
			clicked = true;
		}
		
		return clicked;
	}
	
	// note: this function only finds a valid spot, it does not check if we can afford to build it
	public void findSuitableBuildSpot()
	{
		// very inefficient algorithm, but works good.
		// center on the viewport. if we can't be built there, start looking in growing rings around that spot
		this.centerOnViewport();
		// The ring search runs only when the viewport-centre spot is rejected and the object has
		// grid coordinates.
		if ( !this.isValidLocation() )
		{
			Integer origin_x = this.getGridX(), origin_y = this.getGridY();
			if ( origin_x != null && origin_y != null )
			{
				// Rings grow up to 69 steps, and every loop level also stops as soon as
				// found_coordinates becomes true.
				final int max_distance = Math.max(68, 68) + 1;
				boolean found_coordinates = false;
				// Each ring scans the square origin±distance, clipped to 0..68, but tests only its
				// border cells. For example, origin (10,10) at distance 1 tests the eight
				// surrounding cells, lowest x first, and the first valid one wins.
				for ( int distance = 1; distance <= max_distance && !found_coordinates; distance++ )
					for ( int tmp_x = Math.max(0, origin_x - distance); tmp_x <= Math.min(68, origin_x + distance) && !found_coordinates; tmp_x++ )
						for ( int tmp_y = Math.max(0, origin_y - distance); tmp_y <= Math.min(68, origin_y + distance) && !found_coordinates; tmp_y++ )
							if ( (( tmp_x == origin_x - distance || tmp_x == origin_x + distance ) || ( tmp_y == origin_y - distance || tmp_y == origin_y + distance ))
								&& this.isValidLocation( tmp_x, tmp_y ) )
							{
								origin_x = tmp_x;
								origin_y = tmp_y;
								found_coordinates = true;
							}
				
				if ( found_coordinates )
				{
					// If no valid cell is found, the object stays at the viewport centre.
					this.setCoordinates( origin_x, origin_y );
					this.focus(false);
				}
			}
		}
	}
	
	public long getGoldCostWhenMaximumReached()
	{
		return ObjectManager.getGoldCostWhenMaximumReached(key);
	}
	
	/**
	 * returns false if the object could not be built.
	 */
	@Override
	public boolean build()
	{
		// Warehouse restore: nothing is charged, the state goes straight to 3, and the warehouse
		// entry is removed before tiles are claimed. Null tiles are skipped.
		if ( this.warehouseId != null )
		{
			if ( !this.isValidLocation() )
				return false;
			((DataManager)GameActivity.dcm).removeFromWarehouse( this.warehouseId );
			this.setState(3);
			int start_x = this.getGridX(), start_y = this.getGridY();
			
			for ( int x = start_x; x < start_x + this.getBlocksSizeX(); x++ )
				for ( int y = start_y; y < start_y + this.getBlocksSizeY(); y++ )
				if ( Game.grid.getTile(x, y) != null )
				{
					Game.grid.getTile(x, y).placeObject(this);
				}
			
			this.warehouseId = null;
			
			this.saveToDb();
			
            return true;
		}
		else
		{
		
			final Grid grid = SSActivity.game.getGrid();
			// Charging, rewards and tracking happen only in this branch. It falls through to
			// return false if the location is invalid, the object is locked or the player cannot
			// afford it.
			if ( this.oldLocation == null && !this.constructionComplete )
			{
				if ( this.isValidLocation() && !this.isLocked() && this.iCanAffordToBuildThis() )
				{
					// first create labels
					if ( this.getConstructionXP() > 0 )
					{
						ArrayList<ProfitLabel> pairs = new ArrayList<ProfitLabel>();
						pairs.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), this.getConstructionXP()));
						this.createLabels(pairs);
						this.animateProfitLabels();
					}
					
					// All three currencies are subtracted, even when a cost is 0, before any tile
					// is claimed.
					SSActivity.game.substractCash(this.getConstructionCash());
					SSActivity.game.substractGold(this.getConstructionGold());
					SSActivity.game.substractDiamonds(this.getConstructionDiamonds());
					SSActivity.game.addXP(this.getConstructionXP());
	
					// hide calltoaction
					this.icon.setImagePath("images/icon_transparent.png");
	
					// create achievement progress update
					RewardManager.objectBuilt(this);
					
					// Tracking prefers gold, so a building that costs both gold and cash is
					// reported only as a gold event.
					if (this.getConstructionGold() > 0)
					{
						GameActivity.trackGoldEvent(this.getKey(), this.getConstructionGold());
						Game.goldSpentOnConstruction(this.getKey(), this.getConstructionGold());
					}
					else if (this.getConstructionCash() > 0)
					{
						GameActivity.trackCashEvent(this.getKey(), this.getConstructionCash());
					}
					
					Game.buildingConstructed(this.getKey());
					
					int start_x = this.gridX, start_y = this.gridY;
	
					for ( int x = start_x; x < start_x + this.getBlocksSizeX(); x++ )
						for ( int y = start_y; y < start_y + this.getBlocksSizeY(); y++ )
						grid.getTile(x, y).placeObject(this);
	
					// if we don't have any construction time, we want to skip directly to state 3,
					// so we handle the animation here.
					if ( this.getConstructionTime() > 0 )
					{
						SoundManager.playSfx("build");
						this.startConstruction();
						this.setState(2);
					}
					else
						this.setState(3);
					
					// The z-order is refreshed after the tiles and state are set, and then the new
					// object is saved.
					this.setZindex();
					this.saveToDb();
					return true;
				}
			}
			// already constructed or being moved: only place it on a valid location
			else
			{
				if ( this.isValidLocation() )
				{
					// Unlike the other two branches, this branch does not call saveToDb.
					this.setState(3);
					
					int start_x = this.gridX, start_y = this.gridY;
					
					for ( int x = start_x; x < start_x + this.getBlocksSizeX(); x++ )
						for ( int y = start_y; y < start_y + this.getBlocksSizeY(); y++ )
						if ( grid.getTile(x, y) != null )
							grid.getTile(x, y).placeObject(this);
	
					this.setZindex();
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean startUpgrade()
	{
		// RewardManager and Game hooks fire only when the superclass accepted the upgrade.
		boolean upgraded = super.startUpgrade();
		if ( upgraded )
		{
			RewardManager.objectUpgraded(this);
			Game.buildingUpgraded(this.getKey());
		}
		return upgraded;
	}
	
	public boolean startDemolish()
	{
		// Same pattern as startUpgrade: the notifications fire only on success.
		boolean destroyed = super.startDemolish();
		if ( destroyed )
		{
			RewardManager.objectDemolished(this);
			Game.buildingDestroyed(this.getKey());
		}
		return destroyed;
	}
	
	public long getSpeedUpCostCash()
	{
		String useOldSpeedupFormula;
		useOldSpeedupFormula = SSActivity.dcm.getApiProperty("use_old_speedup_formula", null);
		// The doubled cash price applies unless the API property is "true" (trimmed,
		// case-insensitive). A missing property also doubles it.
		return ( useOldSpeedupFormula != null && useOldSpeedupFormula.trim().equalsIgnoreCase("true") ) ?
				super.getSpeedUpCostCash() : 2 * super.getSpeedUpCostCash();
	}
	
	
	public long getSpeedUpCostGold()
	{
		String useOldSpeedupFormula;
		useOldSpeedupFormula = SSActivity.dcm.getApiProperty("use_old_speedup_formula", null);
		if ( useOldSpeedupFormula != null && useOldSpeedupFormula.trim().equalsIgnoreCase("true") )
		{
			return super.getSpeedUpCostGold();
		}
		else
		{
			// Worked example: a 36000 s build gives cost_hour 60 and a root term of about 18.97,
			// so the full price is about 8.50 gold. With 17999 s left, percent_left is
			// 18000*100/36000 = 50, and the charge is (long)4.25 = 4.
			long gold = 0, percent_left = 0, seconds_total = 0;
			double cost_hour = 0, cost_root_hours = 0, cost_in_gold = 0;
			
			// we want to get the time of complete construction, not what we have left.
			if ( state == 2 && constructionTimer != null && constructionTimer.getTimeLeftSeconds() > 0 )
				seconds_total = this.getConstructionTime();
			else if ( state == 4 && upgradeTimer != null && upgradeTimer.getTimeLeftSeconds() > 0 )
				seconds_total = this.getUpgradeTime();
			else if ( state == 5 && demolishTimer != null && demolishTimer.getTimeLeftSeconds() > 0 )
				seconds_total = this.getDemolishTime();
			// E=(6*t/3600+MIN(50; SQRT(t/3600)*6)+6)/10, at least 1
			cost_hour = 6.0 * seconds_total / 3600.0;
			// The root term reaches its cap of 50 at about 69.4 hours.
			cost_root_hours = Math.min(50.0, Math.sqrt( seconds_total / 3600.0 ) * 6.0 );
			cost_in_gold = Math.max(1.0, ( cost_hour + cost_root_hours + 6.0 ) / 10.0 );
			
			// nothing is running, so there is nothing to speed up
			if ( seconds_total <= 0 )
				gold = 0;
			else
			{
				// only the share of the full cost that matches the time left (plus one second) is charged
				percent_left = 100;
				
				if ( state == 2 && constructionTimer != null && constructionTimer.getTimeLeftSeconds() > 0 )
					percent_left = ( ( constructionTimer.getTimeLeftSeconds() + 1 ) * 100 ) / this.getConstructionTime();
				else if ( state == 4 && upgradeTimer != null && upgradeTimer.getTimeLeftSeconds() > 0 )
					percent_left = ( ( upgradeTimer.getTimeLeftSeconds() + 1 ) * 100 ) / this.getUpgradeTime();
				else if ( state == 5 && demolishTimer != null && demolishTimer.getTimeLeftSeconds() > 0 )
					percent_left = ( ( demolishTimer.getTimeLeftSeconds() + 1 ) * 100 ) / this.getDemolishTime();
				
				// percent_left is truncated by integer division and capped at 100. The outer max
				// keeps the charge at 1 gold or more while a timer is running.
				gold = (long)Math.max(1.0, Math.min(100, percent_left) * cost_in_gold / 100.0 );
			}
			
			return gold;
		}
	}
	
	
	public boolean speedUp( long avoidseconds )
	{
		// RewardManager is notified only when the superclass speed-up succeeded.
		boolean speedup = super.speedUp(avoidseconds);
		if ( speedup )
			RewardManager.speedUpMaxExecuted( this );
		return speedup;
	}
	
	public String getImageFileName( Integer level, Integer imageIndex, Integer frame, boolean preview, boolean gray )
	{
		// Artwork names come from ObjectManager by key. getKeyWithLevel likewise ignores the level
		// and returns the key.
		return ObjectManager.getImageFileName(this.key, level, imageIndex, frame, preview, gray);
	}
}
