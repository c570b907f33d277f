/*
 * Keeps the player's running game state in static fields: currencies, XP, city statistics and the
 * list of placed buildables, with each change mirrored into game-state properties of
 * GameActivity.dcm. init counts a login session and calls restoreVariables, which reloads
 * currencies from the store and seeds starting amounts when all of them are zero. addUnit and
 * removeUnit change the master units list and raise unitsChanged, so getUnits rebuilds the copy
 * that every other method iterates. toHashMap packs units and stored totals into a save request
 * map, and the toggle methods switch the view between default, upgrade labels and bare surfaces.
 */
package game;

import common.F;

import data.DataCollection;

import definitions.LevelDefinition;

import drawables.Image;

import engine.GameActivity;
import engine.SSActivity;

import gui.LevelUp;

import interfaces.Buildable;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import managers.ObjectManager;
import managers.RewardManager;

import objects.Commercial;
import objects.GridObject;
import objects.Icon;
import objects.MovingUnit;
import objects.Residential;
import objects.StaticUnit;
import objects.Track;
import objects.WishingWell;

public class GameState 
{
	/**
	 * Per-key building counts built from stored records before loading completes; countFacilities
	 * fills it once and this class never rebuilds or clears it.
	 */
	private static HashMap<String, Integer> FACILITIES;
	
	/**
	 * Dirty flag for units: set after every change so the next getUnits call copies the list
	 * again.
	 */
	private static boolean unitsChanged = false;
	
	/**
	 * Cached user key; getUserKey reloads it from the store while it is null or empty.
	 */
	private static String userKey = null; 
	/**
	 * Currency and XP totals; every method that changes one writes it back under the property of
	 * the same name.
	 */
	private static long cash = 0;
	private static long gold = 0;
	private static long diamonds = 0;
	private static long xp = 0;
	/**
	 * City statistics recomputed by updateCityStats and stored under the same names with a leading
	 * underscore.
	 */
	private static long jobs = 0;
	private static long employees = 0;
	private static long roomforpeople = 0;
	private static long tenants = 0;
	private static long population = 0;
	private static long envscore = 0;
	
	/**
	 * Starting amounts, applied only when loaded cash, gold, diamonds and xp are all zero.
	 */
	private static final int initCash = 100000, initCashPremium = 150000;
	private static final int initGold = 75, initGoldPremium = 200;
	
	/**
	 * units is the master list; unitsClone is the copy handed out by getUnits, so loops over it
	 * are not disturbed when units changes.
	 */
	private static ArrayList<Buildable> unitsClone = new ArrayList<Buildable>();
	private static ArrayList<Buildable> units = new ArrayList<Buildable>();
	
	public static void init()
	{
		long now = F.getYYYYMMDDHHSS();
		long lastlogin = F.toLong(GameActivity.dcm.getGameStateProperty("lastsession", null), 0);
		
		// A new session is counted when there is no stamp or at least 900 seconds have passed
		// since it; reopening after 10 minutes leaves both sessions and lastsession unchanged, so
		// the stamp marks the last counted session.
		if (lastlogin == 0 || F.getSecondsDiff(lastlogin, now) >= 15 * 60)
		{
			int logincount = F.toInt(GameActivity.dcm.getGameStateProperty("sessions", null), 0);
			
			GameActivity.dcm.setGameStateProperty("sessions", logincount + 1);
			GameActivity.dcm.setGameStateProperty("lastsession", now + "");
		}
		
		// This also empties units, so objects must be added again after init.
		restoreVariables();
		
		GameActivity.dcm.setGameStateProperty("rewardForInactivityStamp", "0");
	}
	
