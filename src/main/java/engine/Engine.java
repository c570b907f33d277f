/*
 * Acts as the GL renderer and also paints the map onto a Canvas. draw takes the static viewport's
 * position and zoom, fills the background with the water color, and draws the visible non-water
 * tiles as colored diamonds. The loaded scene's sprites go on top. A scene must be loaded through
 * onLoadScene before draw or touch handling does anything; onDispose drops it again. The GL
 * callbacks only record surface facts and clear the frame.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.MotionEvent;

import common.F;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the scene on the surface view: ground tiles and sprites through the viewport, and touches
 * passed on to the activity.
 */
public class Engine implements GLSurfaceView.Renderer {
	/**
	 * This is static so other classes reach the viewport without a reference to the engine; each
	 * new Engine replaces it.
	 */
	public static Viewport viewport;

	/**
	 * sleep and onPause set this flag, and wakeUp and onResume clear it.
	 */
	public boolean freeze = false;
	/** Save the next drawn frame as a picture */
	public boolean captureScreen = false;

	private Scene scene;
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Filled in onSurfaceCreated as "vendor, renderer, version"; it stays null until the surface
	 * exists.
	 */
	private String openGLDetails;
	private final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Built once in the constructor in tile-local coordinates: the top, right, bottom and left
	 * midpoints of a 64 by 32 box. Each tile reuses it by translating the canvas.
	 */
	private final Path diamond = new Path();

	public Engine(GameActivity activity, int width, int height) {
		viewport = new Viewport(this, width, height);
		diamond.moveTo(IsometricShape.TILE_WIDTH / 2f, 0);
		diamond.lineTo(IsometricShape.TILE_WIDTH, IsometricShape.TILE_HEIGHT / 2f);
		diamond.lineTo(IsometricShape.TILE_WIDTH / 2f, IsometricShape.TILE_HEIGHT);
		diamond.lineTo(0, IsometricShape.TILE_HEIGHT / 2f);
		diamond.close();
	}

	public void onLoadScene(Scene scene) {
		this.scene = scene;
	}

	public Scene getScene() {
		return scene;
	}

	public int getWidth() {
		// The live view size is used once the view is laid out; before that, getWidth returns 0
		// and the size recorded in onSurfaceChanged is used.
		return GameActivity.mSurfaceView != null && GameActivity.mSurfaceView.getWidth() > 0 ? GameActivity.mSurfaceView.getWidth() : surfaceWidth;
	}

	public int getHeight() {
		return GameActivity.mSurfaceView != null && GameActivity.mSurfaceView.getHeight() > 0 ? GameActivity.mSurfaceView.getHeight() : surfaceHeight;
	}

	public void sleep() {
		freeze = true;
	}

	public void wakeUp() {
		freeze = false;
	}

	public void onResume() {
		freeze = false;
	}

	public void onPause() {
		freeze = true;
	}

	public void onDispose() {
		scene = null;
	}

	/**
	 * The GL context is kept over a pause (setPreserveEGLContextOnPause), so pausing never needs
	 * to end the app.
	 */
	public boolean preserveGLContext() {
		return true;
	}

	public String getOpenGLDetails() {
		return openGLDetails;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		openGLDetails = gl.glGetString(GL10.GL_VENDOR) + ", " + gl.glGetString(GL10.GL_RENDERER) + ", " + gl.glGetString(GL10.GL_VERSION);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The GL frame is only cleared to the water color, with each 0 to 255 channel scaled to 0
		// to 1 for GL.
		gl.glClearColor(Color.red(WATER) / 255f, Color.green(WATER) / 255f, Color.blue(WATER) / 255f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the activity only when a scene is loaded and the current activity is a
		// GameActivity; otherwise the event is reported as not handled.
		return scene != null && SSActivity.instance instanceof GameActivity && ((GameActivity) SSActivity.instance).onSceneTouchEvent(scene, event);
	}

	private static final int WATER = Color.rgb(46, 127, 193);

	private static int colorOf(Constants.TileType type) {
		switch (type) {
		case LAND: return Color.rgb(109, 179, 86);
		case BEACH: return Color.rgb(232, 214, 138);
		case SHORE: return Color.rgb(93, 169, 214);
		default: return WATER;
		}
	}

	/**
	 * Paints the map as the player sees it: the tiles, then the scene's sprites.
	 */
	public void draw(Canvas canvas) {
		canvas.drawColor(WATER);
		// Without a scene only the water background is painted.
		if (scene == null) return;
		int vx = viewport.getX(), vy = viewport.getY(), vw = viewport.getWidth(), vh = viewport.getHeight();
		canvas.save();
		canvas.scale(viewport.getZoom(), viewport.getZoom());
		// Scaling first makes the translation count in scene units, so scene point (vx, vy) lands
		// at the screen origin and screen = (scene - viewport) * zoom.
		canvas.translate(-vx, -vy);
		interfaces.Grid grid = SSActivity.game == null ? null : SSActivity.game.getGrid();
		if (grid != null) {
			// The grid is walked column by column until getTile returns null, and down each column
			// until null, so its size is found by probing.
			for (int x = 0; grid.getTile(x, 0) != null; x++) {
				for (int y = 0; grid.getTile(x, y) != null; y++) {
					Tile tile = grid.getTile(x, y);
					// Water is skipped because the background already has that color. Tiles whose
					// 64 by 32 box lies fully outside the viewport are culled: with vx = 100, a
					// tile at x = 30 ends at 94 and is skipped.
					if (tile.getType() == Constants.TileType.WATER || tile.getX() + IsometricShape.TILE_WIDTH < vx || tile.getX() > vx + vw
							|| tile.getY() + IsometricShape.TILE_HEIGHT < vy || tile.getY() > vy + vh) continue;
					tilePaint.setColor(colorOf(tile.getType()));
					canvas.save();
					canvas.translate(tile.getX(), tile.getY());
					canvas.drawPath(diamond, tilePaint);
					canvas.restore();
				}
			}
		}
		scene.draw(canvas, vx, vy, vw, vh);
		canvas.restore();
		// The flag is cleared before saving so that a capture is taken only once, even if saving
		// fails.
		if (captureScreen) {
			captureScreen = false;
			saveScreenshot();
		}
	}

	private void saveScreenshot() {
		try {
			Bitmap bitmap = SSActivity.instance.getScreenshot();
			File dir = SSActivity.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The name carries the current stamp, so two captures in the same second write the
			// same file.
			FileOutputStream out = new FileOutputStream(new File(dir, "screenshot_" + F.getYYYYMMDDHHSS() + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			F.debug(e);
		}
	}
}
