package objects;

import common.F;

import drawables.Image;

import engine.SSActivity;

import java.util.ArrayList;

/**
 * A cloud drifting over the island from west to east, starting again at the west edge.
 */
public class Cloud extends SpriteHolder {

	private static final int CLOUDS = 5;
	private static final ArrayList<Cloud> INSTANCES = new ArrayList<Cloud>();

	/**
	 * Puts the clouds in the sky, once
	 */
	public static void spawn() {
		synchronized (INSTANCES) {
			while (INSTANCES.size() < CLOUDS) {
				INSTANCES.add(new Cloud());
			}
		}
	}

	private Cloud() {
		setSprite(Image.fromCache("images/cloud.png"));
		drift(F.getRandom(0, SSActivity.integer("BACKGROUND_WIDTH")));
	}

	private void drift(int fromX) {
		int toX = SSActivity.integer("BACKGROUND_WIDTH");
		int y = F.getRandom(0, SSActivity.integer("BACKGROUND_HEIGHT") - getHeight());
		// 20 to 50 milliseconds per pixel
		setMoveModifier(new MoveModifier(fromX, y, toX, y, Math.max(0, toX - fromX) * F.getRandom(20, 50)));
	}

	/** A cleared scene drops its clouds: the next spawn puts new ones in the sky */
	@Override
	public void onRemoveFromScene() {
		super.onRemoveFromScene();
		synchronized (INSTANCES) {
			INSTANCES.remove(this);
		}
	}

	@Override
	public void onSceneUpdate() {
		super.onSceneUpdate();
		if (moveModifier != null && moveModifier.isFinished())
			drift(-getWidth());
	}
}
