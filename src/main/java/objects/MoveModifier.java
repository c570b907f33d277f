package objects;

import android.os.SystemClock;

/**
 * Moves a point in a straight line from a start to an end location over a duration in milliseconds
 * of the animation clock (SystemClock.uptimeMillis).
 */
public class MoveModifier {

	/** Started by SpriteHolder when this one has finished */
	public MoveModifier afterMoveModifier;

	private final int fromX;
	private final int fromY;
	private final int toX;
	private final int toY;
	private final int duration;
	private long startTime = -1;

	public MoveModifier(int fromX, int fromY, int toX, int toY, int duration) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.duration = duration;
	}

	public void start() {
		startTime = SystemClock.uptimeMillis();
	}

	/**
	 * @return 0 before start(), up to 100 once the duration has passed
	 */
	public float getProgress() {
		if (startTime < 0)
			return 0;
		if (duration <= 0)
			return 100;
		return Math.min(100f, (SystemClock.uptimeMillis() - startTime) * 100f / duration);
	}

	public boolean isFinished() {
		return startTime >= 0 && getProgress() >= 100;
	}

	public int getX() {
		return fromX + Math.round((toX - fromX) * getProgress() / 100f);
	}

	public int getY() {
		return fromY + Math.round((toY - fromY) * getProgress() / 100f);
	}
}
