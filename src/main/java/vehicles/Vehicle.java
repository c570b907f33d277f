package vehicles;

import common.Alert;
import common.F;

import game.Game;
import game.GameState;

import gui.Tutorial;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import objects.MovingUnit;
import objects.Road;

public class Vehicle extends MovingUnit
{
	private static final int MAX_MISSIONS = 3;
	
	/**
	 * Must equal the number of vehicles holding a mission. Every path that clears currentMission
	 * decrements it only when the mission was non-null.
	 */
	protected static int MISSIONS_ACTIVE = 0;
	
	/**
	 * Incremented per constructed vehicle and decremented in removeFromScene. Missions need more
	 * than 2.
	 */
	private static int TOTAL_SPAWNED_VEHICLES = 0;
	
	private Mission currentMission;
	private Alert missionAlert;
	
	/**
	 * Base class for all vehicles
	 * 
	 * @param name
	 */
	public Vehicle(String name)
	{
		// Each vehicle gets a random value from 1100 to 1500 and moves only on Road tiles.
		super("vehicles/" + name, F.getRandom(1100, 1500), Road.class);

		TOTAL_SPAWNED_VEHICLES++;
	}
	
	/**
	 * Called when the vehicle is removed from the scene
	 */
	@Override
	public void removeFromScene()
	{
		super.removeFromScene();
		TOTAL_SPAWNED_VEHICLES--;
	}
	
	/**
	 * Clear all missions
	 */
	public static void clearMissions()
	{
		// Iterates a copy so changes to the shared list during the loop do not break iteration.
		ArrayList<MovingUnit> units = (ArrayList<MovingUnit>)getAllObjects().clone();

		for(MovingUnit unit : units)
		{
			if(unit instanceof Vehicle)
			{
				Vehicle vehicle = (Vehicle)unit;
				
				if(vehicle.currentMission != null)
				{
					vehicle.currentMission = null;
					vehicle.getIcon().setVisible(false);
					--MISSIONS_ACTIVE;
				}
			}
		}
		units.clear();
	}
	
	/**
	 * Onclick on scene 
	 * 
	 * @param scene_x
	 * @param scene_y
	 */
	public static boolean checkClicked(int scene_x, int scene_y)
	{
		try
		{
			// If the shared list changes while it is being copied, the exception is swallowed and
			// the click counts as missed.
			ArrayList<MovingUnit> units = (ArrayList<MovingUnit>)getAllObjects().clone();
			
			for(MovingUnit unit : units)
			{
				if(unit instanceof Vehicle)
				{
					final Vehicle vehicle = (Vehicle)unit;
					
					if(vehicle.currentMission != null && vehicle.isClicked(scene_x, scene_y))
					{
						// onClick opens the mission dialog, so it runs on the UI thread; true is
						// returned without waiting.
						Game.executeOnUiThread(new Runnable() {
							public void run() {
								vehicle.onClick();
							}
						});
						return true;
					}
				}
			}
			units.clear();
		}
		catch(ConcurrentModificationException e) {}
		
		return false;
	}
	
	/**
	 * Check if the current Vehicle has an active mission
	 * 
	 * @return
	 */
	public boolean isMissionActive()
	{
		return currentMission != null;
	}
	
	/**
	 * Onclick of the vehicle
	 */
	public void onClick()
	{
		if(currentMission != null)
		{
			// The mission leaves the counter as soon as it is handed to the dialog, whether or not
			// it is confirmed there.
			--MISSIONS_ACTIVE;
			
			gui.Mission.open(currentMission);
			getIcon().setVisible(false);
			currentMission = null;
		}
	}
	
	/**
	 * Check if a new mission is available
	 */
	public boolean isNewMissionAvailable()
	{
		return MISSIONS_ACTIVE < MAX_MISSIONS	&&
			   Tutorial.isFinished()			&&
			   GameState.getLevel() >= 3								&& 
			   TOTAL_SPAWNED_VEHICLES > 2;		
	}
	
	/**
	 * Give the vehicle a random mission 
	 * 
	 * @return
	 */ 
	public boolean giveRandomMission()
	{
		boolean given = false;
		
		if(isNewMissionAvailable())
		{
			currentMission = getRandomMission();
			
			if(currentMission != null)
			{
				++MISSIONS_ACTIVE;
				
				getIcon().setVisible(true);
				// An unclicked mission expires after 10 to 20 seconds.
				missionAlert = Alert.setRelativeExpirationSeconds(F.getRandom(10, 20));
				
				given = true;
			}
		}
		
		return given;
	}

	/**
	 * check mission for all vehicles
	 */
	public static void checkMission()
	{
		if(MISSIONS_ACTIVE < MAX_MISSIONS)
		{
			try
			{
				ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
				ArrayList<MovingUnit> units = (ArrayList<MovingUnit>)getAllObjects().clone();
				
				for(MovingUnit unit : units)
				{
					if((unit instanceof Vehicle) && ((Vehicle)unit).currentMission == null) {
						vehicles.add((Vehicle)unit);
					}
				}
				
				boolean success = false;
				
				// Keep looping until a mission has been given
				while(!success && vehicles.size() > 0)
				{
					// Removing the vehicle means each is tried at most once. The loop stops at the
					// first success or when no vehicles are left.
					Vehicle vehicle = vehicles.remove(vehicles.size() == 1 ? 0 : F.getRandom(0, vehicles.size() - 1));
					success = vehicle.giveRandomMission();
				}
				
				vehicles.clear();
				units.clear();
			}
			catch(Exception e) {
				F.debug(e);
			}
		}
	}	
	
	/**
	 * Get a random mission for this vehicle, or null if there is none
	 */
	public Mission getRandomMission()
	{
		// The base class never yields a mission, so only subclasses such as Car can get one.
		return null; // override
	}
	
	@Override
	public void onSceneUpdate()
	{
		super.onSceneUpdate();
		
		if(missionAlert != null && missionAlert.isExpired())
		{
			if(currentMission != null) {
				--MISSIONS_ACTIVE;
			}
			
			missionAlert = null;
			currentMission = null;
		}
		
		// icon
		if(currentMission == null) {
			getIcon().setVisible(false);
		}
	}
	
	@Override
	public void onRemoveFromScene()
	{
		// The counter is decremented before the superclass removal runs.
		if(currentMission != null) {
			--MISSIONS_ACTIVE;
		}
		
		super.onRemoveFromScene();
	}
}
