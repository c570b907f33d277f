/*
 * Decides which ads, cross-promotion banners, reward videos and offerwalls the game shows, using
 * platform checks, remote API properties and persisted game-state values read through
 * SSActivity.dcm. init must run first: it records which offerwall and video providers were set up,
 * and later calls only use those providers. showInterstitial runs a chain of gates and then picks
 * one source for the slot: a SparkSocAppManager promo app, an Amazon interstitial, a Tapjoy
 * incentivised interstitial or an AdMob interstitial. Static counters and timestamps shared by
 * these methods hold the pacing state, and the lifecycle methods pass activity events on to each
 * ad SDK manager.
 */
package managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sparklingsociety.sslib.R;

import common.F;
import common.SequenceGenerator;

import engine.MetaData;
import engine.SSActivity;

import gui.SparkSocPromo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AdManager
{
	// ************************************************************************************************************************************************************************
	// Public enums and constants
	// ************************************************************************************************************************************************************************
	
	public enum InterstitialType { LOADINGSCREEN, LEVELUP, INGAME, CANCEL_PURCHASE }
	public enum Offerwall { TAPJOY, NATIVEX, SPONSORPAY }
	public enum VideoProvider { ADCOLONY, TAPJOY, SSA, VUNGLE }
	
	// ************************************************************************************************************************************************************************
	// Private constants and variables
	// ************************************************************************************************************************************************************************
	
	private static long INTERSTITIALS_SHOWN = 0;		
	/**
	 * Seconds since the start of the game at the last in-game or cancel-purchase interstitial, or
	 * at the last close reported through onInterstitialClose; 0 means none yet, and the INGAME and
	 * CANCEL_PURCHASE rules treat 0 as "no earlier ad".
	 */
	private static long LAST_INGAME_INTERSTITIAL = 0;
	private static AdView ADMOB_ADVIEW;
	/**
	 * Created in init only on the Amazon platform with a non-blank app key; showInterstitial takes
	 * the Amazon path only while this is non-null.
	 */
	static InterstitialAd AMAZON_INTERSTITIAL;
	
	// ************************************************************************************************************************************************************************
	// Private variables
	// ************************************************************************************************************************************************************************
	
	private static ArrayList<Offerwall> availableOfferwalls;
	/**
	 * isVideoAvailable and showVideo read this list without a null check, so init must have run
	 * before either is called.
	 */
	private static ArrayList<AdManager.VideoProvider> availableVideoProviders;
		
	// ************************************************************************************************************************************************************************
	// Public AdManager methods
	// ************************************************************************************************************************************************************************
	
	public static void init()
	{
		Log.d("AdManager", "init()");
		// Both lists are replaced on every init call, so a second init forgets providers set up
		// earlier and registers only what the current configuration allows.
		availableOfferwalls = new ArrayList<Offerwall>();
		availableVideoProviders = new ArrayList<VideoProvider>();
		
		// SparkSoc App Manager
		SparkSocAppManager.initAll();
		
		// Tapjoy
		String tjTOKEN = "";
		String tjKEY = "";
		// Tapjoy and SponsorPay are set up only on the Google Play platform, and only when both
		// the id and the key are non-null and not blank after trimming.
		if (SSActivity.getPlatform() == SSActivity.Platform.GOOGLE_PLAY) {
			tjTOKEN = SSActivity.string("TAPJOY_APP_ID");
			tjKEY = SSActivity.string("TAPJOY_SECRET_KEY");
			if (tjTOKEN != null && tjKEY != null && !tjTOKEN.trim().equals("") && !tjKEY.trim().equals("")) {
				TapJoyManager.init(tjTOKEN, tjKEY);
				availableOfferwalls.add(Offerwall.TAPJOY);
			}
		}
		
		// SponsorPay
		String sponsorPayTOKEN = "";
		String sponsorPayKEY = "";
		if (SSActivity.getPlatform() == SSActivity.Platform.GOOGLE_PLAY) {
			sponsorPayTOKEN = SSActivity.string("SPONSORPAY_APP_ID");
			sponsorPayKEY = SSActivity.string("SPONSORPAY_SECRET_TOKEN");
			if (sponsorPayTOKEN != null && sponsorPayKEY != null && !sponsorPayTOKEN.trim().equals("") && !sponsorPayKEY.trim().equals("")) {
				FyberManager.init(sponsorPayTOKEN, sponsorPayKEY);
				availableOfferwalls.add(Offerwall.SPONSORPAY);
			}
		}
		
		// Vungle
		if (SSActivity.getPlatform() == SSActivity.Platform.GOOGLE_PLAY) {
			// Each video provider needs its API switch to read "true" in any letter case before
			// its app id is even read; any other value, or no value, leaves that provider out.
			String allowVungle = SSActivity.dcm.getApiProperty("allowVungleVideoReward");
			if (allowVungle != null && allowVungle.equalsIgnoreCase("true")) {
				String vungleAppId = SSActivity.string("VUNGLE_APP_ID");
				if (vungleAppId != null && vungleAppId.trim().equals("") == false) {
					VungleManager.init(vungleAppId);
					availableVideoProviders.add(VideoProvider.VUNGLE);
				}
			}
		}
		
		// AdColony
		if (SSActivity.getPlatform() == SSActivity.Platform.GOOGLE_PLAY) {
			String allowAdColony = SSActivity.dcm.getApiProperty("allowAdColonyVideoReward");
			if (allowAdColony != null && allowAdColony.equalsIgnoreCase("true")) {
				String acAPPID = SSActivity.string("ADCOLONY_APP_ID");
				String acZONEID = SSActivity.string("ADCOLONY_ZONE_ID");
				// AdColony uses OR here: a non-blank app id or a non-blank zone id is enough, so
				// init may receive one of the two as null or blank.
				if ((acAPPID != null && acAPPID.trim().equals("") == false) || (acZONEID != null && acZONEID.trim().equals("") == false)) {
					AdColonyManager.init(acAPPID, acZONEID);
					availableVideoProviders.add(VideoProvider.ADCOLONY);
				}
			}
		}
		
		// Amazon
		if (SSActivity.getPlatform() == SSActivity.Platform.AMAZON) {
			String APP_KEY = SSActivity.string("AMAZON_APP_KEY");
			if (APP_KEY != null && APP_KEY.trim().equals("") == false) {
				// Any exception during Amazon setup is only logged; if it is thrown before the
				// interstitial is constructed, AMAZON_INTERSTITIAL is left as it was and the
				// Amazon ad path stays off.
				try {
					AdRegistration.setAppKey(APP_KEY);
					AdRegistration.enableTesting(false);
					AdRegistration.enableLogging(false);
					AMAZON_INTERSTITIAL = new InterstitialAd(SSActivity.instance);
					AMAZON_INTERSTITIAL.setTimeout(20000);
				}
				catch (Exception ex) { Log.e("Amazon ADS", ex.toString()); }
			}
		}
	}
	
	// ************************************************************************************************************************************************************************
	static public void addSparkSocBanner(final Context context, final RelativeLayout sparksocbanner)
	{
		// Banner for SparkSoc games
		// Pick a game from SparkSocAppManager and download the banner image, then add it to the layout as ImageView
				
		// Do we show this banner?
		if (SSActivity.game == null || SSActivity.game.getUserLevel() >= 10) {
			// Two gates decide whether the banner is shown at all: no game object or a user level
			// of at least 10, then the F.getRandom(0, 100) result compared against 50.
			if (F.getRandom(0, 100) >= 50) {
				// Wait until the list of SparkSoc apps is loaded
				if (SparkSocAppManager.isDataLoaded() == false) {
					// When the method runs again after loading, it repeats both gates, including
					// the F.getRandom check, so a banner that passed the first time may still be
					// skipped.
					Thread t = new Thread() {
			            public void run() {
			                while(SparkSocAppManager.isDataLoaded() == false) {
			                    try {
			                        sleep(200);
			                        F.debug("sleep");
			                    } catch (InterruptedException ie) {}
			                }
			                SSActivity.executeOnUiThread(new Runnable() { public void run() { addSparkSocBanner(context, sparksocbanner); } });
			            }
			        };
			        // The polling loop runs on its own thread, checking every 200 ms, so the calling
			        // (UI) thread does not wait; once the app list is loaded this method runs again
			        // on the UI thread.
			        t.start();
			        return;
				}
				
				if (sparksocbanner != null) {
					final SparkSocAppManager.SparkSocApp app = SparkSocAppManager.getLoadingScreenApp();
					// Old views are removed before the download starts; if the app is null the
					// layout is hidden, and if the download fails the layout stays empty with its
					// previous visibility.
					sparksocbanner.removeAllViews();
					if (app != null) {
						final ImageView view = new ImageView(context);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								app.openInAppStore(SparkSocAppManager.ReferrerSource.LOADINGSCREEN);
								SSActivity.trackClickEvent("SparkSoc loadingscreen game promo");
							}
						});
						// The download runs on its own thread, the layout later on the Looper of the
						// thread that created this Handler. A failed download or decode only prints a
						// stack trace and leaves the banner empty.
						final Handler handler = new Handler();
						new Thread() {
							@Override
							public void run() {
								try {
									InputStream stream = new URL(app.getLargeImageUrl()).openStream();
									final Bitmap bmp = BitmapFactory.decodeStream(stream);
									stream.close();
									handler.post(new Runnable() {
										@Override
										public void run() {
											try {
										        view.setImageBitmap(bmp);
										        // Height is one third of the screen and width keeps
										        // the bitmap's aspect ratio: for a screen 1920
										        // pixels high and a 600x300 bitmap, height 640 and
										        // width 640*600/300 = 1280. A null bitmap throws
										        // here and is caught below.
										        int height = MetaData.getScreenHeightPixels(SSActivity.instance) / 3;
										        int width = height * bmp.getWidth() / bmp.getHeight();
										        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
										        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
										        sparksocbanner.addView(view, params);
										        sparksocbanner.setVisibility(View.VISIBLE);
										        SSActivity.trackWindowEvent(app.getDisplayName() + " banner on loadingscreen");
										        SSActivity.trackPageview("SparkSoc loadingscreen game promo");
											} catch (Exception e) { e.printStackTrace(); }
								        }
									});
								} catch (Exception e) { e.printStackTrace(); }
							}
						}.start();
					}
					else {
						sparksocbanner.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	// ************************************************************************************************************************************************************************
	static public void addLoadingscreenBanner(Context context, LinearLayout smartbanner)
	{
	}
	
	// ************************************************************************************************************************************************************************
	static public void showInterstitial(final InterstitialType type)
	{
		// Only with network, ads enabled and outside beta
		if (!MetaData.isNetworkAvailable())  return;
		// The early returns all come before the LOADINGSCREEN branch, so calls rejected here do
		// not advance the stored loadingscreensShown counter.
		if (ApiManager.disableAds())  return;
		if (SSActivity.isBeta())      return;
		if (WindowManager.isAnyWindowVisible()) return;
		if (SSActivity.game != null && !SSActivity.game.mayShowInterstital()) return;
		if (SSActivity.isLoadingscreenVisible() && type != InterstitialType.LOADINGSCREEN) return;
		
		// Never more than x interstitials
		int maxInterstitials = F.toInt(SSActivity.dcm.getApiProperty("max_interstitials"), 3);
		// The limit comes from the max_interstitials API property, with 3 passed as the second
		// argument to F.toInt; it applies to every type, CANCEL_PURCHASE included.
		if (INTERSTITIALS_SHOWN >= maxInterstitials) { F.debug("INTERSTITIALS_SHOWN (" + INTERSTITIALS_SHOWN + ") >= maxInterstitials (" + maxInterstitials + ")"); return; }
		
		// At least x minutes played
		int minutesPlayed = 5;
		
		// Should we show interstitial?
		boolean showInterstitial = false;
		// Each type sets its own minimum play time and its own rule; CANCEL_PURCHASE matches none
		// of these branches and is decided further down.
		if (type == InterstitialType.LEVELUP) {
			// Only on every x-th level
			minutesPlayed = F.toInt(SSActivity.dcm.getApiProperty("level_interstitial_minutes"), 3);
			int level = SSActivity.game.getUserLevel();
			int amount = F.toInt(SSActivity.dcm.getApiProperty("level_interstitial_amount"), 3);
			// With amount 3, levels 3, 6, 9 and so on qualify; 0 turns them off.
			if (amount != 0 && level % amount == 0) showInterstitial = true;
		}
		else if (type == InterstitialType.INGAME) {
			// Don't show interstitial if another window is visible
			if (WindowManager.isAnyWindowVisible())  return;
			// Secondary guard: if no game time has passed yet, an in-game interstitial is neither
			// shown nor scheduled.
			if (SSActivity.getSecondsSinceStartOfGame() == 0)  return; // just started the game...
			
			// With first-ad 30 seconds and interval 180: with no earlier ad, a call at 45 seconds
			// qualifies; after an ad at 45, the next call qualifies only at 225 seconds or later.
			minutesPlayed = F.toInt(SSActivity.dcm.getApiProperty("ingame_interstitial_minutes"), 5);
			int firstSec = F.toInt(SSActivity.dcm.getApiProperty("ingame_interstitial_seconds_to_first"), 30);
			int intervalSec = F.toInt(SSActivity.dcm.getApiProperty("ingame_interstitial_interval"), 180);
			
			// Get time elapsed since start of game
			long secondsPlayed = SSActivity.getSecondsSinceStartOfGame();
			
			// Now calculate when to show interstitial
			if ((LAST_INGAME_INTERSTITIAL == 0 && secondsPlayed >= firstSec) || (LAST_INGAME_INTERSTITIAL > 0 && secondsPlayed - LAST_INGAME_INTERSTITIAL >= intervalSec)) {
				showInterstitial = true;
			}
			// The timestamp is set before the minutes-played test below, so an ad turned down for
			// too little play time still restarts the interval.
			if (showInterstitial == true) LAST_INGAME_INTERSTITIAL = SSActivity.getSecondsSinceStartOfGame();
		}
		else if (type == InterstitialType.LOADINGSCREEN) {
			minutesPlayed = F.toInt(SSActivity.dcm.getApiProperty("start_interstitial_minutes"), 5);
			int amountOfTimes = F.toInt(SSActivity.dcm.getGameStateProperty("loadingscreensShown"), 0);
			int percentage = F.toInt(SSActivity.dcm.getApiProperty("start_interstitial_sessions"), 25);
			percentage = Math.max(0, Math.min(100, percentage));
			// Integer division sets the stride: with 25, 100/25 = 4, so counts 0 to 3 pass and the
			// fifth loading screen after a reset qualifies. With 100 it is every second one, and 0
			// turns the rule off.
			if (percentage > 0 && amountOfTimes >=  100/percentage) showInterstitial = true;
			// The counter resets as soon as this rule says yes, even if the minutes-played test
			// then cancels the ad.
			SSActivity.dcm.setGameStateProperty("loadingscreensShown", showInterstitial ? 0 : amountOfTimes+1);
		}
		
		// Test a minimum of minutes has elapsed
		if (showInterstitial && (SSActivity.game == null ? 0 : SSActivity.game.getTotalMinutesPlayed()) < minutesPlayed)
			showInterstitial = false;
		
		// CANCEL_PURCHASE clears this flag, which skips the Amazon branch and the AdMob block, so
		// only the Tapjoy incentivised path can serve it.
		boolean nonincentivised = true;
		if (type == InterstitialType.CANCEL_PURCHASE) {
			// This decision comes after the minutes test, so CANCEL_PURCHASE ignores minutes
			// played and depends only on the 60-second gap. It shares the timestamp with INGAME,
			// so each delays the other.
			if (LAST_INGAME_INTERSTITIAL == 0 || SSActivity.getSecondsSinceStartOfGame() - LAST_INGAME_INTERSTITIAL > 60) {  // either not shown or shown more than 1 minute ago
				showInterstitial = true;
				nonincentivised = false;
				LAST_INGAME_INTERSTITIAL = SSActivity.getSecondsSinceStartOfGame();
			}
			else {
				showInterstitial = false;
			}
		}
		
		// Show interstitial?
		if (showInterstitial) {
			
			// Maybe it's time for another cross promo app to be shown
			if (type == InterstitialType.INGAME || type == InterstitialType.LEVELUP) {
				// Promo apps can replace only INGAME and LEVELUP slots. Paying users always get
				// the promo when one exists; other users get it when the F.getRandom(0, 100)
				// result exceeds the ratio (75 is passed as the fallback). A shown promo returns
				// before INTERSTITIALS_SHOWN is raised, and an exception falls through to the ad
				// networks.
				SparkSocAppManager.SparkSocApp app = SparkSocAppManager.getPromoApp();
				if (app != null) {
					int ratio = F.toInt(SSActivity.dcm.getApiProperty("interstitial_adnetwork_percentage"), 75);
					boolean showPromoApp = ApiManager.isPayingUser() || F.getRandom(0, 100) > ratio;
					if (showPromoApp) {
						try { SparkSocPromo.show(app); SparkSocAppManager.promoAppInterstitialShown(app); return; } catch (Exception e) { e.printStackTrace(); }
					}
				}
			}			
			
			// Paying users never get network interstitials; for them only a promo app can fill the
			// slot.
			if (ApiManager.isPayingUser() == false) {
				// Amazon?
				if (nonincentivised && AMAZON_INTERSTITIAL != null) {
					// Amazon Advertising, load retried 35 seconds after a failure
					final AdTargetingOptions adOptions = new AdTargetingOptions();
					adOptions.enableGeoLocation(true);
					// The listener is replaced on every call, so only the latest one reacts to
					// load events; sound is paused while the ad is expanded and resumed when it
					// collapses.
					AMAZON_INTERSTITIAL.setListener(new DefaultAdListener() {
						@Override public void onAdExpanded(Ad ad) { SoundManager.pause(); }
						@Override public void onAdCollapsed(Ad ad) { SoundManager.resume(); }
						@Override public void onAdDismissed(Ad ad) { }
						// Each load failure schedules another load 35 seconds later, and every
						// later failure schedules one more, with no limit in this code.
						@Override public void onAdFailedToLoad(Ad ad, final AdError error) {
							// re-try in 35 seconds
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {  AMAZON_INTERSTITIAL.loadAd(adOptions); }
							}, 35000);
						}
						// The ad is shown the moment loading succeeds, and only when the event
						// comes from the stored instance.
						@Override public void onAdLoaded(Ad ad, final AdProperties adProperties) { if (ad == AMAZON_INTERSTITIAL) AMAZON_INTERSTITIAL.showAd(); }
					});
					INTERSTITIALS_SHOWN++;
					AMAZON_INTERSTITIAL.loadAd(adOptions); // we start ad load
				}
				// Or google admob?
				else {
					// Decide whether an incentivised interstitial may be shown
					boolean showIncentivisedInterstitial = true;
					// showIncentivisedInterstitial starts true, so CANCEL_PURCHASE always tries
					// Tapjoy. Other types set it from start_with_incentivised on the first attempt
					// and from a percentage on later ones.
					if (type != InterstitialType.CANCEL_PURCHASE) {
						if (INTERSTITIALS_SHOWN == 0) {
							// Promo the first ad if prop is set
							String startWithIncentivised = SSActivity.dcm.getApiProperty("start_with_incentivised");
							// A missing value, "0" or "false" in any letter case turns it off; any
							// other value, such as "1" or "yes", keeps it on.
							if (startWithIncentivised == null || startWithIncentivised.trim().equals("0") || startWithIncentivised.trim().equalsIgnoreCase("false")) {
								showIncentivisedInterstitial = false;
							}
						}
						else {
							// Do we show incentivised ads at all?
							int percentage = F.toInt(SSActivity.dcm.getApiProperty("interstitial_percentage_incentivised"), 0);
							// At 0 or below it is always off, at 100 or above it stays on, and in
							// between it is on when F.getRandom(1, 100) is at most the percentage,
							// so 30 lets through results 1 to 30.
							if (percentage <= 0) {
								showIncentivisedInterstitial = false;
							}
							else if (percentage < 100) {
								int random = F.getRandom(1, 100);
								if (random <= percentage) showIncentivisedInterstitial = true;
								else showIncentivisedInterstitial = false;
							}
						}
					}
					
					// The counter rises before any ad is known to load or show, as in the Amazon
					// branch. So max_interstitials limits attempts per process, not ads actually
					// seen.
					INTERSTITIALS_SHOWN++;
					
					// Priority list and network availability
					if (showIncentivisedInterstitial) {
						String priority = SSActivity.dcm.getApiProperty("interstitial_priority"); // "tapjoy"
						// The check is case-sensitive after trimming, so "tapjoy,admob" matches
						// and "Tapjoy" does not; Tapjoy must also report an ad ready for this
						// type.
						boolean showTapjoyInterstitial = (priority != null && priority.trim().contains("tapjoy") && TapJoyManager.isIncentivisedInterstitialAvailable(type));
						
						if (showTapjoyInterstitial) {
							TapJoyManager.showIncentivisedInterstitial(type);
							return;
						}
					}
					
					// Show non-incentivised interstitial
					if (nonincentivised) {
						
						// ADMOB_IAP_INTERSTITIAL needs a recent Google Play services version and is never used on the loading screen
						int version = 0;
						// If the Play services package is not found, version stays 0 and the
						// default unit is used.
						try { version = SSActivity.instance.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
						String admobproperty = "ADMOB_DEFAULT_INTERSTITIAL";
						// The IAP unit is chosen only for non-loading-screen types with Play
						// services version 7327000 or higher; if the chosen string is blank,
						// nothing is shown, though the counter has already risen.
						boolean useDefaultInterstitial = type == InterstitialType.LOADINGSCREEN || version < 7327000;
						if (!useDefaultInterstitial) admobproperty = "ADMOB_IAP_INTERSTITIAL";
						final String unitid = SSActivity.string(admobproperty);
						if (unitid != null && unitid.trim().equals("") == false) {
							F.debug("*** " + admobproperty + ": " + unitid);
							// A new InterstitialAd is built for each attempt; setting the listener
							// and loading run on the UI thread, and the ad is shown as soon as it
							// loads.
							final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(SSActivity.instance);  // GOOGLE ADMOB INTERSTITIAL
							interstitial.setPlayStorePurchaseParams(SSActivity.instance, null);
							interstitial.setAdUnitId(unitid.trim());
							
							final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
							SSActivity.instance.runOnUiThread(new Runnable() {
								public void run() {
									interstitial.setAdListener(new AdListener() {
										@Override
										public void onAdLoaded() {
											interstitial.show();  // Show it immediately after it has been loaded.
										}
									});
									interstitial.loadAd(adRequest);
								}
							});
						}
					}
				}
			}
		}
	}
	
	// ************************************************************************************************************************************************************************
	private static String getAorB(String name)
	{
		// Alternates between version A and B per name; the first version is chosen at random
		String lastVersionUsed = SSActivity.dcm.getGameStateProperty("admobPropertyLastVersionUsed_" + name);
		// A missing or empty stored value starts the alternation; after that the stored letter
		// flips, for example stored "a" gives "B". A stored value other than A or B is kept and
		// saved again as it is.
		if (lastVersionUsed == null || lastVersionUsed.equals("")) {
			// No version stored yet. Let's decide on version A or B
			if (F.getRandom(0, 10) < 5) lastVersionUsed = "A";
			else lastVersionUsed = "B";
		}
		else {
			if (lastVersionUsed.equalsIgnoreCase("A")) lastVersionUsed = "B";
			else if (lastVersionUsed.equalsIgnoreCase("B")) lastVersionUsed = "A";
		}
		
		// Save version
		SSActivity.dcm.setGameStateProperty("admobPropertyLastVersionUsed_" + name, lastVersionUsed);
		return lastVersionUsed;
	}
	
	// ************************************************************************************************************************************************************************
	// Video reward sub-routines
	// ************************************************************************************************************************************************************************
	
	private static void coolDownVideo()
	{
		// Records the value of F.getYYYYMMDDHHSS() under lastVideoWatchedTimeStamp;
		// isVideoAvailable reads it back for its cool-down.
		long now = F.getYYYYMMDDHHSS();
		SSActivity.dcm.setGameStateProperty("lastVideoWatchedTimeStamp", now);
	}
	
	public static boolean isVideoAvailable()
	{
		boolean hasVideoAd = false;
		// The wait after a video is the API timeout plus these 30 seconds: with the default 60,
		// videos are unavailable for 90 seconds after the stored timestamp. A stored 0, meaning
		// never watched, skips the wait.
		long averageVideoPlayTimePlusCoolDown = 30; // seconds
		long coolDownSecondsBetweenVideos = F.toLong(SSActivity.dcm.getApiProperty("video_rewards_timeout_seconds", "60"), 60);
		
		long now = F.getYYYYMMDDHHSS();
		long lastVideoWatchTimeStamp = F.toLong(SSActivity.dcm.getGameStateProperty("lastVideoWatchedTimeStamp"), 0);
		if (lastVideoWatchTimeStamp > 0 && F.getSecondsDiff(lastVideoWatchTimeStamp, now) < coolDownSecondsBetweenVideos + averageVideoPlayTimePlusCoolDown) {
			hasVideoAd = false;
		}
		else {
			// Availability checks AdColony before Vungle; the result is true if either enabled
			// provider reports a video ready.
			if (availableVideoProviders.contains(VideoProvider.ADCOLONY) && AdColonyManager.isVideoAvailable()) hasVideoAd = true;
			else if (availableVideoProviders.contains(VideoProvider.VUNGLE) && VungleManager.isVideoAvailable()) hasVideoAd = true;
		}
		
		return hasVideoAd;
	}
	
	public static void showVideo(Runnable callback)
	{
		// Vungle is tried before AdColony, the opposite of the order in isVideoAvailable. The
		// cool-down is saved only when a provider reports the video as shown; if neither does,
		// nothing happens and this method never invokes the callback.
		boolean videoShown = false;
		
		// Try Vungle
		if (availableVideoProviders.contains(VideoProvider.VUNGLE) && VungleManager.isVideoAvailable())
			videoShown = VungleManager.showVungleVideoAd(callback);
		if (videoShown) {
			SSActivity.trackWindowEvent("Show Vungle Video");
			SSActivity.trackPageview("Vungle Video");
			coolDownVideo();
		}
		else {
			// Try AdColony
			if (availableVideoProviders.contains(VideoProvider.ADCOLONY) && AdColonyManager.isVideoAvailable())
				videoShown = AdColonyManager.showAdColonyVideoAd(callback);
			if (videoShown) {
				SSActivity.trackWindowEvent("Show AdColony Video");
				SSActivity.trackPageview("AdColony Video");
				coolDownVideo();
			}
		}
	}
	
	// ************************************************************************************************************************************************************************
	// Offerwall
	// ************************************************************************************************************************************************************************
	
	public static boolean isOfferwallEnabled()
	{
		// Safe to call before init, because a null list counts as no offerwalls.
		return (availableOfferwalls != null && availableOfferwalls.size() > 0);
	}
	
	public static Offerwall getOfferwall()
	{
		Offerwall offerwall = null;
		if (!isOfferwallEnabled()) return offerwall;
		
		// Offerwall rotation
		String activeOfferwalls = SSActivity.dcm.getApiProperty("activeOfferwalls");
		// Without the property both offerwalls are active. An empty value matches no entry and
		// yields null.
		if (activeOfferwalls == null) activeOfferwalls = "TapJoy|SponsorPay";
		
		// Entries are taken in the order listed, and the first entry that matches an available
		// wall decides the result. Within one entry, Tapjoy is tested before SponsorPay.
		SSActivity.keepAlive();
		String[] apiStrings = activeOfferwalls.split("\\|");
		for (String apis : apiStrings) {
			if (availableOfferwalls.contains(Offerwall.TAPJOY) && apis.toUpperCase().contains("TAPJOY")) {
				offerwall = Offerwall.TAPJOY;
				break;
			}
			
			// SponsorPay is skipped while ApiManager.isOfferwallSale() is true. Example:
			// "SponsorPay|TapJoy" with both set up gives SPONSORPAY with no sale and TAPJOY during
			// a sale.
			if (!ApiManager.isOfferwallSale() && availableOfferwalls.contains(Offerwall.SPONSORPAY) && apis.toUpperCase().contains("SPONSORPAY")) {
				offerwall = Offerwall.SPONSORPAY;
				break;
			}
		}
		
		return offerwall;
	}
	
	public static void showOfferwall()
	{
		// All windows are closed even when getOfferwall returns null and no offerwall opens.
		WindowManager.closeAll();
		Offerwall offerwall = getOfferwall();
		
		if (offerwall == Offerwall.TAPJOY) {
			SSActivity.trackWindowEvent("Tapjoy Offerwall");
			SSActivity.trackPageview("Tapjoy Offerwall");
			TapJoyManager.showOfferwall();
		}
		else if (offerwall == Offerwall.SPONSORPAY) {
			SSActivity.trackWindowEvent("SponsorPay Offerwall");
			SSActivity.trackPageview("SponsorPay Offerwall");
			FyberManager.showOfferwall();
		}
	}
			
	// ************************************************************************************************************************************************************************
	// Graphics
	// ************************************************************************************************************************************************************************
	
	public static int getOfferwallImageResourceId()
	{
		// The transparent drawable is the fallback when no offerwall is chosen; this calls
		// getOfferwall, so it follows the same rotation and sale rules.
		int resourceId = R.drawable.transparent;
		
		AdManager.Offerwall offerwall = AdManager.getOfferwall();
		
		if (offerwall == Offerwall.SPONSORPAY) resourceId = R.drawable.icon_offerwall_sponsorpay;
		else if (offerwall == Offerwall.NATIVEX) resourceId = R.drawable.icon_offerwall_nativex;
		else if (offerwall == Offerwall.TAPJOY) resourceId = R.drawable.icon_offerwall_tapjoy;
		
		return resourceId;
	}
	
	// ************************************************************************************************************************************************************************
	// Lifecycle
	// ************************************************************************************************************************************************************************
	
	static public void onInterstitialClose()
	{
		// Restarting the in-game timer on close makes the next INGAME interval count from the ad's
		// close rather than from the moment it was requested.
		LAST_INGAME_INTERSTITIAL = SSActivity.getSecondsSinceStartOfGame();
	}
	
	// ************************************************************************************************************************************************************************
	static public void onActivityPause()
	{
		// Pause events go to AdColony, Vungle and Tapjoy; resume and destroy below reach a
		// different subset of managers, so a newly added manager must be wired into each hook.
		AdColonyManager.onActivityPause();
		VungleManager.onActivityPause();
		TapJoyManager.onActivityPause();
		if (ADMOB_ADVIEW != null) ADMOB_ADVIEW.pause();
	}
	
	// ************************************************************************************************************************************************************************
	static public void onActivityResume()
	{
		AdColonyManager.onActivityResume();
		VungleManager.onActivityResume();
		if (ADMOB_ADVIEW != null) ADMOB_ADVIEW.resume();
	}
	
	// ************************************************************************************************************************************************************************
	static public void onActivityStop()
	{
	}
	
	// ************************************************************************************************************************************************************************
	static public void onActivityDestroy()
	{
		TapJoyManager.onActivityDestroy();
		if (ADMOB_ADVIEW != null) ADMOB_ADVIEW.destroy();
	}
	
	// ************************************************************************************************************************************************************************
	static public void onBackPressed()
	{
	}
	
	// ************************************************************************************************************************************************************************
	static public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only Fyber receives activity results; the request code is passed on unchanged.
		FyberManager.onActivityResult(requestCode, resultCode, data);
	}
	
	// ************************************************************************************************************************************************************************
	// UTILITIES
	// ************************************************************************************************************************************************************************
	
	static public String getSequenceWinner(String sequenceName, ArrayList<String> _items) { return getSequenceWinner(sequenceName, _items, null); }
	
	/**
	 * Each item's weight comes from _weightFactors at the same index, or, past the end of that
	 * list, from the API property named after the item. The stored game-state value is the
	 * fallback, and 1 is passed when none is stored. The caller's list is extended in place.
	 * Example: items x and y with weights [2] give x weight 2 and y its API value, which is
	 * appended.
	 */
	static public String getSequenceWinner(String sequenceName, ArrayList<String> _items, ArrayList<Integer> _weightFactors)
	{
		String retval = null;
		
		// Now we use those weight factors for building a sequence that determines which item will be next
		int gsVal = 0;
		int wfVal = 0;
		boolean wfHasChanged = false;
		boolean hasPositiveWeightFactors = false;
		int n = 0;
		for (String fact : _items) {
			// What's the gs property for this factor?
			gsVal = F.toInt(SSActivity.dcm.getGameStateProperty(fact), 1);
			
			if (_weightFactors == null) _weightFactors = new ArrayList<Integer>();
			
			if (_weightFactors.size() == 0 || n >= _weightFactors.size()) {
				// Not given: read it from the API, falling back to the stored game state value
				wfVal = F.toInt(SSActivity.dcm.getApiProperty(fact), gsVal);
				// A change is flagged only when an API-read weight differs from the stored one;
				// the weight is then written back, so the next call compares against this value.
				if (gsVal != wfVal) wfHasChanged = true;
				_weightFactors.add(wfVal);
			}
			else {
				wfVal = _weightFactors.get(n);
			}
			SSActivity.dcm.setGameStateProperty(fact, wfVal);
			
			if (wfVal > 0)
				hasPositiveWeightFactors = true;
			
			n++;
		}
		
		// Now let's generate the sequence
		if (hasPositiveWeightFactors) {
			// With no items, or with no weight above 0, no generator is built and null is
			// returned.
			SequenceGenerator sg = new SequenceGenerator(sequenceName, _items, _weightFactors, wfHasChanged);
			retval = sg.getItem();
		}
		
		return retval;
	}
}
