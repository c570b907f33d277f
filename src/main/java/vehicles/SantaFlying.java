package vehicles;

import common.F;

import engine.SSActivity;

import objects.MoveModifier;
import objects.MovingUnit;

/**
 * Santa flying once across the sky, from east to west, at Christmas.
 */
public class SantaFlying extends MovingUnit
{
	public SantaFlying()
	{
		super("vehicles/santaflying", 0, null);

		int width = SSActivity.integer("BACKGROUND_WIDTH");
		int fromY = F.getRandom(0, SSActivity.integer("BACKGROUND_HEIGHT") / 2);
		setDirection(common.Constants.Direction.WEST);
		// crosses the island in 30 seconds, descending slightly
		setMoveModifier(new MoveModifier(width, fromY, -getWidth(), fromY + 100, 30000));
		setVisible(true);
	}

	@Override
	public void onSceneUpdate()
	{
		if (moveModifier != null && moveModifier.isFinished())
		{
			removeFromScene();
		}
	}
}
