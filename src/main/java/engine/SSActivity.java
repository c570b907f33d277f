/*
 * Serves as the base activity and the static hub the rest of the game reaches through instance.
 * Lifecycle callbacks map onto pause, resume, sleep and dispose, which also pause and resume
 * sound. loadingComplete ends the loading screen once and starts the game clock. Resources are
 * looked up by name through the package. Purchases go through the billing service and credit
 * currency, and tracking events are written to the log. onCreate must run first, because most
 * static helpers dereference instance without a check.
 */
package engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;
import com.sparklingsociety.isoengine.R;

import common.F;

import gui.AddCurrency;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Currency;

import managers.ApiManager;
import managers.DataCollectionManager;
import managers.SoundManager;

/**
 * Base activity: lifecycle of the game loop, the loading screen, modes and view types,
 * resources by name, device facts and tracking.
 */
public abstract class SSActivity extends Activity {

	/**
	 * This is the current touch interaction; it is kept in the static mode field.
	 */
	public static enum Mode {
		DEFAULT,
		DRAGGING,
		DESTROY,
		BUILD_TRACK,
		SHARE
	}

	public static enum ViewType {
		DEFAULT,
		UPGRADES,
		SURFACES
	}

	public static enum Platform {
		GOOGLE_PLAY,
		AMAZON
	}

	/**
	 * Set in onCreate to the newest activity; the static helpers below read it.
	 */
	public static SSActivity instance;
	/**
	 * These shared game services are not assigned in this class; classes such as SequenceGenerator
	 * read dcm directly.
	 */
	public static DataCollectionManager dcm;
	public static interfaces.HUD hud;
	public static interfaces.Game game;

	/** Always equal to getMode() / getViewType() */
	public static Mode mode = Mode.DEFAULT;
	public static ViewType viewType = ViewType.DEFAULT;

	/**
	 * The activity starts paused, and resume clears the flag when onResume arrives.
	 */
	protected boolean mPaused = true;
	protected boolean mIsFingerDown = false;
	/**
	 * keepAlive sets this flag and resume clears it.
	 */
	protected boolean mKeepAlive = false;
	protected boolean mOverrideOnKeyEvent = false;
	protected int[] mViewLocation = new int[2];
	private boolean mSleeping = false;

	/**
	 * volatile, so a flag written by loadingComplete on one thread is seen by readers on other
	 * threads.
	 */
	private static volatile boolean loadingCompleted = false;
	private static long startOfGameMillis = 0;
	private View loadingScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static fields outlive an activity that is recreated in the same process, so each new
		// activity resets them.
		instance = this;
		loadingCompleted = false;
		startOfGameMillis = 0;
		mode = Mode.DEFAULT;
		viewType = ViewType.DEFAULT;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	@Override
	protected void onPause() {
		// The game pauses before the platform's onPause runs.
		pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		dispose();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus, e.g. to a dialog, counts as sleeping without being paused; hasFocus
		// needs both flags clear.
		if (hasFocus) wakeUp();
		else sleep();
	}

	public void resume() {
		mPaused = false;
		mKeepAlive = false;
		SoundManager.resume();
	}

	public void pause() {
		mPaused = true;
		SoundManager.pause();
	}

	public boolean isPaused() {
		return mPaused;
	}

	/** The game runs: not paused and its window not covered */
	public boolean hasFocus() {
		return !mPaused && !mSleeping;
	}

	public void sleep() {
		mSleeping = true;
	}

	public void wakeUp() {
		mSleeping = false;
	}

	/** Keeps the surface running over the next pause (an ad or store screen on top) */
	public static void keepAlive() {
		if (instance != null) instance.mKeepAlive = true;
	}

	public void initContentView() {
		setContentView(R.layout.main);
		loadingScreen = findViewById(R.id.loadingscreen);
	}

	public static boolean isLoadingCompleted() {
		return loadingCompleted;
	}

	public static boolean isLoadingscreenVisible() {
		return instance != null && instance.loadingScreen != null && instance.loadingScreen.getVisibility() == View.VISIBLE;
	}

