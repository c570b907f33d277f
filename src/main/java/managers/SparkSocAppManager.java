/*
 * Loads lists of the publisher's other apps for three placements and picks which one to advertise:
 * a more-games list, a loading-screen promo and a promo interstitial. initAll fetches each list's
 * JSON from a server, at most once per six hours per cache file, and otherwise uses the cached
 * copy; it then fills three static lists of SparkSocApp records. The getters spin on a volatile
 * flag until initAll has finished, so initAll must run before they can return. Selection skips
 * installed apps and weights the rest by their factor through AdManager. For promos it also skips
 * apps shown within a configured number of hours, with promoAppInterstitialShown recording the
 * show time.
 */
package managers;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import common.F;

import engine.MetaData;
import engine.SSActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class manages cross-promotion with the other apps of the publisher
 */
public class SparkSocAppManager {
	
	/**
	 * Placement an app is opened from; each value maps to its own campaign tag in openInAppStore,
	 * but only MOREGAMES, LOADINGSCREEN and PROMO have server lists.
	 */
	public enum ReferrerSource {
		MOREGAMES, PROMO, LOADINGSCREEN, LOADINGSCREEN_LIST, UNLOCK_CONTENT
	}
	
	/**
	 * Filled by init for one source each and cleared by initAll; installed apps are kept in the
	 * lists and only flagged, not removed.
	 */
	private static ArrayList<SparkSocApp> moreGamesApps = new ArrayList<SparkSocApp>();
	private static ArrayList<SparkSocApp> promoApps = new ArrayList<SparkSocApp>();
	private static ArrayList<SparkSocApp> loadingscreenApps = new ArrayList<SparkSocApp>();
	
	/**
	 * Volatile so getters spinning on it in other threads see the write made at the end of
	 * initAll; false from the start of initAll until all three sources have been processed.
	 */
	private static volatile boolean initComplete = false;
	
