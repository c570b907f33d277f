/*
 * Wraps the Tapjoy SDK for an offerwall paid in premium currency and four preloaded interstitial
 * events. init starts an asynchronous connect, and only its success callback sets instance, sends
 * the user id and preloads every event; until then each public method does nothing or returns
 * false. Showing an interstitial replaces that type's event with a fresh preloading one. The
 * shared callback pauses sound while content is on screen, then resumes it and notifies AdManager
 * when it closes. The lifecycle methods forward activity pause and destroy to the connected
 * instance.
 */
package managers;

import android.util.Log;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyLog;

import common.F;

import engine.SSActivity;

import java.util.Hashtable;

public class TapJoyManager {

	/**
	 * Passed to both the TapjoyLog and TapjoyConnect logging switches in init.
	 */
	private static boolean DEBUGMODE = true;
	private static final String TAG = "TapJoyManager";
	
	/**
	 * Null until the connect succeeds; every public method checks it before touching the SDK or
	 * the event fields.
	 */
	private static TapjoyConnect instance;
	
	/**
	 * All four are created by initInterstitial(null) right after instance is set, and each is
	 * replaced after a show of its type.
	 */
	private static TJEvent interstitialInGame;
	private static TJEvent interstitialLoadingscreen;
	private static TJEvent interstitialCancelPurchase;
	private static TJEvent interstitialLevelUp;
	
	/**
	 * Offerwall - Premium currency
	 */
	public static boolean isOfferwallEnabled() {
		// Enabled only when connected and a non-blank currency id is configured.
		boolean result = false;
		if (instance != null) {
			String currencyId = ApiManager.getTapjoyCurrencyId(SSActivity.instance);
			if ((currencyId != null) && !currencyId.trim().equals("")) {
				result = true;
			}
		} 
		return result;
	}
	
	/**
	 * Offerwall - Premium currency
	 */
	public static boolean showOfferwall() {
		// Returns true whenever connected, without the currency id check that isOfferwallEnabled
		// makes; the user id is sent first so the offerwall opens under the current user.
		boolean result = false;
		if (instance != null) {
			checkUserId();
			instance.showOffersWithCurrencyID(ApiManager.getTapjoyCurrencyId(SSActivity.instance), false);
			result = true;
		}
		return result;
		
	}
	
	public static boolean isIncentivisedInterstitialAvailable(AdManager.InterstitialType type) {
		// A type with no matching event, including null, reports false.
		boolean result = false;
		if (instance != null) {
			if (type == AdManager.InterstitialType.CANCEL_PURCHASE) {
				result = interstitialCancelPurchase.isContentReady();
			} else if (type == AdManager.InterstitialType.INGAME) {
				result = interstitialInGame.isContentReady();
			} else if (type == AdManager.InterstitialType.LEVELUP) {
				result = interstitialLevelUp.isContentReady();
			} else if (type == AdManager.InterstitialType.LOADINGSCREEN) {
				result = interstitialLoadingscreen.isContentReady();
			}	
		}
		return result;
	}
	
	/**
	 * Shows incentivised interstitial
	 */
	public static void showIncentivisedInterstitial(AdManager.InterstitialType type) {
		// Shows the content only when ready, then always recreates the event for that type, so a
		// type whose content was not ready also restarts its preload.
		if (instance != null) {
			checkUserId();
			// show interstitial
			if (type == AdManager.InterstitialType.CANCEL_PURCHASE) {
				if (interstitialCancelPurchase.isContentReady()) {
					interstitialCancelPurchase.showContent();
				}
			}
			if (type == AdManager.InterstitialType.INGAME) {
				if (interstitialInGame.isContentReady()) {
					interstitialInGame.showContent();
				}
			}
			if (type == AdManager.InterstitialType.LEVELUP) {
				if (interstitialLevelUp.isContentReady()) {
					interstitialLevelUp.showContent();
				}
			}
			if (type == AdManager.InterstitialType.LOADINGSCREEN) {
				if (interstitialLoadingscreen.isContentReady()) {
					interstitialLoadingscreen.showContent();
				}
			}
			// reinit loaded interstitial
			initInterstitial(type);
		}
	}
	
	/**
	 * Init TapJoy framework
	 */
	public static void init(String id, String key) {
		// Null or blank credentials skip setup entirely, leaving instance null and every other
		// method inert.
		if ((id != null) && !id.trim().equals("") && (key != null) && !key.trim().equals("")) {

			TapjoyLog.enableLogging(DEBUGMODE);
			
			// Once a connect has succeeded, later calls only switch logging and do not reconnect.
			if (instance == null) {
				// Demographic and customer segmentation data
				Hashtable segments = new Hashtable();
			    // Sends whether the user has paid in-app as the iap segment, nested under
			    // segmentation_params in the connect flags.
			    segments.put( "iap", ApiManager.isPayingUser() );
			    
			    Hashtable flags = new Hashtable();
			    flags.put( "segmentation_params", segments );
			    
				// Enable initial call for Tapjoy
				TapjoyConnect.enableLogging(DEBUGMODE);
				TapjoyConnect.requestTapjoyConnect(SSActivity.instance, id, key, flags, new TapjoyConnectNotifier() {
					public void connectSuccess() {
						// Order matters: instance must be set before checkUserId and
						// initInterstitial, both of which do nothing while it is null.
						instance = TapjoyConnect.getTapjoyConnectInstance();
						checkUserId();
						initInterstitial(null);
						Log.i(TAG, "The Connect call succeeded ");
					}
	
					public void connectFail() {
						Log.i(TAG, "The connect call failed");
					}
				});
			}
		}
	}
	