	public static HashMap<String, String> toHashMap()
	{
		// Groups unit descriptors under the file name of their sprite asset.
		HashMap<String, ArrayList<String>> temp = new HashMap<String, ArrayList<String>>();
		
		ArrayList<Buildable> objects = getUnits();
		
		for (Buildable object : objects)
		{
			if (object instanceof StaticUnit)
			{
				StaticUnit unit = (StaticUnit) object;
				
				// Units without a sprite are left out; removeUnit sets the sprite to null.
				if (unit.getSprite() == null)
				{
					continue;
				}
				
				// Mirrored is written as 1 or 0, and the other values go through %s as they are.
				String data = String.format("{x:%s,y:%s,z:%s,s:%s,m:%s}", 
						unit.getX(), unit.getY(), unit.getZindex(), unit.getState(), unit.isMirrored() ? "1" : "0");
				
				// Assumes every unit sprite is an Image.
				String path = ((Image) unit.getSprite()).getAssetPath();
				
				String[] split = path.split("/");
				
				// The key is the last path segment, so "images/house.png" groups under
				// "house.png".
				String key = split[split.length - 1];
				
				if (!temp.containsKey(key)) 
				{
					temp.put(key, new ArrayList<String>());
				}
				
				ArrayList<String> list = temp.get(key);
				
				list.add(data);
			}
		}
		
		ArrayList<String> result = new ArrayList<String>();
		
		// Each group becomes key(descriptor,descriptor,...); HashMap order is not defined, so
		// group order can differ between saves.
		for (String key : temp.keySet())
		{
			ArrayList<String> list = temp.get(key);
			
			result.add(key + "(" + F.toString(list, ",") + ")");
		}
		
		String island = F.toString(result, ","); 
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("action", "savegame");
		map.put("userKey", GameActivity.dcm.getGameStateProperty("userKey", ""));
		
		// The level is derived from stored xp, falling back to 1 when F.toInt cannot read it.
		map.put("level", LevelDefinition.getLevelByXP(
				F.toInt(GameActivity.dcm.getGameStateProperty("xp", null), 1)) + "");
		
		// Values come back from the store as strings, empty when missing.
		map.put("cash", GameActivity.dcm.getGameStateProperty("cash", ""));
		map.put("gold", GameActivity.dcm.getGameStateProperty("gold", ""));
		map.put("diamonds", GameActivity.dcm.getGameStateProperty("diamonds", ""));
		map.put("xp", GameActivity.dcm.getGameStateProperty("xp", ""));
		map.put("sessions", GameActivity.dcm.getGameStateProperty("sessions", ""));
		
		// The request keys are lowercase while the stored keys are camelCase.
		map.put("goldspent", GameActivity.dcm.getGameStateProperty("goldSpent", ""));
		map.put("cashspent", GameActivity.dcm.getGameStateProperty("cashSpent", ""));
		map.put("diamondsspent", GameActivity.dcm.getGameStateProperty("diamondsSpent", ""));
		
		long minutesPlayed = Game.getTotalMinutesPlayedStatic();
		
		// minutesplayed is only sent when positive.
		if (minutesPlayed > 0)
		{
			map.put("minutesplayed", String.valueOf(minutesPlayed));
		}
		
		// WISHING WELL
		map.put("wwused", String.valueOf(WishingWell.getAmountUsed()));
		map.put("wwcash", String.valueOf(WishingWell.getTotalCashProfit()));
		map.put("wwgold", String.valueOf(WishingWell.getTotalGoldProfit()));
		map.put("wwxp", String.valueOf(WishingWell.getTotalXpProfit()));
		
		// With no drawable units, island is empty and the key is omitted.
		if (island != null && !island.trim().equals(""))
		{
			map.put("island", island);
		}
		
		return map;
	}
	
	public static boolean islandChangedSinceLastSave()
	{
		// Only the exact value 1 counts as changed.
		return F.toInt(GameActivity.dcm.getGameStateProperty("islandHasChanged", "0"), 0) == 1;
	}
	
	public static void islandSaved()
	{
		GameActivity.dcm.setGameStateProperty("islandHasChanged", "0");
	}
	
	public static void islandChanged()
	{
		// Changes are ignored until loading completes, so rebuilding the island from saved data
		// does not mark it as changed.
		if (Game.isLoadingCompleted())
		{
			GameActivity.dcm.setGameStateProperty("islandHasChanged", "1");
		}
	}
	