	public static boolean areAllAppsInstalled() {
		// Spins until initAll has set the flag; if initAll is never called this loop does not end,
		// and the same holds for the other getters.
		while (!initComplete) {
			// wait for it
		}
		
		// An empty list, for example after init returned early for lack of network, makes this
		// method return true.
		if (moreGamesApps != null) {
			for (SparkSocApp app : moreGamesApps) {
				if (!app.isInstalled()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns a new list of the more-games entries without the running app, compared by package
	 * name ignoring case; installed apps stay in and, after init's sort, come last.
	 */
	public static ArrayList<SparkSocApp> getOtherApps() {
		while (!initComplete) {
			// wait for it
		}
		ArrayList<SparkSocApp> result = new ArrayList<SparkSocApp>();
		if (moreGamesApps != null) {
			for (SparkSocApp app : moreGamesApps) {
				// NOT same app
				if (!app.packageName.equalsIgnoreCase(SSActivity.getAppId())) {
					result.add(app);
				}
			}
		}
		
		return result;
	}
	
	public static boolean isLoadingScreenPromoAvailable() {
		while (!initComplete) {
			// wait for it
		}
		
		// Same filter as getLoadingScreenApp: any loading-screen entry that is not installed makes
		// the result true.
		ArrayList<SparkSocApp> result = new ArrayList<SparkSocApp>();
		if (loadingscreenApps != null) {
			for (SparkSocApp app : loadingscreenApps) {
				if (!app.isInstalled()) {
					result.add(app);
				}
			}
		}
		
		return (result.size() > 0);
	}
	
	public static SparkSocApp getLoadingScreenApp() {
		while (!initComplete) {
			// wait for it
		}
		
		// Parallel lists: weightFactors.get(i) is the factor of items.get(i), and both are passed
		// together to AdManager.
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Integer> weightFactors = new ArrayList<Integer>();
		
		if (loadingscreenApps != null) {
			for (SparkSocApp app : loadingscreenApps) {
				if (!app.isInstalled()) {
					items.add(app.getPackageName());
					weightFactors.add(app.getFactor());
				}
			}
		}
	
		if (items.size() > 0) {
			// The sequence key keeps this draw apart from the promo draw; the winning name is
			// mapped back to its record, and a name that matches no record yields null.
			String winner = AdManager.getSequenceWinner("SparkSocLoadingScreen", items, weightFactors);
			for (SparkSocApp app : loadingscreenApps) {
				if (app.getPackageName().equalsIgnoreCase(winner)) {
					return app;
				}
			}
		}
		
		return null;
	}
	
	public static SparkSocApp getPromoApp() {
		while (!initComplete) {
			// wait for it
		}
		
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Integer> weightFactors = new ArrayList<Integer>();
		
		long timeNow = F.getYYYYMMDDHHSS();
		// Minimum gap in hours between two promos of the same app, read from an API property with
		// 8 as the fallback given to F.toInt.
		int hoursInterval = F.toInt(SSActivity.dcm.getApiProperty("sparksocpromo_interval_hours"), 8);

		if (promoApps != null) {
			for (SparkSocApp app : promoApps) {
				if (!app.isInstalled()) {
					
					// lastShown is the value written by promoAppInterstitialShown, and 0 means
					// never shown. With the default of 8 hours, an app shown 5 hours ago is
					// skipped (18000 is not above 28800 seconds), and one shown 9 hours ago is
					// eligible (32400 > 28800).
					long lastShown = F.toLong(SSActivity.dcm.getGameStateProperty(app.packageName + ".promoTimestamp"), 0);
					if ((lastShown == 0) || (F.getSecondsDiff(lastShown, timeNow) > (hoursInterval * 3600))) {
						items.add(app.getPackageName());
						weightFactors.add(app.getFactor());
					}
				}
			}
		}
	
		if (items.size() > 0) {
			// A single candidate is taken directly without consulting AdManager; two or more go
			// through the weighted draw.
			String winner = items.get(0);
			if (items.size() > 1) {
				winner = AdManager.getSequenceWinner("SparkSocPromo", items, weightFactors);
			}
			for (SparkSocApp app : promoApps) {
				if (app.getPackageName().equalsIgnoreCase(winner)) {
					return app;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Must be called after a promo is displayed so getPromoApp honours the interval for that app;
	 * null is ignored.
	 */
	public static void promoAppInterstitialShown(SparkSocApp app) {
		if (app != null) {
			long timeNow = F.getYYYYMMDDHHSS();
			SSActivity.dcm.setGameStateProperty(app.packageName + ".promoTimestamp", timeNow);
		}
	}
	
	public static boolean isDataLoaded() {
		return initComplete;
	}

	/**
	 * Synchronized so two refreshes cannot interleave their clear and fill steps. The flag is set
	 * to true even when a source failed to load, so waiting getters are released with whatever
	 * lists were filled.
	 */
	public static synchronized void initAll() {
		moreGamesApps.clear();
		loadingscreenApps.clear();
		promoApps.clear();
		initComplete = false;
		
		SparkSocAppManager.init(ReferrerSource.MOREGAMES);
		SparkSocAppManager.init(ReferrerSource.LOADINGSCREEN);
		SparkSocAppManager.init(ReferrerSource.PROMO);
	
		initComplete = true;
	}
	
	/**
	 * Rechecks, if apps are installed
	 */
	public static void recheckInstalledApps() {
		// Updates the installed flag of every entry in all three lists in place; unlike the
		// getters it does not wait for initAll.
		if (moreGamesApps != null) {
			for (SparkSocApp app : moreGamesApps) {
				app.checkIfInstalled();
			}
		}
		if (loadingscreenApps != null) {
			for (SparkSocApp app : loadingscreenApps) {
				app.checkIfInstalled();
			}
		}
		if (promoApps != null) {
			for (SparkSocApp app : promoApps) {
				app.checkIfInstalled();
			}
		}
	}
	
	/**
	 * Loads one source's list. It chooses the URL and cache file by platform, refreshes the cache
	 * from the server when needed, then parses the JSON array into records. Any exception, such as
	 * malformed JSON or a missing field, is logged and stops parsing, keeping the records already
	 * added.
	 */
	private static void init(ReferrerSource source) {
		
		// Without network nothing is loaded, not even the cached file, so this source's list stays
		// empty until the next initAll.
		if (!MetaData.isNetworkAvailable()) {
			return;
		}
		
		try {
			String serverUrl = null;
			String cacheFile = null;
			
			if (SSActivity.getPlatform() == SSActivity.Platform.GOOGLE_PLAY) {
				if (source == ReferrerSource.MOREGAMES) {
					serverUrl = "https://games.studio.example/google_play_more_games.php?app=" + SSActivity.getAppId();	
					cacheFile = "cache/SparkSocMoreGamesXml.json";
				} else if (source == ReferrerSource.LOADINGSCREEN) {
					serverUrl = "https://games.studio.example/google_play_loadingscreen.php?app=" + SSActivity.getAppId();
					cacheFile = "cache/SparkSocLoadingscreenXml.json";
				} else if (source == ReferrerSource.PROMO) {
					serverUrl = "https://games.studio.example/google_play_promo.php?app=" + SSActivity.getAppId();
					cacheFile = "cache/SparkSocPromoXml.json";
				}
	
			} else if (SSActivity.getPlatform() == SSActivity.Platform.AMAZON) {
				// All three sources share one list here. Each init call reads the same cache file
				// and stamp, so within six hours of one fetch the other two read the file, and all
				// three lists get the same apps.
				serverUrl = "https://games.studio.example/amazon.php";
				cacheFile = "cache/SparkSocGamesXml.json";
				
			} else {
				// other platforms not supported
				return;
			}
			
			String json = ResourceManager.getFileContents(cacheFile);
			// The stamp is kept per cache file, so on Google Play each source refreshes on its own
			// schedule.
			String stampProperty = cacheFile + "_lastUpdateStamp";
			long now = F.getYYYYMMDDHHSS();
			long lastServerCall =  F.toLong(SSActivity.dcm.getGameStateProperty(stampProperty), 0);
			long secondsSinceLastServerCall = F.getSecondsDiff(lastServerCall, now);
			// Fetches when no call was ever recorded, the last one is over 21600 seconds old, or
			// the cache is empty; for example a stamp 7 hours old gives 25200 > 21600 and triggers
			// a fetch.
			if ((lastServerCall == 0) || (secondsSinceLastServerCall > 21600L) || (json == null) || (json.trim().equals( "" ))) {
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 1000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				try {
					HttpPost httpPost = new HttpPost(serverUrl);
					InputStream inputStream = httpClient.execute(httpPost).getEntity().getContent();
	
					if (inputStream != null) {
						InputStreamReader isr = new InputStreamReader(inputStream);
						if (isr != null) {
							BufferedReader bufferedReader = new BufferedReader(isr);
							StringBuilder sb = new StringBuilder();
							String line = null;
							// A read that fails or times out ends the fetch in the catch below.
							while ((line = bufferedReader.readLine()) != null) {
								sb.append(line);
							}
							json = sb.toString().trim();
						}
					}	
	
					// The cache and its timestamp are stored together, so calls within the next six
					// hours read the file instead of the server. A failed or broken-off answer
					// stores neither, and the cached JSON is read below.
					ResourceManager.writeToFile(cacheFile, json);
					SSActivity.dcm.setGameStateProperty(stampProperty,  now);
				} catch (Exception e) {
					F.debug(e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
	
			// A null json leaves the list empty; an empty string fails in the JSONArray
			// constructor and is logged by the outer catch.
			if (json != null) {
				json = json.trim();
			}
			if (json != null) {
				JSONArray data = new JSONArray(json);
	
				for (int i = 0; i < data.length(); i++) {
					JSONObject rec = data.getJSONObject(i);
	
					// Each record must carry all seven fields, since getString throws for a
					// missing key; factor is parsed with 1 as the fallback.
					SparkSocApp app = new SparkSocApp(F.toInt(rec.getString("factor"), 1), rec.getString("packageName"), rec.getString("displayName"), rec.getString("downloadUrl"), rec.getString("appIconUrl"), rec.getString("smallImageUrl"), rec.getString("largeImageUrl"));
					if (source == ReferrerSource.MOREGAMES) {
						moreGamesApps.add(app);
					}
					if (source == ReferrerSource.LOADINGSCREEN) {
						loadingscreenApps.add(app);
					}
					if (source == ReferrerSource.PROMO) {
						promoApps.add(app);
					}
	
					// Sorts the more-games list after every record, whatever the source. The sort
					// is stable, so apps not installed move ahead of installed ones and keep their
					// server order within each group.
					Collections.sort(moreGamesApps, new Comparator<SparkSocApp>() {
						@Override
						public int compare(SparkSocApp app1, SparkSocApp app2) {
							if (app1.isInstalled() && (!app2.isInstalled())) {
								return 1;
							} 
							if ((!app1.isInstalled()) && app2.isInstalled()) {
								return -1;
							} 
							return 0;
						}
					});
				}
			}
		} catch (Exception e) {
			F.debug(e);
		}
	}
	
	/**
	 * One advertised app as parsed from the server JSON; after construction only the installed
	 * flag changes.
	 */
	public static class SparkSocApp {
		private String packageName;
		private String displayName;
		/**
		 * Weight used by the draws in getLoadingScreenApp and getPromoApp.
		 */
		private Integer factor;
		
		private String downloadUrl;
		private String iconUrl;
		private String smallImageUrl;
		private String largeImageUrl;
		
		private boolean isInstalled = false;
				
		public SparkSocApp(Integer factor, String packageName, String displayName, String downloadUrl, String iconUrl, String smallImageUrl, String largeImageUrl) {
			this.factor = (factor == null) ? 1 : factor;
			this.packageName = packageName;
			this.displayName = displayName;
			this.downloadUrl = downloadUrl;
			this.iconUrl = iconUrl;
			this.smallImageUrl = smallImageUrl;
			this.largeImageUrl = largeImageUrl;
			
			// The flag is set at creation, so the getters can filter without querying the package
			// manager again.
			this.checkIfInstalled();
		}
		
		/**
		 * Scans every installed application and sets the flag on a case-insensitive package match;
		 * it never clears the flag.
		 */
		public void checkIfInstalled() {
			final List<ApplicationInfo> apps = SSActivity.instance.getPackageManager().getInstalledApplications(0);
			for (int n = 0; n < apps.size(); n++) {
				ApplicationInfo app = apps.get(n);
				if (app.packageName.equalsIgnoreCase(this.packageName)) {
					isInstalled = true;
				}
			}
		}
		
		public int getFactor() {
			return factor;
		}
		
		public String getDownloadUrl() {
			return downloadUrl;
		}
		
		public String getPackageName() {
			return packageName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public String getIconUrl() {
			return iconUrl;
		}
		
		public String getSmallImageUrl() {
			return smallImageUrl;
		}
		
		public String getLargeImageUrl() {
			return largeImageUrl;
		}
		
		/**
		 * Opens the store page through an ACTION_VIEW intent. The referrer is appended with '&',
		 * so downloadUrl must already hold a query string. PROMO, and any source not listed, use
		 * the default campaign.
		 */
		public void openInAppStore(ReferrerSource source) {
			String campaign = "sparksoc_promo";

			if (source == SparkSocAppManager.ReferrerSource.LOADINGSCREEN_LIST) {
				campaign = "sparksoc_loadingscreen_list";
			} else if (source == SparkSocAppManager.ReferrerSource.MOREGAMES) {
				campaign = "sparksoc_moregames";
			} else if (source == SparkSocAppManager.ReferrerSource.LOADINGSCREEN) {
				campaign = "sparksoc_loadingscreen";
			} else if (source == SparkSocAppManager.ReferrerSource.UNLOCK_CONTENT) {
				campaign = "sparksoc_unlock_content";
			}
			
			// The utm pairs are percent-encoded (%3D for '=', %26 for '&') so they stay inside the
			// one referrer parameter. For example, MOREGAMES sets utm_medium and utm_campaign to
			// sparksoc_moregames and utm_source to the running app's id.
			String url = this.getDownloadUrl() 
						+ "&referrer=" 
						+ "utm_source%3D" + SSActivity.getAppId() + "%26"
						+ "utm_medium%3D" + campaign + "%26"
						+ "utm_campaign%3D" + campaign
						;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			SSActivity.instance.startActivity(browserIntent);
		}
		
		public boolean isInstalled() {
			return isInstalled;
		}
	}
	
}
