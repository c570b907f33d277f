package vehicles;

import drawables.Image;
import drawables.ProfitLabel;

import game.GameState;
import game.Sfx;
import game.Tasks;

import java.util.ArrayList;

import managers.RewardManager;

public class Mission
{
	private String text;
	private int iconResId = 0;
	private int cashCost = 0;
	private int cashProfit = 0;
	private int XPProfit = 0;
	
	private Vehicle vehicle;

	/**
	 * 
	 * @param vehicle
	 * @param text
	 * @param iconResId
	 * @param cashCost
	 * @param cashProfit
	 * @param XPProfit
	 */
	public Mission(Vehicle vehicle, String text, int iconResId, int cashCost, int cashProfit, int XPProfit)
	{
		this.vehicle = vehicle;
		this.text = text;
		this.iconResId = iconResId;
		this.cashCost = cashCost;
		this.cashProfit = cashProfit;
		this.XPProfit = XPProfit;
	}
	
	/**
	 * Get the mission's action text
	 * 
	 * @return text
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * Get the cash cost of the mission
	 * 
	 * @return cash cost
	 */
	public int getCashCost()
	{
		return cashCost;
	}
	
	/**
	 * Get the Cash profit 
	 * 
	 * @return cash profit
	 */
	public int getCashProfit()
	{
		return cashProfit;
	}
	
	/**
	 * Get the XP profit
	 * 
	 * @return xp profit
	 */
	public int getXPProfit()
	{
		return XPProfit;
	}
	
	/**
	 * Get the action specific icon resource ID  
	 * 
	 * @return icon resource ID
	 */
	public int getIconResId()
	{
		return iconResId;
	}
	
	/**
	 * The mission has been confirmed by the user, process it
	 */
	public void confirm()
	{
		// If the player cannot pay, nothing happens: no cash changes, no label, no RewardManager
		// call.
		if(cashCost <= 0 || cashCost <= GameState.getAmountCash())
		{
			// Cost is taken before any profit is added.
			if(cashCost > 0) {
				GameState.substractCash(cashCost);
			}
			
			if(cashProfit > 0) {
				GameState.addCash(cashProfit);
			}
			
			if(XPProfit > 0) {
				GameState.addXP(XPProfit);
			}
			
			// Sound
			if(cashProfit > 0 || XPProfit > 0) {
				Sfx.cashRegister();
			}
			
			animateLabel(); 
			
			RewardManager.missionCompleted(vehicle);
		}
	}
	
	@Override
	public Mission clone()
	{
		// Builds a plain Mission, so a subclass type such as CarMission is not kept. The clone
		// shares the same vehicle.
		return new Mission(vehicle, text, iconResId, cashCost, cashProfit, XPProfit);
	}
	
	/**
	 * Create the correct labels and animate it
	 */
	public void animateLabel()
	{
		// Without a vehicle there is nowhere to show labels, so none are made.
		if(vehicle != null)
		{
			// Queued through Tasks rather than run directly; the profits are read when the task
			// runs.
			Tasks.add(new Runnable() {
				public void run() {
					ArrayList<ProfitLabel> pairs = new ArrayList<ProfitLabel>();
					
					if(cashProfit > 0) {
						pairs.add(new ProfitLabel(Image.fromCache("images/icon_cash_green.png"), cashProfit));
					}
					
					if(XPProfit > 0) {
						pairs.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), XPProfit));
					}
					
					vehicle.createLabels(pairs);
					vehicle.animateProfitLabels();
				}
			});
		}
	}
}