	public static long getHourlyCashProfit()
	{
		double profit = 0;
		
		// Iterates a copy of the snapshot so the clear below does not empty the list getUnits
		// shares.
		ArrayList<Buildable> units = (ArrayList<Buildable>) getUnits().clone();
		
		for (Buildable unit : units)
		{
			if (unit instanceof Commercial)
			{
				profit += ((Commercial) unit).getCashProfitPerHour();
			}
		}
		
		units.clear();
		
		// The new floored total is stored, but the larger of old and new is returned: with 500
		// stored and 420.7 now, 420 is stored and 500 returned, and the next call returns 420 if
		// nothing changed.
		long oldValue = F.toLong(Game.dcm.getGameStateProperty("HOURLY_CASH_PROFIT"), 0);
		long result = (long) Math.floor(profit);
		
		Game.dcm.setGameStateProperty("HOURLY_CASH_PROFIT", result);
		
		return Math.max(result, oldValue);
	}
	
	public static void clear()
	{
		MovingUnit.clearAllObjects();
		
		// Empties the master list in place; the flag makes the next getUnits call copy it again.
		units.clear();
		
		unitsChanged = true;
	}
	
	public static Integer getUserId()
	{
		// With null as the fallback, a missing or unreadable id yields null.
		return F.toInt(GameActivity.dcm.getGameStateProperty("userId"), null);
	}
	
	public static String getUserKey()
	{
		if (userKey == null || userKey.equals(""))
		{
			userKey = GameActivity.dcm.getGameStateProperty("userKey", null);
		}
		
		return userKey;
	}
	
	public static long getPopulation()
	{
		return population;
	}
	
	public static long getRoomForPeople()
	{
		return roomforpeople;
	}
	
	public static long getTenants()
	{
		return tenants;
	}
	
	public static long getEmployees()
	{
		return employees;
	}
	
	public static long getJobs()
	{
		return jobs;
	}
	
	public static long getEnvironmentalScore()
	{
		return envscore;
	}
	
	public static void restoreVariables()
	{
		// A fresh empty list with the flag set, so getUnits stops returning the old snapshot.
		units = new ArrayList<Buildable>();
		unitsChanged = true;
		userKey = GameActivity.dcm.getGameStateProperty("userKey", null);
		
		// Reset the "we miss you" flag
		GameActivity.dcm.setGameStateProperty("weMissYou", "");

		cash = F.toLong(GameActivity.dcm.getGameStateProperty("cash", null), 0);
		gold = F.toLong(GameActivity.dcm.getGameStateProperty("gold", null), 0);
		diamonds = F.toLong(GameActivity.dcm.getGameStateProperty("diamonds", null), 0);
		xp = F.toLong(GameActivity.dcm.getGameStateProperty("xp", null), 0);
		
		// All four zero is treated as a new game: stored objects are initialised only when none
		// exist, then cash and gold get the premium or normal starting amount.
		if (cash == 0 && gold == 0 && xp == 0 && diamonds == 0)
		{
			if (GameActivity.dcm.getObjectCount() == 0)
			{
				GameActivity.dcm.initData();
			}
			
			cash = GameActivity.isPremium() ? initCashPremium : initCash;
			gold = GameActivity.isPremium() ? initGoldPremium : initGold;
		}
		
		// Negative totals are raised to zero and written back together with the seeded values.
		cash = Math.max(0, cash);
		gold = Math.max(0, gold);
		diamonds = Math.max(0, diamonds);
		xp = Math.max(0, xp);
		
		GameActivity.dcm.setGameStateProperty("cash", cash);
		GameActivity.dcm.setGameStateProperty("gold", gold);
		GameActivity.dcm.setGameStateProperty("diamonds", diamonds);
		GameActivity.dcm.setGameStateProperty("xp", xp);
	}
	
