/*
 * Describes one purchasable map expansion by its id and decides whether it may run, what it costs
 * and how it is named. Progress is one game-state property, "expansions", holding the highest
 * executed id. expansionsExecuted and isAlreadyExecuted read it, and execute writes it after
 * Game.grid.expand(). Costs come from the props table indexed by id and are halved during an
 * expansion sale. A static timestamp shared by all instances blocks a second execute within 3000
 * ms.
 */
package definitions;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import game.Game;

import managers.ApiManager;

public class ExpansionDefinition 
{
	private int id;

	// {cost cash, cost gold}
	private static int[][] props = 
		{	{	0, 			0, 		},	// (unused)
			{	75000, 		20, 	},	// EXPANSION_1
			{	200000, 	30, 	},	// EXPANSION_2
			{	500000, 	40, 	},	// EXPANSION_3
			{	1000000, 	50, 	},	// EXPANSION_4
			{	2000000, 	60, 	},	// EXPANSION_5
			{	4000000, 	70, 	},	// EXPANSION_6
			{	6000000, 	80, 	},	// EXPANSION_7
			{	8000000, 	90, 	},	// EXPANSION_8
			{	12000000, 	100, 	},	// EXPANSION_9
			{	16000000, 	110, 	},	// EXPANSION_10
			{	20000000, 	120, 	},	// EXPANSION_11
			{	25000000, 	130, 	},	// EXPANSION_12
			{	30000000, 	140, 	},	// EXPANSION_13
			{	30000000, 	150, 	},	// EXPANSION_14
			{	35000000, 	150, 	},	// EXPANSION_15
			{	35000000, 	150, 	},	// EXPANSION_16
			{	30000000, 	150, 	},	// EXPANSION_17
			{	30000000, 	150, 	},	// EXPANSION_18
			{	25000000, 	150, 	},	// EXPANSION_19
			{	25000000, 	150, 	},	// EXPANSION_20
			{	25000000, 	150, 	},	// EXPANSION_21
			{	25000000, 	150, 	},	// EXPANSION_22
			{	25000000, 	150, 	},	// EXPANSION_23
			{	25000000, 	150, 	},	// EXPANSION_24
		}; 
	
	/**
	 * Highest valid id; row 0 is unused, so real ids run from 1 to 24.
	 */
	public static int MAX_ID = props.length-1;
	
	// -----------------------------------------------------------------------
	
	public ExpansionDefinition(int id)
	{
		// Only the upper bound is clamped, e.g. id 30 becomes 24, which keeps props lookups in
		// range.
		this.id = Math.min(id, MAX_ID);
	}

	// -----------------------------------------------------------------------
	
	public static int expansionsExecuted()
	{
		String dbExpansions = GameActivity.dcm.getGameStateProperty("expansions", null);
		// A missing property counts as zero expansions executed.
		return (dbExpansions != null) ? F.toInt(dbExpansions,0) : 0;
	}
	
	// -----------------------------------------------------------------------
	
	private static long lastExecutionTime = 0;
	
	public boolean execute()
	{
		boolean result = false; 
		
		if(this.mayExecute())
		{
			// The field is static, so this stamp makes the 3000 ms guard in mayExecute apply to
			// every instance.
			lastExecutionTime = System.currentTimeMillis();
			Game.grid.expand();
			
			// Stores this id rather than adding one, so running expansion N records N as the
			// executed total.
			GameActivity.dcm.setGameStateProperty("expansions", String.valueOf(this.id));
			result = true;
		}
		
		return result;
	}
	
	// -----------------------------------------------------------------------
	
	public boolean mayExecute()
	{
		// Prevent too quick fire expansions
		if(System.currentTimeMillis() - lastExecutionTime <= 3000)
			return false;
		
		int expansionsExecuted = expansionsExecuted();

		// With 3 stored, ids 1 to 3 are refused and 4 or higher passes; this check alone does not
		// require the next id.
		if(this.id <= expansionsExecuted)
			return false;
		
		return true;
	}
	
	// -----------------------------------------------------------------------

	public boolean isAlreadyExecuted()
	{
		String dbExpansions = GameActivity.dcm.getGameStateProperty("expansions", null);
		int expansionsExecuted = (dbExpansions != null) ? F.toInt(dbExpansions, 0) : 0;

		return expansionsExecuted >= this.id;
	}

	// -----------------------------------------------------------------------

	public boolean isLocked()
	{
		int expansionsExecuted = expansionsExecuted();
		// Only the next id is open: with 3 executed, id 4 is unlocked and 5 or higher is locked.
		return this.id > 1 + expansionsExecuted;
	}
	
	// -----------------------------------------------------------------------

	public String getName()
	{
		return GameActivity.instance.getResources().getString(R.string.expansion_region) + " " + this.id;
	}
	
	// -----------------------------------------------------------------------

	public int getCostCash()
	{
		int result = props[this.id][0];
		
		// During an expansion sale the table value is halved, e.g. EXPANSION_1 costs 37500 cash.
		if(ApiManager.isExpansionSale())
			result = (int)Math.ceil(result/2);
		
		return result;
	}
	
	// -----------------------------------------------------------------------

	public int getCostGold()
	{
		int result = props[this.id][1];
		
		// Halved the same way, e.g. EXPANSION_1 costs 10 gold instead of 20.
		if(ApiManager.isExpansionSale())
			result = (int)Math.ceil(result/2);
		
		return result;
	}
}
