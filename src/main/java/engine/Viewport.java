package engine;

import android.view.MotionEvent;

import common.Point;

/**
 * The part of the scene on screen: its top-left scene point and the zoom (screen pixels per
 * scene pixel). The view never leaves the scene.
 */
public class Viewport {
	public static final float MIN_ZOOM = 0.25f;
	public static final float MAX_ZOOM = 0.7f;

	private final Engine engine;
	private final int sceneWidth;
	private final int sceneHeight;
	private float x, y;
	private float zoom = MAX_ZOOM;

	public Viewport(Engine engine, int sceneWidth, int sceneHeight) {
		this.engine = engine;
		this.sceneWidth = sceneWidth;
		this.sceneHeight = sceneHeight;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom around the view centre. Refused outside MIN_ZOOM..MAX_ZOOM (with rounding
	 * slack) or when the scene would no longer fill the screen.
	 */
	public boolean setZoom(double z) {
		if (z < MIN_ZOOM - 0.001 || z > MAX_ZOOM + 0.001) return false;
		if (sceneWidth * z < engine.getWidth() || sceneHeight * z < engine.getHeight()) return false;
		int cx = getCenterSceneX(), cy = getCenterSceneY();
		zoom = (float) z;
		scrollTo(cx, cy);
		return true;
	}

	public int getX() {
		return (int) x;
	}

	public int getY() {
		return (int) y;
	}

	/** Visible width in scene pixels */
	public int getWidth() {
		return (int) (engine.getWidth() / zoom);
	}

	/** Visible height in scene pixels */
	public int getHeight() {
		return (int) (engine.getHeight() / zoom);
	}

	public int getCenterSceneX() {
		return (int) (x + getWidth() / 2f);
	}

	public int getCenterSceneY() {
		return (int) (y + getHeight() / 2f);
	}

	/** Centres the view on a scene point, as far as the scene edges allow */
	public void scrollTo(int sceneX, int sceneY) {
		x = sceneX - getWidth() / 2f;
		y = sceneY - getHeight() / 2f;
		clamp();
	}

	/** Moves the view by a finger movement given in screen pixels */
	public void scrollBy(float screenDx, float screenDy) {
		x -= screenDx / zoom;
		y -= screenDy / zoom;
		clamp();
	}

	private void clamp() {
		x = Math.max(0, Math.min(x, sceneWidth - getWidth()));
		y = Math.max(0, Math.min(y, sceneHeight - getHeight()));
	}

	public int toSceneX(float screenX) {
		return (int) (x + screenX / zoom);
	}

	public int toSceneY(float screenY) {
		return (int) (y + screenY / zoom);
	}

	public Point getPoint(MotionEvent event) {
		return new Point(toSceneX(event.getX()), toSceneY(event.getY()));
	}
}