	/**
	 * Ends loading once: hides the loading screen and starts the game on the UI thread.
	 */
	public void loadingComplete() {
		// The flag is set before the runnable is posted, so a second call before it runs also
		// returns here.
		if (loadingCompleted) return;
		loadingCompleted = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Views may only be changed on the UI thread, which is why this work is posted
				// there.
				if (loadingScreen != null) loadingScreen.setVisibility(View.GONE);
				startGame();
			}
		});
	}

	public void startGame() {
		startOfGameMillis = System.currentTimeMillis();
	}

	public static long getSecondsSinceStartOfGame() {
		// Before startGame runs, the result is 0; a start 90500 ms ago gives 90, because the
		// division truncates.
		return startOfGameMillis == 0 ? 0 : (System.currentTimeMillis() - startOfGameMillis) / 1000;
	}

	protected void dispose() {
		mPaused = true;
		loadingScreen = null;
		// Passing null drops the progress bar reference, so later progress updates no longer touch
		// a destroyed view.
		LoadingScreenProgress.reset(null);
	}

	public void killApp() {
		finish();
		// finish alone would leave the process and its static state alive; killProcess ends the
		// whole process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public abstract String getOpenGLDetails();

	public abstract Bitmap getScreenshot();

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode m) {
		mode = m;
	}

	public ViewType getViewType() {
		return viewType;
	}

	public void setViewType(ViewType v) {
		viewType = v;
	}

	public static void executeOnUiThread(Runnable r) {
		instance.runOnUiThread(r);
	}

	// resources -------------------------------------------------------------

	private static int resourceId(String name, String type) {
		// getIdentifier returns 0 when the package has no resource of that name and type; the
		// callers below check for this.
		return instance.getResources().getIdentifier(name, type, instance.getPackageName());
	}

	/** String resource by name, null when there is none */
	public static String string(String name) {
		int id = resourceId(name, "string");
		return id == 0 ? null : instance.getString(id);
	}

	public static String string(int resId) {
		return instance.getString(resId);
	}

	/** Integer resource by name, 0 when there is none */
	public static int integer(String name) {
		int id = resourceId(name, "integer");
		return id == 0 ? 0 : instance.getResources().getInteger(id);
	}

	public static int getLayoutResourceID(String name) {
		return resourceId(name, "layout");
	}

	public static int getDrawableResourceID(String name) {
		return resourceId(name, "drawable");
	}

	public View findViewByName(View view, String name) {
		int id = resourceId(name, "id");
		return id == 0 ? null : view.findViewById(id);
	}

	public View inflate(int layoutResId) {
		return inflate(layoutResId, null);
	}

	public View inflate(int layoutResId, ViewGroup root) {
		return getLayoutInflater().inflate(layoutResId, root);
	}

	// app and device --------------------------------------------------------

	public static String getAppId() {
		return instance.getPackageName();
	}

	public static boolean isPremium() {
		// The premium build is recognized only by "premium" in its package name.
		return getAppId().contains("premium");
	}

	public static boolean isBeta() {
		try {
			String version = instance.getPackageManager().getPackageInfo(getAppId(), 0).versionName;
			// Lower-casing makes "Beta" and "BETA" match as well.
			return version != null && version.toLowerCase().contains("beta");
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isTablet() {
		// The size bits of screenLayout are masked out; LARGE and XLARGE screens count as tablets.
		return (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Amazon when the Amazon app store installed the game */
	public static Platform getPlatform() {
		String installer = instance.getPackageManager().getInstallerPackageName(getAppId());
		// The installer is null for a side-loaded app, which then counts as GOOGLE_PLAY.
		return installer != null && installer.startsWith("com.amazon") ? Platform.AMAZON : Platform.GOOGLE_PLAY;
	}

	/** The company's own social pages are off when the build names none */
	public static boolean disableSparkSocFeatures() {
		String fb = string("FACEBOOK_URL"), tw = string("TWITTER_URL");
		// The feature is disabled only when both resources are missing or blank.
		return (fb == null || fb.trim().isEmpty()) && (tw == null || tw.trim().isEmpty());
	}

	public static String getUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// new BigInteger(1, ...) reads the digest as positive, and %032x pads it with leading
			// zeros, so the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// purchases -------------------------------------------------------------

	/** The price in euro in the player's number format (the store stand-in knows no local prices). */
	public String getLocalPrice(PricePoint pricePoint) {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance("EUR"));
		// The currency format follows the device locale; an unparsable price string shows as 0.
		return format.format(F.toDouble(pricePoint.euroPrice, 0));
	}

	/** Buys the price point from the store; once paid, its gold or cash is credited and announced. */
	public void purchase(PricePoint pricePoint) {
		trackClickEvent("Purchase " + pricePoint.name);
		// The click is tracked before buying, so cancelled attempts count too. Anything other than
		// RESULT_OK returns without crediting.
		if (BillingService.buy(pricePoint.name) != BillingService.RESULT_OK) return;
		// The gold amount is narrowed to int for the gold dialog, while the cash amount stays
		// long.
		if (pricePoint.goldAmount > 0) AddCurrency.goldPurchased((int) pricePoint.goldAmount);
		if (pricePoint.cashAmount > 0) AddCurrency.cashPurchased(pricePoint.cashAmount);
		ApiManager.purchaseSucceeded(pricePoint.name);
	}

	// tracking (analytics go to the log) ------------------------------------

	private static void track(String category, String action, String label) {
		// Each event becomes one log line of the form "category | action | label", and the label
		// is left out when it is null.
		Log.i("Tracking", category + " | " + action + (label == null ? "" : " | " + label));
	}

	public static void trackCashEvent(String what, long amount) {
		track("Cash spent", what, String.valueOf(amount));
	}

	public static void trackGoldEvent(String what, long amount) {
		track("Gold spent", what, String.valueOf(amount));
	}

	public static void trackCashProfitEvent(String what, long amount) {
		track("Cash profit", what, String.valueOf(amount));
	}

	public static void trackGoldProfitEvent(String what, long amount) {
		track("Gold profit", what, String.valueOf(amount));
	}

	public static void trackXpProfitEvent(String what, long amount) {
		track("XP profit", what, String.valueOf(amount));
	}

	public static void trackClickEvent(String what) {
		track("Click", what, null);
	}

	public static void trackGameEvent(String what, String value) {
		track("Game", what, value);
	}

	public static void trackPageview(String page) {
		track("Page", page, null);
	}

	public static void trackWindowEvent(String what) {
		track("Window", what, null);
	}
}
