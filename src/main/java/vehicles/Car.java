/*
 * Picks a random mission for a car, which Vehicle attaches and opens when the car is clicked. When
 * F.getRandom(0, 9) is below 4 it draws from a pool of service missions that cost or pay cash,
 * some offered only when a matching building exists. Otherwise it sends the player to find a
 * random placed building for XP. XP rewards scale with the player level and are dropped once
 * LevelDefinition reports the level maxed out. A null result makes giveRandomMission report that
 * no mission was given.
 */
package vehicles;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.LevelDefinition;

import engine.Constants;
import engine.GameActivity;

import game.GameState;

import interfaces.Buildable;

import java.util.ArrayList;

import objects.Commercial;
import objects.GridObject;
import objects.StaticUnit;

/**
 * The Car vehicle
 * 
 */
public class Car extends Vehicle
{
	public Car()
	{
		// Vehicle prefixes the name, for example car3, with vehicles/ before passing it to
		// MovingUnit.
		super("car" + F.getRandom(1, 6));
	}
	
	@Override
	public Mission getRandomMission()
	{
		ArrayList<CarMission> missions = new ArrayList<CarMission>();
		
		// Once the level is maxed out, no XP is offered and the building missions below are
		// skipped, except the museum.
		boolean xpMission = !LevelDefinition.isMaxedOut();
		
		// XP multiplier based on the current level
		int XPmulti = (int)Math.max(1, Math.ceil(GameState.getLevel() / 10.0));
		// For example, level 25 gives ceil(2.5) = 3, so a draw of 8 yields 24 XP; levels 1 to 10
		// give a multiplier of 1.
		int xp = (!xpMission) ? 0 : (F.getRandom(5, 15) * XPmulti);

		if(F.getRandom(0, 9) < 4)
		{
			// The refill costs cash and pays back double: with cash at 120 the player pays 120 and
			// gets 240.
			int cash = F.getRandom(5, 20) * 10;

			// Three identical refill entries give it triple weight in the pick below.
			missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_tank_refill, cash), cash, cash*2, 0));
			missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_tank_refill, cash), cash, cash*2, 0));
			missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_tank_refill, cash), cash, cash*2, 0));
			
			// Costs 10; at max level its XP is 0, so it then gives nothing back.
			missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_coffee), 10, 0, xp));
			
			if(xpMission && GameActivity.dcm.objectCount("policestation") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_policestation), 0, 0, xp));
			}
			
			if(xpMission && GameActivity.dcm.objectCount("supermarket") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_supermarket), 50, 0, xp));
			}
			
			if(xpMission && GameActivity.dcm.objectCount("newsstand") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_newsstand), 20, 0, xp));
			}
			
			if(xpMission && GameActivity.dcm.objectCount("fashionstore") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_fashionstore), 0, 0, xp));
			}
			
			// Offered even at max level; it pays F.getRandom(5, 20) times 10 in cash.
			if(GameActivity.dcm.objectCount("museum") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_museum), 0, F.getRandom(5, 20) * 10, xp));
			}
			
			if(xpMission && GameActivity.dcm.objectCount("coffeecorner") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_coffeecorner), 25, 0, xp));
			}
			
			if(xpMission && GameActivity.dcm.objectCount("hotdogstand") > 0)
			{
				missions.add(new CarMission(this, GameActivity.instance.getResources().getString(R.string.mission_car_find_hotdogstand), 50, 0, xp));
			}
				
			// At least four entries were added above, so the index range is never empty.
			CarMission mission = missions.get(F.getRandom(0, missions.size() - 1));
			missions.clear();
			
			return mission;
		}
		else
		{
			// At max level this branch does nothing and the method falls through to the final
			// null.
			if(!LevelDefinition.isMaxedOut())
			{
				String[] lines = new String[] {
						GameActivity.instance.getResources().getString(R.string.mission_car_find_1),
						GameActivity.instance.getResources().getString(R.string.mission_car_find_2),
						GameActivity.instance.getResources().getString(R.string.mission_car_find_3),
						GameActivity.instance.getResources().getString(R.string.mission_car_find_4),
						GameActivity.instance.getResources().getString(R.string.mission_car_find_5)
					};
					
					ArrayList<StaticUnit> list = new ArrayList<StaticUnit>();
					
					// Add all the placed objects
					for(Buildable unit : GameState.getUnits()) {
						if(unit instanceof GridObject)
						{
							GridObject object = ((GridObject)unit);
							
							// Only allow Commercial objects and objects with high enough environmental effects, not on water
							if((object instanceof Commercial || object.getEnvironmentalPoints() > 10) && object.getTileType() != Constants.TileType.WATER)
							{
								list.add(object);
							}
						}
					}
					
					// No objects to send to?
					if(list.size() == 0) {
						return null;
					}
					
					StaticUnit object = list.get(F.getRandom(0, list.size() - 1));
					
					if(object == null) {
						return null; 
					}
					
					// For example, unlock level 7 gives ceil(3.5) + 10 = 14 XP.
					int objectXp = (int)Math.ceil(object.getUnlockLevel() / 2.0) + 10;
					String name = object.getName();
					
					// Fills the %1$s placeholder by plain text replacement with the lower-cased
					// name; these missions cost and pay no cash.
					return new CarMission(this, lines[F.getRandom(0, lines.length - 1)].replace("%1$s", name.toLowerCase()), 0, 0, objectXp);
			}
		}
		
		return null;
	}
	
	/**
	 * Mission car subclass
	 * 
	 *
	 */
	public class CarMission extends Mission
	{
		/**
		 * Passes the arguments straight to Mission with the car icon. Mission.confirm deducts
		 * cashCost only when the player has enough cash.
		 */
		public CarMission(Car car, String text, int cashCost, int cashProfit, int XPProfit)
		{
			super(car, text, R.drawable.icon_car, cashCost, cashProfit, XPProfit);
		}
	}
}
