package engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.e3roid.event.SceneEventListener;
import com.e3roid.event.SceneOnKeyListener;
import com.e3roid.opengl.GLHelper;
import com.e3roid.opengl.RenderSurfaceView;
import com.sparklingsociety.isoengine.R;

import common.Alert;
import common.F;

import managers.AdManager;

import objects.MovingUnit;

/**
 * Activity class that handles OpenGL rendering.
 */
public abstract class GameActivity extends SSActivity implements SceneEventListener {

	public static Engine mEngine;
	public static RenderSurfaceView mSurfaceView;
	
	private static SceneOnKeyListener sceneOnKeyListener;

	private static boolean mLoaded = false;

	private SimpleThread objectsUpdateThread;
	private SimpleThread sceneUpdateThread;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLHelper.logGLError(false);
	}

	@Override
	public void sleep() {
		super.sleep();
		mEngine.sleep();
	}

	@Override
	public void wakeUp() {
		super.wakeUp();
		mEngine.wakeUp();
	}

	/**
	 * Get object update thread. Updates game on external thread every 300 milliseconds.
	 * 
	 * @return
	 */
	private SimpleThread getObjectsUpdateThread() {
		// A new thread object is built only when there is none or the previous one has stopped
		// running.
		if (objectsUpdateThread == null || !objectsUpdateThread.isRunning()) {
			objectsUpdateThread = new SimpleThread() {

				private Alert scoreAlert;

				@Override
				public void run() {
					game.startUp();
					// The score is first posted after 10 seconds, then every 5 seconds.
					scoreAlert = Alert.setRelativeExpirationSeconds(10);

					// Loop stops once mPaused is set or the thread is interrupted. Each pass sleeps
					// 300 ms. Other exceptions are caught per pass, so one failing tick does not end
					// the thread.
					while (!mPaused) {
						try {
							if (hasFocus()) {
								if (LoadingScreenProgress.isReady()) loadingComplete();
								// Game tasks, score posting and interstitials are skipped while a
								// finger is down.
								if (!mIsFingerDown) {
									game.runThreadedTask();
									
									if (scoreAlert.isExpired()) {
										scoreAlert = Alert.setRelativeExpirationSeconds(5);
										game.postScoreToGameLeaderboard();
									}

									AdManager.showInterstitial(AdManager.InterstitialType.INGAME);
								}
							}
							Thread.sleep(300);
						} catch(InterruptedException e) {
							break;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}

			};
		}
		return objectsUpdateThread;
	}

	/**
	 * Get scene update thread. Updates object positions on external thread every 25 milliseconds.
	 * 
	 * @return
	 */
	private SimpleThread getSceneUpdateThread() {
		if (sceneUpdateThread == null || !sceneUpdateThread.isRunning()) {
			sceneUpdateThread = new SimpleThread()
			{
				@Override
				public void run ()
				{
					// Other exceptions are swallowed here, so only an interrupt or isPaused() ends
					// this loop.
					while (!isPaused())
					{
						try
						{
							// 25 ms between scene updates while focused and not frozen. Otherwise
							// the thread polls every 100 ms without updating.
							if (hasFocus() && !mEngine.freeze)
							{
								Scene.update();
								Thread.sleep(25);
							}
							else
							{
								Thread.sleep(100);
							}
						} catch (InterruptedException e) {
							break;
						} catch (Exception e) {}
					}
				}
			};
		}
		return sceneUpdateThread;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		mLoaded = false; // kill it one more time
		super.onDestroy();
	}

	@Override
	public void resume() {
		// Captured before super.resume() can change the paused state. Threads and GL setup are
		// rebuilt only when resuming from a paused state.
		boolean wasPaused = isPaused();

		if (wasPaused) {
			// The scene is built once per load cycle. onDestroy() and dispose() clear mLoaded to
			// force a rebuild.
			if (!mLoaded) {
				// time to load
				Scene scene = new Scene();
				if (mEngine != null) mEngine.onLoadScene(scene);
				scene.onLoadEngine(mEngine);
				mLoaded = true;
			}

			// destroy threads
			if (sceneUpdateThread != null) sceneUpdateThread.interrupt();
			sceneUpdateThread = null;
			if (objectsUpdateThread != null) objectsUpdateThread.interrupt();
			objectsUpdateThread = null;

			if (mEngine != null) mEngine.onResume();
			if (!mKeepAlive && mSurfaceView != null) mSurfaceView.onResume();
		}

		super.resume();

		if (wasPaused) {
			// Started only after super.resume(), because these loops run only while mPaused is
			// false.
			getSceneUpdateThread().start();
			getObjectsUpdateThread().start();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void pause() {
		// Teardown runs only on the transition from running to paused. A repeated pause does
		// nothing here.
		boolean wasPaused = isPaused();

		super.pause();

		if (!wasPaused) {
			// setPreserveEGLContextOnPause exists only from API level 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
					mEngine != null && mEngine.preserveGLContext() &&
					mSurfaceView != null) {
				mSurfaceView.setPreserveEGLContextOnPause(true);
			}

			MovingUnit.clearAllObjects();
			if (!mKeepAlive && mSurfaceView != null) {
				mSurfaceView.onPause();
			}

			mEngine.onPause();
			// Without a preserved GL context the app is killed on pause rather than kept.
			if (mEngine != null && !mEngine.preserveGLContext()) killApp();
		}
	}

	@Override
	public void initContentView() {
		super.initContentView();

		// The engine is static and survives activity recreation. The surface view is looked up and
		// given the renderer on every call.
		if (mEngine == null) {
			// only create a new one if it doesn't exist already
			mEngine = new Engine(this, integer("BACKGROUND_WIDTH"), integer("BACKGROUND_HEIGHT"));
		}
		
		mSurfaceView = (RenderSurfaceView) findViewById(R.id.glsurfaceview);
		mSurfaceView.setRenderer(mEngine);
		mSurfaceView.setRenderMode(RenderSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	private void destroyGLView() {
		if (mSurfaceView != null) {
			mSurfaceView.onPause();
			// The surface is paused and its destruction reported before the reference is dropped.
			mSurfaceView.surfaceDestroyed(getView().getHolder());
		}
		mSurfaceView = null;
	}

	@Override
	protected void dispose() {
		mLoaded = false;
		// Errors during teardown are only printed, so super.dispose() still runs.
		try
		{
			mEngine.onDispose();
			destroyGLView();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.dispose();
	}

	@Override
	public void killApp() {
		Scene.clear();
		destroyGLView();

		super.killApp();
	}

	@Override
	public void startGame() {
		// One-time scene setups run before the game starts.
		Scene.update(true); // run one-time scene setups
		super.startGame();
	}
	
	/**
	 * Get the GLSurfaceView instance.
	 * 
	 * @return the main GLSurfaceView reference
	 */
	public RenderSurfaceView getView() {
		return mSurfaceView;
	}

	/**
	 * Get Engine
	 * 
	 * @return
	 */
	public Engine getEngine()
	{
		return mEngine;
	}

	/**
	 * Get the screen surface view width.
	 * 
	 * @return
	 */
	public int getWidth() {
		return mEngine.getWidth();
	}

	/**
	 * Get the screen surface view height.
	 * 
	 * @return
	 */
	public int getHeight() {
		return mEngine.getHeight();
	}

	@Override
	public String getOpenGLDetails() {
		// Returns an empty string rather than null when no engine or details exist.
		if (mEngine == null || mEngine.getOpenGLDetails() == null) return "";
		return mEngine.getOpenGLDetails();
	}

	@Override
	public Bitmap getScreenshot() {
		Bitmap bitmap = F.createTransparentImage(getView().getWidth(), getView().getHeight());
		Canvas canvas = new Canvas(bitmap);
		getView().draw(canvas);
		return bitmap;
	}

	/**
	 * Get TouchEvent's x position at the current scene.
	 * 
	 * @param scene - the current scene
	 * @param event - the touch event
	 * @return x position
	 */
	public int getTouchEventX(Scene scene, MotionEvent event) {
		return getTouchEventX(scene, event, 0);
	}

	/**
	 * Get TouchEvent's x position at the current scene.
	 * 
	 * @param event - the touch event
	 * @param pointerIndex pointer index to get the value
	 * @return x position
	 */
	public int getTouchEventX(Scene scene, MotionEvent event, int pointerIndex) {
		// The view's screen position is read again on every event. Index 0 is x and index 1 is y.
		mSurfaceView.getLocationOnScreen(mViewLocation);
		return scene.getEventX(event, mViewLocation[0], mSurfaceView.getMeasuredWidth(), pointerIndex);
	}

	/**
	 * Get TouchEvent's y position at the current scene.
	 * 
	 * @param scene - the current scene
	 * @param event - the touch event
	 * @return y position
	 */
	public int getTouchEventY(Scene scene, MotionEvent event) {
		return getTouchEventY(scene, event, 0);
	}

	/**
	 * Get TouchEvent's y position at the current scene.
	 * 
	 * @param event - the touch event
	 * @param pointerIndex pointer index to get the value
	 * @return y position
	 */
	public int getTouchEventY(Scene scene, MotionEvent event, int pointerIndex) {
		mSurfaceView.getLocationOnScreen(mViewLocation);
		return scene.getEventY(event, mViewLocation[1], mSurfaceView.getMeasuredHeight(), pointerIndex);
	}

	/**
	 * Handles key direct events. (Default negative)
	 * 
	 * @param keyCode
	 * @param event
	 * @return true if the event is processed, false to delegate at the parent scene.
	 */
	public boolean onKeyDown(Scene scene, int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles key act events. (Default negative)
	 * 
	 * @param keyCode
	 * @param event
	 * @return true if the event is processed, false to delegate at the parent scene.
	 */
	public boolean onKeyUp(Scene scene, int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 
	 * @param scene
	 * @param motionEvent
	 * @return handle motion event
	 */
	public boolean onTrackballEvent(Scene scene, MotionEvent motionEvent) {
		return super.onTrackballEvent(motionEvent);
	}

	/**
	 * Instruct current OnKeyEvent to SceneOnKeyListener instead of Scene's default handling.
	 *
	 * @param listener the scene on-key listener
	 */
	public void setOnKeyListener(SceneOnKeyListener listener,
			boolean overrideOnKeyEvent) {
		mOverrideOnKeyEvent = overrideOnKeyEvent;
		sceneOnKeyListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (sceneOnKeyListener != null) {
			boolean isEventProcessed = sceneOnKeyListener.onKeyDown(getEngine().getScene(), keyCode, event);
			// On key down, the listener's result ends handling only when mOverrideOnKeyEvent is
			// set.
			if (mOverrideOnKeyEvent && isEventProcessed) {
				return isEventProcessed;
			}
		}
		return onKeyDown(getEngine().getScene(), keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (sceneOnKeyListener != null) {
			boolean isEventProcessed = sceneOnKeyListener.onKeyUp(getEngine().getScene(), keyCode, event);
			// On key up, any processed result from the listener ends handling, whatever
			// mOverrideOnKeyEvent says.
			if (isEventProcessed) {
				return isEventProcessed;
			}
		}
		return onKeyUp(getEngine().getScene(), keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent motionEvent) {
		return onTrackballEvent(getEngine().getScene(), motionEvent);
	}

	@Override
	public boolean onSceneTouchEvent(Scene scene, MotionEvent motionEvent) {
		return super.onTouchEvent(motionEvent);
	}
	
}
