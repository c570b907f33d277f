/*
 * Turns game events into progress on named reward counters held by RewardDefinition. Most hooks
 * add one through RewardDefinition.plusOne. Roads and total profit add an amount to the current
 * value, while population and employees overwrite it with the latest figure. A lookup that returns
 * null is skipped, so an event whose definition is absent changes nothing.
 */
package managers;

import definitions.GoldBuildingReward;
import definitions.RewardDefinition;
import definitions.VideoAdReward;

import objects.GridObject;
import objects.StaticUnit;

import vehicles.Vehicle;

public class RewardManager
{

    public static void roadsBuilt(int amount)
    {
        RewardDefinition def = RewardDefinition.get("ROADS_BUILT");
        if (def != null)
        {
            // The amount is added to the stored value, so callers pass how many roads were just
            // built, not a running total.
            long current = def.getCurrentValue();
            def.setCurrentValue(amount + current);
        }
    }


    public static void objectBuilt(GridObject object)
    {
        // Roads and trees do not count as facilities. Every other built object counts as one and
        // also notifies GoldBuildingReward.
        if (!object.isRoad() && !object.isTree())
        {
            RewardDefinition.plusOne("FACILITIES_BUILT");
            GoldBuildingReward.someBuildingHasJustBeenBuilt(object.getKey());
        }
        // Only the first matching category is counted, checked in this order: residential,
        // commercial, community, tree, decoration. An object that matches none adds to no category
        // counter.
        if (ObjectManager.isResidential(object.getKey()))
        {
            RewardDefinition.plusOne("RESIDENTIAL_BUILT");
        } else if (ObjectManager.isCommercial(object.getKey()))
        {
            RewardDefinition.plusOne("COMMERCIAL_BUILT");
        } else if (ObjectManager.isCommunity(object.getKey()))
        {
            RewardDefinition.plusOne("COMMUNITY_BUILT");
        } else if (object.isTree())
        {
            RewardDefinition.plusOne("TREES_PLANTED");
        } else if (ObjectManager.isDecoration(object.getKey()))
        {
            RewardDefinition.plusOne("DECORATION_BUILT");
        }

    }

    public static void objectUpgraded(GridObject object)
    {
        RewardDefinition.plusOne("UPGRADES");
        // Every upgrade counts toward UPGRADES. It also counts toward UPGRADES_MAX when the
        // object's current upgrade level is 4.
        if (object.getCurrentUpgradeLevel() == 4)
        {
            RewardDefinition.plusOne("UPGRADES_MAX");
        }
    }

    public static void objectDemolished(GridObject object)
    {
        RewardDefinition.plusOne("DEMOLISH");
    }

    public static void storageUpgraded()
    {
        RewardDefinition.plusOne("STORAGE_SPACE");
    }

    public static void profitCollected(long profitAmount)
    {
        RewardDefinition.plusOne("PROFIT_COLLECTED");
        RewardDefinition def = RewardDefinition.get("TOTAL_PROFIT");
        if (def != null)
        {
            long current = def.getCurrentValue();
            def.setCurrentValue(current + profitAmount);
        }
    }

    public static void shipReceivedFromFacebookFriend()
    {
        RewardDefinition.plusOne("RECEIVE_SHIP_FROM_FRIEND");
    }

    public static void shipSentToFacebookFriend()
    {
        RewardDefinition.plusOne("SEND_SHIP_TO_FRIEND");
    }

    public static void minutePlayed()
    {
        RewardDefinition.plusOne("MINUTES_PLAYED");
    }

    public static void missionCompleted(Vehicle vehicle)
    {
        // The vehicle is not used; every completed mission counts once.
        RewardDefinition.plusOne("MISSIONS");

    }

    public static void fishCaught()
    {
        RewardDefinition.plusOne("FISH_CAUGHT");
    }

    public static void pirateChestFound()
    {
        RewardDefinition.plusOne("PIRATE_CHESTS");
    }

    public static void speedUpMaxExecuted(StaticUnit object)
    {
        RewardDefinition.plusOne("SPEEDUP_MAX");
    }

    public static void videoAdWatched()
    {
        VideoAdReward reward = VideoAdReward.get();
        if (reward != null) reward.plusOne();
    }

    public static void populationUpdated(int population)
    {
        RewardDefinition def = RewardDefinition.get("POPULATION");
        if (def != null)
        {
            // The population is set, not added, so each call replaces the previous figure;
            // employeesUpdated below works the same way.
            def.setCurrentValue(population);
        }
    }

    public static void employeesUpdated(int employees)
    {
        RewardDefinition def = RewardDefinition.get("EMPLOYEES");
        if (def != null)
        {
            def.setCurrentValue(employees);
        }
    }

    public static void cashAdded()
    {
    }
}
