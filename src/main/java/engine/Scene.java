package engine;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import drawables.Sprite;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

import objects.SpriteHolder;

/**
 * Every sprite holder on the map. The scene thread updates them; a draw paints the visible ones
 * sorted by layer, z-index and z-priority.
 */
public class Scene {
	public static int fps;
	public static boolean measureFPS = false;

	private static final Layer GROUND = new Layer(0);
	private static final Layer BUILDINGS = new Layer(1);
	private static final Layer ICONS = new Layer(2);
	private static final Layer SKY = new Layer(3);

	private static final LinkedHashSet<SpriteHolder> holders = new LinkedHashSet<SpriteHolder>();
	private static SpriteHolder[] sorted = new SpriteHolder[0];
	private static volatile boolean sortNeeded = true;
	private static int frames;
	private static long fpsStart;

	private static final Comparator<SpriteHolder> ORDER = new Comparator<SpriteHolder>() {
		@Override
		public int compare(SpriteHolder a, SpriteHolder b) {
			int la = a.getLayer() == null ? 0 : a.getLayer().index;
			int lb = b.getLayer() == null ? 0 : b.getLayer().index;
			if (la != lb) return la - lb;
			if (a.getZindex() != b.getZindex()) return a.getZindex() - b.getZindex();
			return a.getZpriority() - b.getZpriority();
		}
	};

	private Engine engine;

	public void onLoadEngine(Engine engine) {
		this.engine = engine;
	}

	public static void add(SpriteHolder holder) {
		synchronized (holders) {
			holders.add(holder);
			sortNeeded = true;
		}
	}

	/**
	 * Takes the holder off the scene; the holder then drops its extra sprites.
	 */
	public static void remove(SpriteHolder holder) {
		boolean removed;
		synchronized (holders) {
			removed = holders.remove(holder);
			sortNeeded = true;
		}
		if (removed) holder.onRemoveFromScene();
	}

	public static void clear() {
		SpriteHolder[] all = snapshot();
		synchronized (holders) {
			holders.clear();
			sortNeeded = true;
		}
		for (SpriteHolder holder : all) holder.onRemoveFromScene();
	}

	public static void forceSortOnNextDraw() {
		sortNeeded = true;
	}

	/**
	 * Chooses the layer from the sprite identifier: roads lie on the ground, icons and labels
	 * above buildings, clouds and snow on top.
	 */
	public static Layer getLayer(Sprite sprite) {
		String id = sprite.getIdentifier();
		if (id.startsWith("/label_") || id.contains("/icon_")) return ICONS;
		if (id.contains("cloud") || id.contains("snow") || id.contains("flying")) return SKY;
		if (id.contains("/road")) return GROUND;
		return BUILDINGS;
	}

	private static SpriteHolder[] snapshot() {
		synchronized (holders) {
			return holders.toArray(new SpriteHolder[holders.size()]);
		}
	}

	/**
	 * One frame step: every holder moves on (move modifiers, follow-up moves, icons).
	 */
	public static void update() {
		for (SpriteHolder holder : snapshot()) holder.onSceneUpdate();
	}

	/**
	 * @param oneTimeSetups also sort the holders now instead of at the next draw
	 */
	public static void update(boolean oneTimeSetups) {
		if (oneTimeSetups) sortedHolders();
		update();
	}

	private static SpriteHolder[] sortedHolders() {
		if (sortNeeded) {
			sortNeeded = false;
			SpriteHolder[] list = snapshot();
			Arrays.sort(list, ORDER);
			sorted = list;
		}
		return sorted;
	}

	/**
	 * Paints the visible holders that lie within the given scene rectangle. The canvas is already
	 * in scene coordinates.
	 */
	public void draw(Canvas canvas, int viewX, int viewY, int viewWidth, int viewHeight) {
		for (SpriteHolder holder : sortedHolders()) {
			Sprite sprite = holder.getSprite();
			if (sprite == null || !holder.isVisible() || !holder.isWithinViewport(true, viewX, viewY, viewWidth, viewHeight)) continue;
			sprite.draw(canvas, holder.getX(), holder.getY(), holder.getWidth(), holder.getHeight(), holder.isMirrored());
		}
		if (measureFPS) {
			frames++;
			long now = SystemClock.uptimeMillis();
			if (now - fpsStart >= 1000) {
				fps = (int) (frames * 1000 / (now - fpsStart));
				frames = 0;
				fpsStart = now;
			}
		}
	}

	public int getEventX(MotionEvent event, int viewX, int viewWidth, int pointerIndex) {
		return Engine.viewport.toSceneX(event.getX(pointerIndex));
	}

	public int getEventY(MotionEvent event, int viewY, int viewHeight, int pointerIndex) {
		return Engine.viewport.toSceneY(event.getY(pointerIndex));
	}
}