	public static void reset()
	{
		// Blanking the properties makes restoreVariables read zeros and seed the starting amounts
		// again.
		GameActivity.dcm.setGameStateProperty("cash", "");
		GameActivity.dcm.setGameStateProperty("gold", "");
		GameActivity.dcm.setGameStateProperty("diamonds", "");
		GameActivity.dcm.setGameStateProperty("xp", "");
		
		cash = 0;
		gold = 0;
		diamonds = 0;
		xp = 0;
		
		restoreVariables();
	}
	
	public static boolean allProfitIsCollectable(int delayMinutes)
	{
		long now = F.getYYYYMMDDHHSS();
		// Cutoff is delayMinutes * 60 seconds before now; profit stamped before it counts as
		// collectable.
		long timeInPast = F.reduceSeconds(now, delayMinutes * 60);
		int total = 0, collectable = 0;
		
		ArrayList<DataCollection.Record> records = GameActivity.dcm.getObjects();
		
		for (DataCollection.Record record : records)
		{
			if (record == null)
			{
				continue;
			}
			
			// Records with no key cannot be classified and are skipped.
			if (record.getValue("key") == null)
			{
				continue;
			}
			
			if (ObjectManager.isCommercial(record.getValue("key")))
			{
				// Commercial records without a positive stamp count toward neither total.
				long timeStamp = F.toLong(record.getValue("profitTimeStamp"), 0);
				
				if (timeStamp > 0)
				{
					total++;
				}
				
				if (timeStamp > 0 && timeStamp < timeInPast)
				{
					collectable++;
				}
			}
		}
		
		records.clear();
		
		// Needs more than five stamped commercial buildings, all older than the cutoff: 6 of 6
		// gives true, while 5 of 5 or 6 of 7 give false.
		return total > 5 && total == collectable; 
	}
	
	public static void toggleUpgradeLabels()
	{
		// Leaving the surfaces view first makes units visible again and sets DEFAULT, so the check
		// below then switches to UPGRADES.
		if (SSActivity.instance.getViewType() == SSActivity.ViewType.SURFACES)
		{
			toggleBuildings();
		}
		
		if (SSActivity.instance.getViewType() == SSActivity.ViewType.UPGRADES)
		{
			SSActivity.instance.setViewType(SSActivity.ViewType.DEFAULT);
		}
		else
		{
			SSActivity.instance.setViewType(SSActivity.ViewType.UPGRADES);
		}
		
		ArrayList<Buildable> list = getUnits();
		
		for (int i = 0, len = list.size(); i < len; i++)
		{
			// Only state-3 static units with an icon get labels; roads, community buildings and
			// decorations are skipped.
			if (list.get(i) instanceof StaticUnit)
			{
				StaticUnit object = (StaticUnit) list.get(i);
				
				Icon icon = object.getIcon();
				
				if (icon == null)
				{
					continue;
				}
				
				if (object.isRoad())
				{
					continue;
				}
				
				if (ObjectManager.isCommunity(object.getKey()))
				{
					continue;
				}
				
				if (ObjectManager.isDecoration(object.getKey()))
				{
					continue;
				}
				
				if (object.getState() == 3)
				{
					// In upgrade view, units that may upgrade or already have been upgraded show
					// their level icon for levels 0 to 5; higher levels keep their icon, and every
					// other case gets the transparent icon.
					if (SSActivity.instance.getViewType() == SSActivity.ViewType.UPGRADES && (object.mayUpgrade() || object.getCurrentUpgradeLevel() != 0))
					{
						if (object.getCurrentUpgradeLevel() == 0)
						{
							icon.setImagePath("images/icon_level0.png");	
						}
						else if (object.getCurrentUpgradeLevel() == 1)
						{
							icon.setImagePath("images/icon_level1.png");	
						}
						else if (object.getCurrentUpgradeLevel() == 2)
						{
							icon.setImagePath("images/icon_level2.png");	
						}
						else if (object.getCurrentUpgradeLevel() == 3)
						{
							icon.setImagePath("images/icon_level3.png");	
						}
						else if (object.getCurrentUpgradeLevel() == 4)
						{
							icon.setImagePath("images/icon_level4.png");	
						}
						else if (object.getCurrentUpgradeLevel() == 5)
						{
							icon.setImagePath("images/icon_level5.png");	
						}
					}
					else
					{
						icon.setImagePath("images/icon_transparent.png");
					}
				}
			}
		}
	}
	
