package objects;

import common.F;

import drawables.Image;

import engine.SSActivity;

/**
 * A snowflake falling over the island, starting again at the top. Cleared with the moving units.
 */
public class SnowFlake extends MovingUnit {

	public SnowFlake() {
		super(null, 0, null);
		setSprite(Image.fromCache("images/snowflake.png"));
		fall(F.getRandom(0, SSActivity.integer("BACKGROUND_HEIGHT")));
	}

	private void fall(int fromY) {
		int x = F.getRandom(0, SSActivity.integer("BACKGROUND_WIDTH"));
		int toY = SSActivity.integer("BACKGROUND_HEIGHT");
		// drifts a little sideways, 10 to 30 milliseconds per pixel
		setMoveModifier(new MoveModifier(x, fromY, x + F.getRandom(-50, 50), toY, Math.max(0, toY - fromY) * F.getRandom(10, 30)));
		setVisible(true);
	}

	@Override
	public void onSceneUpdate() {
		if (moveModifier != null && moveModifier.isFinished())
			fall(-getHeight());
	}
}
