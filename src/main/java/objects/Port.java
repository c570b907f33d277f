/*
 * A commercial building whose income depends on a Boat. The boat is created as needed, and in
 * state 3 it may sail. Profit can be collected only while the boat is in port and not moving.
 * Collecting counts a fish catch and sends the boat out again. Use is gated by the building's lock
 * status, which is cached per player level.
 */
package objects;

import com.sparklingsociety.cigbasis.R;

import engine.GameActivity;

import game.GameState;

import managers.ObjectManager;
import managers.RewardManager;

import vehicles.Boat;

public class Port extends Commercial
{
	public static final String KEY = "port";
	
	private Boat boat;
	private boolean mayBeUsed = false;
	private int levelAtLastCheck = 0;
	
	public Port( Integer id, int state )
	{
		super(id, KEY, state);
		this.disableOptionsUntilUnlocked = true;
	}
	
	public boolean mayBeUsed()
	{
		// The lock check is redone only when the player's level changes, so mayBeUsed stays cheap
		// on frequent calls.
		if ( this.levelAtLastCheck != GameState.getLevel() )
		{
			this.mayBeUsed = !ObjectManager.isLocked( this.getKey() );
			this.levelAtLastCheck = GameState.getLevel(); 
		}
		return this.mayBeUsed;
	}
	
	public void onRemoveFromScene()
	{
		super.onRemoveFromScene();
		if ( this.boat != null )
		{
			this.boat.setSprite(null);
			this.boat.setVisible(false);
		}
	}
	
	public String getSummary()
	{
		return ( !this.mayBeUsed() ? GameActivity.instance.getResources().getString(R.string.building_can_be_used_at_level,
				this.getName(), this.getUnlockLevel() ) : super.getSummary() );
	}
	
	public boolean isProfitCollectable()
	{
		// Profit is collectable only when the port is usable, a boat exists, and that boat is back
		// in port and not moving.
		if ( this.mayBeUsed() && this.boat != null )
			return ( this.boat.getState() == Boat.State.IN_PORT && !this.boat.isMoving() );
		else
			return false;
	}
	
	public boolean collectProfit()
	{
		boolean profitCollected = false;
		if ( this.boat != null && this.mayBeUsed() )
			if ( super.collectProfit() )
			{
				profitCollected = true;
				RewardManager.fishCaught();
				this.boat.setAllowToSail(true);
			}
		return profitCollected;
	}
	
	public void setZindex()
	{
		// State 1 gets a fixed large z-index; every other state sorts by grid X.
		this.setZindex( this.getState() == 1 ? 99999999 : this.getGridX() );
	}
	
	public void setState(int state)
	{
		super.setState(state);
		
		// Leaving state 3 hides and drops the boat. Entering it creates a boat if needed and
		// allows sailing.
		if ( this.getState() != 3 )
		{
			if ( this.boat != null )
			{
				this.boat.setSprite(null);
				this.boat.setVisible(false);
			}
			this.boat = null;
		}
		else
		{
			if ( this.boat == null )
				this.boat = new Boat(this);
			this.boat.setAllowToSail(true);
		}
	}
	
	public void update(boolean force)
	{
		if (this.boat == null)
		{
			// Lazily creates the boat. Sailing is allowed only when the port is usable and in
			// state 3.
			this.boat = new Boat(this);
			this.boat.setAllowToSail( this.mayBeUsed() && this.getState() == 3);
		}
		super.update(force);
	}
	
	public String timeUntilProfit()
	{
		return GameActivity.instance.getResources().getString(R.string.port_wait_for_boat);
	}
	
	public void mirror()
	{
		// a port is never mirrored
	}
	
	public void demolish()
	{
		super.demolish();
		this.boat.setSprite(null);
		this.boat.setVisible(false);
	}
	
	public void putInWareHouse()
	{
		super.putInWareHouse();
		this.boat.setSprite(null);
	}
}