	public static void toggleBuildings()
	{
		if (SSActivity.instance.getViewType() == SSActivity.ViewType.SURFACES)
		{
			SSActivity.instance.setViewType(SSActivity.ViewType.DEFAULT);
		}
		else
		{
			SSActivity.instance.setViewType(SSActivity.ViewType.SURFACES);
		}
		
		ArrayList<Buildable> list = getUnits();
		
		for (int i = 0, len = list.size(); i < len; i++)
		{
			Buildable object = list.get(i);
			
			// Tracks and state-1 units keep their visibility; every other unit is hidden in the
			// surfaces view and shown otherwise.
			if (object instanceof Track)
			{
				continue;
			}
			
			if (object.getState() == 1)
			{
				continue;
			}
			
			object.setVisible(SSActivity.instance.getViewType() != SSActivity.ViewType.SURFACES);
		}
	}
	
	public static Buildable getDraggingObject()
	{
		ArrayList<Buildable> dragging = getDraggingObjects();
		// getDraggingObjects never returns null, so the later clear is reached with a list; only
		// the first dragged unit is returned.
		Buildable result = dragging == null || dragging.size() == 0 ? null : dragging.get(0);
		
		// Clears only the temporary list built for this call.
		dragging.clear();
		
		return result;
	}
	
	public static ArrayList<Buildable> getDraggingObjects()
	{
		ArrayList<Buildable> dragging = new ArrayList<Buildable>();
		
		try 
		{
			ArrayList<Buildable> list = getUnits();
			
			for (int i = 0, len = list.size(); i < len; i++)
			{
				Buildable object = list.get(i);
				
				if (object == null)
				{
					continue;
				}
				
				if (!object.isVisible())
				{
					continue;
				}
				
				// State 1 is the dragged state here; invisible units are not reported even in that
				// state.
				if (object.getState() == 1)
				{
					dragging.add(object);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the units collected so far are returned.
			F.debug(e);
		}
		
		return dragging;
	}
	
	public static void releaseDraggedObjects()
	{
		// Leaves dragging mode before the dragged units are resolved.
		if (SSActivity.instance.getMode() == SSActivity.Mode.DRAGGING)
		{
			SSActivity.instance.setMode(SSActivity.Mode.DEFAULT);
		}
		
		try
		{
			ArrayList<Buildable> list = getUnits();
			
			for (int i = 0, len = list.size(); i < len; i++)
			{
				Buildable object = list.get(i);
				
				if (object == null)
				{
					continue;
				}
				
				if (object instanceof StaticUnit)
				{
					if (object.getState() == 1)
					{
						StaticUnit unit = ((StaticUnit) object);
						
						// A moved unit returns to its old location, while a new unit with no
						// previous place is removed.
						if (unit.getOldLocation() != null)
						{
							unit.putBack();
						}
						else
						{
							removeUnit(unit);
						}
					}
				}
			}
		}
		catch (ConcurrentModificationException e)
		{
			// On this exception the whole pass restarts.
			releaseDraggedObjects();
		}
	}
	
	public static void updateCityStats()
	{
		try 
		{
			int job_counter = 0;
			int employee_counter = 0;
			int room_counter = 0;
			int tenant_counter = 0;
			int env_counter = 0;
			
			ArrayList<Buildable> list = getUnits();
			
			for (int i = 0, len = list.size(); i < len; i++)
			{
				Buildable object = list.get(i);
				
				if (object == null)
				{
					continue;
				}

				// States 2 and 5, new unsaved units in state 1 (no id) and units with options
				// disabled add nothing.
				if (object.getState() == 2 || object.getState() == 5)
				{
					continue;
				}
				
				if (object.getState() == 1 && object.getId() == null)
				{
					continue;
				}
				
				if (object.disableOptions())
				{
					continue;
				}
				
				if (object instanceof Commercial)
				{
					job_counter += ((Commercial) object).getJobs();
					employee_counter += ((Commercial) object).getCurrentEmployees();
				}
				else if (object instanceof Residential)
				{
					room_counter += ((Residential) object).getRoomForPeople();
					tenant_counter += ((Residential) object).getCurrentTenants();
				}
				
				if (object instanceof GridObject)
				{
					if (((GridObject) object).getEnvironmentalPoints() > 0)
					{
						// Environmental points count when the building has a road or does not need
						// one.
						if (object.hasRoad() || !object.checkForRoad())
						{
							env_counter += ((GridObject) object).getEnvironmentalPoints();
						}
					}
				}
			}
			
			// Population is the larger of employees and tenants: 40 employees and 55 tenants give
			// 55.
			int pop_counter = Math.max(employee_counter, tenant_counter);
			
			// Reward notifications run before the fields are updated, so they compare against the
			// previous values.
			if (pop_counter != population)
			{
				RewardManager.populationUpdated(pop_counter);
			}
			
			if (employee_counter != employees)
			{
				RewardManager.employeesUpdated(employee_counter);
			}
			
			// Each stat is stored only when it changed.
			if (job_counter != jobs)
			{
				jobs = job_counter;
				GameActivity.dcm.setGameStateProperty("_jobs", jobs + "");
			}
			
			if (employees != employee_counter)
			{
				employees = employee_counter;
				GameActivity.dcm.setGameStateProperty("_employees", employees + "");
			}
			
			if (roomforpeople != room_counter)
			{
				roomforpeople = room_counter;
				GameActivity.dcm.setGameStateProperty("_roomforpeople", roomforpeople + "");
			}
			
			if (tenants != tenant_counter)
			{
				tenants = tenant_counter;
				GameActivity.dcm.setGameStateProperty("_tenants", tenants + "");
			}
			
			if (envscore != env_counter)
			{
				envscore = env_counter;
				GameActivity.dcm.setGameStateProperty("_envscore", envscore + "");
			}
			
			if (population != pop_counter)
			{
				population = pop_counter;
				GameActivity.dcm.setGameStateProperty("_population", population + "");
			}
		} 
		catch (Exception e) 
		{
			F.debug(e);
		}
	}
	
	public static int getLevel()
	{
		return LevelDefinition.getLevelByXP(xp);
	}
	
	public static int getLevelProgress()
	{
		int level = GameState.getLevel();
		
		LevelDefinition nextLevel = new LevelDefinition(level + 1);
		LevelDefinition thisLevel = new LevelDefinition(level);
		
		// Percentage between this level's XP threshold and the next: thresholds 1000 and 1500 with
		// 1250 xp give 50; the top level always gives 100.
		return level == LevelDefinition.MAX ? 100 : (int) ((xp - thisLevel.getXP()) * 100 / (nextLevel.getXP() - thisLevel.getXP()));
	}
	
	public static String getLevelProgressAsString()
	{
		int index = GameState.getLevel();
		
		LevelDefinition nextLevel = new LevelDefinition(index + 1);
		LevelDefinition thisLevel = new LevelDefinition(index);

		// Shows "gained / needed" for the current level, or the maxed_out string at the top level.
		return LevelDefinition.getLevelByXP(xp) == LevelDefinition.MAX ?
				GameActivity.string("maxed_out") : 
					F.numberFormat(xp - thisLevel.getXP(), false) + " / " + F.numberFormat(nextLevel.getXP() - thisLevel.getXP(), false);
	}
	
	public static int countFacilities(String key)
	{
		int amount = 0;

		
		// After loading, counts live units with the key in states 2, 3 or 4.
		if (Game.isLoadingCompleted())
		{
			ArrayList<Buildable> list = getUnits();
			
			for (int i = 0, len = list.size(); i < len; i++)
			{
				Buildable object = list.get(i);
				
				if (object.getKey() != null)
				{
					if (object.getKey().equals(key))
					{
						if (object.getState() == 3 || object.getState() == 4 || object.getState() == 2)
						{
							amount++;
						}
					}
				}
			}
		}
		else
		{
			// Before loading completes, count from the stored records once and cache the result
			if (FACILITIES == null)
			{
				// Built on the first call before loading completes, then reused by later calls
				// until loading completes, even if records change.
				FACILITIES = new HashMap<String, Integer>();
				
				ArrayList<DataCollection.Record> records = GameActivity.dcm.getObjects();
				
				for (DataCollection.Record record : records)
				{
					// Assumes every record has a state value.
					if (record.getValue("state").equals(3 + "") || 
							record.getValue("state").equals(4 + "") || 
							record.getValue("state").equals(2 + ""))
					{
						int count = 1;
						
						if (FACILITIES.containsKey(record.getValue("key")))
						{
							count += FACILITIES.get(record.getValue("key"));
						}
						
						FACILITIES.put(record.getValue("key"), count);
					}
				}
				
				records.clear();
			}
			
			// Keys never seen count as 0.
			amount = FACILITIES.get(key) == null ? 0 : FACILITIES.get(key);
		}
		
		return amount;
	}
	
	public static int countFacilities(Class objectClass)
	{
		int amount = 0;
		
		ArrayList<Buildable> list = getUnits();
		
		for (int i = 0, len = list.size(); i < len; i++)
		{
			Buildable object = list.get(i);
			
			// Compares exact class names, so subclasses of objectClass are not counted; states 1
			// and 5 are excluded.
			if (object.getClass().getName().equals(objectClass.getName()))
			{
				if (object.getState() != 1 && object.getState() != 5)
				{
					amount++;
				}
			}
		}
		
		return amount;
	}
	
	public static long getAmountCash()
	{
		return cash;
	}
	
	public static long getAmountXP()
	{
		return xp;
	}
	
	public static long getAmountGold()
	{
		return gold;
	}
	
	public static long getAmountDiamonds()
	{
		return diamonds;
	}
	
	public static void updateAllUnits()
	{
		updateAllUnits(false);
	}
	
	public static void updateAllUnits(boolean force)
	{
		ArrayList<Buildable> list = getUnits();
		
		for (int i = 0, len = list.size(); i < len; i++)
		{
			Buildable object = list.get(i);
			
			if (object != null)
			{
				// Tracks and dragged units are not updated.
				if (!(object instanceof Track) && object.getState() != 1)
				{
					object.update(force);
				}
			}
		}
	}
	
	public static ArrayList<Buildable> getUnits()
	{
		ArrayList<Buildable> list;
		
		// Without a master list an empty list is returned and not cached.
		if (units == null)
		{
			list = new ArrayList<Buildable>();
		}
		else
		{
			// The copy is only rebuilt after a change, so callers share one list and must not
			// modify it.
			if (unitsClone == null || unitsChanged)
			{
				unitsClone = (ArrayList<Buildable>) units.clone();
				unitsChanged = false;
			}
			
			list = unitsClone;
		}
		
		return list;
	}
	
	public static void addCash(long amount)
	{
		cash += amount;
		
		GameActivity.dcm.setGameStateProperty("cash", cash);
		
		// RewardManager is notified only after the new cash total is stored.
		RewardManager.cashAdded();
	}
	
	public static void addGold(long amount)
	{
		gold += amount;
		
		GameActivity.dcm.setGameStateProperty("gold", gold);
	}

	public static void addDiamonds(long amount)
	{
		diamonds += amount;
		
		GameActivity.dcm.setGameStateProperty("diamonds", diamonds);
	}
	
	public static void addXP(long amount)
	{
		int previousLevel = GameState.getLevel();

		xp += amount; 
		// XP is capped at the final level's requirement.
		xp = Math.min(xp, LevelDefinition.getMaxXP());
			
		GameActivity.dcm.setGameStateProperty("xp", xp);

		int currentLevel = GameState.getLevel();
		
		// Show a level-up for every level reached by this addition
		for (int i = previousLevel + 1; i <= currentLevel; i++)
		{
			LevelUp.add(i);
		}
	}
	
	public static void substractCash(long amount)
	{
		// No lower bound is applied, and the amount is added to the running cashSpent total.
		cash -= amount;
		
		long cashSpent = F.toLong(GameActivity.dcm.getGameStateProperty("cashSpent", null), 0);
		
		GameActivity.dcm.setGameStateProperty("cashSpent", cashSpent + amount);
		GameActivity.dcm.setGameStateProperty("cash", cash);
	}
	
	public static void substractGold(long amount)
	{
		gold -= amount;
		
		long goldSpent = F.toLong(GameActivity.dcm.getGameStateProperty("goldSpent", null), 0);
		
		GameActivity.dcm.setGameStateProperty("goldSpent", goldSpent + amount);
		GameActivity.dcm.setGameStateProperty("gold", gold);
	}

	public static void substractDiamonds(long amount)
	{
		diamonds -= amount;
		
		long diamondsSpent = F.toLong(GameActivity.dcm.getGameStateProperty("diamondsSpent", null), 0);
		
		GameActivity.dcm.setGameStateProperty("diamondsSpent", diamondsSpent + amount);
		GameActivity.dcm.setGameStateProperty("diamonds", diamonds);
	}
	
	public static void substractXP(long amount)
	{
		// Unlike the other subtractions, no spent total is recorded, and the level is not
		// rechecked.
		xp -= amount;
		
		GameActivity.dcm.setGameStateProperty("xp", xp);
	}
	
	public static void addUnit(Buildable unit)
	{
		//release all other units..
		
		if (unit != null)
		{
			// Releasing first means a previously dragged unit is put back or removed before the
			// new one arrives.
			GameState.addUnit(unit, true);
			
			// A unit added in state 1 starts a drag.
			if (unit.getState() == 1)
			{
				SSActivity.instance.setMode(SSActivity.Mode.DRAGGING);
			}
		}
	}
	
	public static void addUnit(Buildable unit, boolean releaseOthers)
	{
		if (releaseOthers)
		{
			// Release happens before the add, so the new unit is not itself put back or removed.
			GameState.releaseDraggedObjects();
		}
		
		units.add(unit);
		
		unitsChanged = true;
	}

	public static void removeUnit(Buildable object)
	{
		if (object != null)
		{
			units.remove(object);
			
			if (object instanceof StaticUnit)
			{
				StaticUnit unit = (StaticUnit) object;

				if (unit.getIcon() != null)
				{
					// The icon and sprite are detached so nothing still draws the removed unit.
					unit.getIcon().setSprite(null);
					unit.getIcon().setVisible(false);
				}
				
				unit.setVisible(false);
				unit.setSprite(null);
				unit.clear();
			
				// Units not in state 1 free the tiles they cover: a 2 by 3 unit at grid (10,4)
				// clears x 10 to 11 and y 4 to 6.
				if (unit.getState() != 1)
				{
					int blocksX = unit.getBlocksSizeX();
					int blocksY = unit.getBlocksSizeY();
					
					for (int x = unit.getGridX(); x < unit.getGridX() + blocksX; x++)
					{
						for (int y = unit.getGridY(); y < unit.getGridY() + blocksY; y++)
						{
							if (Game.grid.getTile(x, y) != null)
							{
								Game.grid.getTile(x, y).removeObject();
							}
						}
					}
				}
			}
			
			unitsChanged = true;
		}
	}
	
	public static void removeAllObjects()
	{
		// Replaces the list rather than clearing it, and unlike clear leaves MovingUnit objects
		// alone.
		units = new ArrayList<Buildable>();
		unitsChanged = true;
	}
}