	/**
	 * Sets a unique Tapjoy user id: the user key, or "id:" + user id if a user id is known
	 */
	private static void checkUserId() {
		if (instance != null) {
			String tjUserId = SSActivity.game.getUserKey();
			Integer userid = SSActivity.game.getServerUserId();
			// For example, a server user id of 42 gives id:42; with no server id the user key is
			// sent as is.
			if (userid != null) {
				tjUserId = "id:" + userid;
			}
			instance.setUserID(tjUserId);
		}
	}
	
    /**
     * Shared by all four events; only the show and disappear callbacks affect the game, the others
     * just log.
     */
    private static final TJEventCallback callback = new TJEventCallback() {

	    public void sendEventCompleted(TJEvent event, boolean contentAvailable) {
	        F.debug(TAG, "Tapjoy event send completed");
	    }

	    public void sendEventFail(TJEvent event, TJError error) {
	    	F.debug(TAG, "There was a problem sending the event" + error.code + ": " + error.message);
	    }

	    public void contentDidShow(TJEvent event) {
	        F.debug(TAG, "Tapjoy event content did show");
	        // Game audio is paused while the ad is on screen and resumed in contentDidDisappear.
	        SoundManager.pause();
	    }

	    public void contentDidDisappear(TJEvent event) {
	        F.debug(TAG, "Tapjoy event content did disappear");
	        SoundManager.resume();
	        AdManager.onInterstitialClose();
	    }

	    public void didRequestAction(TJEvent event, TJEventRequest request) {
	        F.debug(TAG, "Developer should initiate action of type " + request.type + " with identifier " + request.identifier + " " + request.quantity);
	    }

	    public void contentIsReady(TJEvent event, int status) {
	        F.debug(TAG, "contentIsReady");
	    }
	};
	
	/**
	 * Incentivised interstitials
	 * 
	 * Inits the interstitial of the given type, or all of them if type is null
	 */
	private static void initInterstitial(AdManager.InterstitialType type) {
		// Each event is built with auto-present off and preload on, so send() fetches content that
		// showContent later displays on demand. The placement names are ingame, loadingscreen,
		// cancel_purchase and level_up.
		if (instance != null) {
			// in game interstitial
			if ((type == null) || (type == AdManager.InterstitialType.INGAME)) {
				interstitialInGame = new TJEvent(SSActivity.instance, "ingame", callback);
				interstitialInGame.enableAutoPresent(false);
				interstitialInGame.enablePreload(true);
				interstitialInGame.send( );
			}
			
			// loading screen interstitial
			if ((type == null) || (type == AdManager.InterstitialType.LOADINGSCREEN)) {
				interstitialLoadingscreen = new TJEvent(SSActivity.instance, "loadingscreen", callback);
				interstitialLoadingscreen.enableAutoPresent(false);
				interstitialLoadingscreen.enablePreload(true);
				interstitialLoadingscreen.send( );
			}
			
			// cancel purchase interstitial
			if ((type == null) || (type == AdManager.InterstitialType.CANCEL_PURCHASE)) {
				interstitialCancelPurchase = new TJEvent(SSActivity.instance, "cancel_purchase", callback);
				interstitialCancelPurchase.enableAutoPresent(false);
				interstitialCancelPurchase.enablePreload(true);
				interstitialCancelPurchase.send( );
			}
			
			// level up interstitial
			if ((type == null) || (type == AdManager.InterstitialType.LEVELUP)) {
				interstitialLevelUp = new TJEvent(SSActivity.instance, "level_up", callback);
				interstitialLevelUp.enableAutoPresent(false);
				interstitialLevelUp.enablePreload(true);
				interstitialLevelUp.send( );
			}
		}
	}
	
	/**
	 * Pay Per Action notify
	 */
	public static void PPAcomplete(String actionID) {
		// Ignored when not connected, so actions reported before the connect completes are not
		// sent.
		if (instance != null) {
			instance.actionComplete(actionID);
		}
	}
	
	/**
	 * Activity Lifecycle
	 */
	public static void onActivityDestroy() {
		// Forwards the shutdown only when connected.
		if (instance != null) {
			instance.sendShutDownEvent();
		}
	}
	
	/**
	 * Activity Lifecycle
	 */
	public static void onActivityPause() {
		if (instance != null) {
			instance.appPause();
		}
	}
	
}
