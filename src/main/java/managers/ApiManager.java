/*
 * Talks to the game's HTTP API by posting form-encoded parameters and reading a JSON answer, which
 * post turns into an empty object on any failure, so callers read it with opt methods or let
 * getters throw into a catch. check stores the server's user key and id, flags, properties, price
 * points and sale end times in the game-state and API-property tables and in the in-memory sales
 * map, which the sale and price-point getters then read. purchaseSucceeded queues purchases in the
 * pendingPurchases game-state property, and sendPurchaseSuccessToServer sends them later and keeps
 * any that fail. Work started on the main thread moves to a new thread through background, while
 * getRedeemCodeReward and syncGifts post on the caller's thread.
 */
package managers;

import android.content.Context;
import android.os.Looper;

import common.F;

import engine.MetaData;
import engine.PricePoint;
import engine.SSActivity;

import game.GameState;

import gui.AddCurrency;
import gui.FriendReward;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import ssp.SspAccount;
import ssp.SspGameLeaderboard;

/**
 * The game's own server API: user key and id, configuration properties, sales, price points,
 * saved islands, purchases and redeem codes. Network work never runs on the UI thread.
 */
public class ApiManager {

	/**
	 * Every request posts to this one address; most of them name their request in the action
	 * parameter.
	 */
	private static final String API_URL = "https://api.game-studio.example/api.php";

	/** Sale kind → end of the server's sale in epoch millis */
	private static final HashMap<String, Long> sales = new HashMap<String, Long>();
	/**
	 * End of the sale started by activatePrivateSale, in epoch millis; 0 means none was started,
	 * and it lives only in memory, so it is lost when the process ends.
	 */
	private static long privateSaleEnd = 0;

	/**
	 * Gold price point that also keeps the split filled in by getPricePoints: goldAmount holds
	 * base plus extra.
	 */
	public static class PricePointReward extends PricePoint {
		public long baseGoldAmount;
		public long extraGoldAmount;
	}

	public static void check(Context context) {
		background(new Runnable() {
			public void run() {
				// Sends the stored userKey, empty when none is stored yet, and stores the key and
				// id the server answers with.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("action", "check");
				params.put("userKey", SSActivity.dcm.getGameStateProperty("userKey", ""));
				params.put("appId", SSActivity.getAppId());
				params.put("platform", SSActivity.getPlatform().name());
				JSONObject answer = post(params);
				try {
					// A missing field makes its getter throw and skips the rest of the answer,
					// although values already written stay written; an empty answer from post
					// fails here at once.
					SSActivity.dcm.setGameStateProperty("userKey", answer.getString("userKey"));
					SSActivity.dcm.setGameStateProperty("userId", answer.getInt("userId"));
					SSActivity.dcm.setGameStateProperty("isCheater", answer.optBoolean("cheater") ? 1 : 0);
					// A non-empty purchase list marks the user as paying, but an empty list never
					// clears the flag.
					if (answer.getJSONArray("purchases").length() > 0)
						SSActivity.dcm.setGameStateProperty("isPayingUser", 1);
					JSONObject properties = answer.getJSONObject("properties");
					for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
						String key = keys.next();
						// Each server property is stored as text; properties the server stops
						// sending keep their old values.
						SSActivity.dcm.setApiProperty(key, properties.getString(key));
					}
					// The whole price point object is stored as JSON text and parsed again by
					// getPricePoints on every read.
					SSActivity.dcm.setApiProperty("pricePoints", answer.getJSONObject("pricePoints").toString());
					JSONObject sale = answer.getJSONObject("sales");
					// Locked because saleEnd reads the map from other threads; clearing first ends
					// at once any kind the server no longer sends.
					synchronized (sales) {
						sales.clear();
						for (Iterator<String> keys = sale.keys(); keys.hasNext();) {
							String kind = keys.next();
							// The server sends seconds left, which become an absolute end time,
							// e.g. 3600 gives now plus 3,600,000 ms.
							sales.put(kind, System.currentTimeMillis() + sale.getLong(kind) * 1000);
						}
					}
					JSONArray rewards = answer.getJSONArray("friendRewards");
					for (int i = 0; i < rewards.length(); i++)
						FriendReward.add(rewards.getJSONObject(i).getString("friend"), rewards.getJSONObject(i).getInt("gold"));
				} catch (Exception e) {
					// On any failure the account and leaderboard set-up and the gift sync below
					// are skipped until the next check.
					F.debug(e);
					return;
				}
				if (SspAccount.instance == null) {
					SspAccount.init();
					SspGameLeaderboard.init();
				}
				// friends' gifts (ships) come in with the regular sync
				if (FacebookManager.isLoggedIn())
					SSActivity.dcm.sync();
			}
		});
	}

	/** Sends the island and balances when the island changed since the last save */
	public static void saveGameToServer(Context context) {
		// When the island is unchanged or no user key exists yet, nothing is sent and no thread is
		// started.
		if (!GameState.islandChangedSinceLastSave() || GameState.getUserKey() == null)
			return;
		background(new Runnable() {
			public void run() {
				GameState.islandSaved();
				// The island is marked saved before the request; when the answer lacks success,
				// including an unreachable server, islandHasChanged is written as "1".
				if (!post(GameState.toHashMap()).optBoolean("success"))
					SSActivity.dcm.setGameStateProperty("islandHasChanged", "1");
			}
		});
	}

	/** Called by the billing code after a purchase went through */
	public static synchronized void purchaseSucceeded(String sku) {
		// Counts purchases per SKU, e.g. a third purchase of one SKU stores 3; the method lock is
		// the ApiManager.class lock the sending task holds, so the queue is never rewritten
		// between this read and this write.
		SSActivity.dcm.setGameStateProperty("purchases_" + sku, getAmountOfPurchasesBySkuName(sku) + 1);
		SSActivity.dcm.setGameStateProperty("isPayingUser", 1);
		String pending = SSActivity.dcm.getGameStateProperty("pendingPurchases", "");
		// Appends to a comma-separated queue, e.g. "a" then "b" gives "a,b"; a SKU bought twice
		// appears, and is sent, twice.
		SSActivity.dcm.setGameStateProperty("pendingPurchases", pending.equals("") ? sku : pending + "," + sku);
	}

	public static void sendPurchaseSuccessToServer(Context context) {
		background(new Runnable() {
			public void run() {
				// Same lock as purchaseSucceeded, so a purchase recorded while sending is not lost
				// when the queue is rewritten below.
				synchronized (ApiManager.class) {
					String key = SSActivity.dcm.getGameStateProperty("userKey", "");
					String pending = SSActivity.dcm.getGameStateProperty("pendingPurchases", "");
					ArrayList<String> left = new ArrayList<String>();
					for (String sku : pending.split(",")) {
						// Splitting an empty queue yields one empty entry, which is skipped here.
						if (sku.equals(""))
							continue;
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("action", "purchase");
						params.put("userKey", key);
						params.put("sku", sku);
						// Without a user key nothing is posted and every SKU stays queued;
						// otherwise a SKU stays only when the server does not answer success.
						if (key.equals("") || !post(params).optBoolean("success"))
							left.add(sku);
					}
					// The queue is rewritten to hold only the SKUs left over, in their original
					// order.
					SSActivity.dcm.setGameStateProperty("pendingPurchases", F.toString(left, ","));
				}
			}
		});
	}

	/** Blocks; credits the code's reward and tells whether the server accepted the code */
	public static boolean getRedeemCodeReward(Context context, String code) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "redeem");
		params.put("userKey", GameState.getUserKey());
		// Unlike check, this posts on the caller's thread; surrounding spaces are trimmed from the
		// code before it is sent.
		params.put("code", code.trim());
		JSONObject answer = post(params);
		if (!answer.optBoolean("success"))
			return false;
		// Only a positive gold amount is credited; a missing field reads as 0 and credits nothing,
		// yet the code still counts as accepted.
		if (answer.optInt("gold") > 0)
			AddCurrency.goldPurchased(answer.optInt("gold"));
		return true;
	}

	/**
	 * Blocks; sends the gifts queued for Facebook friends and answers the gifts friends sent to
	 * this player ({gifts: [{action, friend_id, friend_name, gift}]}), or null when it failed.
	 */
	public static JSONObject syncGifts(Context context, JSONArray outgoing) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "syncgifts");
		params.put("userKey", GameState.getUserKey());
		params.put("facebookId", FacebookManager.getFacebookId());
		// Without an account the name is null, which post sends as an empty value.
		params.put("name", SspAccount.instance == null ? null : SspAccount.instance.getUsername());
		params.put("outgoing", outgoing.toString());
		JSONObject answer = post(params);
		// An empty answer from a failed post has no success field, so null stands for any failure.
		return answer.optBoolean("success") ? answer : null;
	}

	public static boolean disableAds() {
		String value = SSActivity.dcm.getApiProperty("disable_ads", "");
		// A server value of "1", or "true" in any letter case, turns ads off; a missing or any
		// other value leaves them on.
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public static boolean isPayingUser() {
		// Only a stored 1 counts; check and purchaseSucceeded are what write it.
		return F.toInt(SSActivity.dcm.getGameStateProperty("isPayingUser"), 0) == 1;
	}

	public static String getTapjoyCurrencyId(Context context) {
		return SSActivity.dcm.getApiProperty("tapjoy_currency_id");
	}

	public static boolean isCheater() {
		return F.toInt(SSActivity.dcm.getGameStateProperty("isCheater"), 0) == 1;
	}

	public static int getAmountOfPurchasesBySkuName(String skuName) {
		return F.toInt(SSActivity.dcm.getGameStateProperty("purchases_" + skuName), 0);
	}

	// sales ------------------------------------------------------------------

	private static long saleEnd(String kind) {
		synchronized (sales) {
			Long end = sales.get(kind);
			// A missing kind or an end time already passed reads as 0, which is why callers test
			// for a value above 0.
			return end == null || end < System.currentTimeMillis() ? 0 : end;
		}
	}

	public static boolean saleAvailable() {
		return isCashSale() || isGoldSale() || isDiamondsSale() || isOfferwallSale() || isExpansionSale();
	}

	public static boolean isCashSale() {
		return saleEnd("cash") > 0;
	}

	public static boolean isGoldSale() {
		return saleEnd("gold") > 0;
	}

	public static boolean isDiamondsSale() {
		return saleEnd("diamonds") > 0;
	}

	public static boolean isOfferwallSale() {
		return saleEnd("offerwall") > 0;
	}

	public static boolean isExpansionSale() {
		return saleEnd("expansion") > 0;
	}

	public static boolean isPrivateSale() {
		return privateSaleEnd > System.currentTimeMillis();
	}

	public static void activatePrivateSale(long seconds) {
		privateSaleEnd = System.currentTimeMillis() + seconds * 1000;
	}

	/** Seconds left of the sale the HUD shows: private, cash, gold, offerwall, then the others */
	public static long saleSecondsLeft() {
		// A running private sale wins; otherwise the first running kind in this order gives the
		// end, e.g. cash ending in 60 s and gold in 600 s gives 60.
		long end = isPrivateSale() ? privateSaleEnd : 0;
		for (String kind : new String[] { "cash", "gold", "offerwall", "diamonds", "expansion" })
			if (end == 0)
				end = saleEnd(kind);
		// With no sale running end stays 0 and the max turns the negative difference into 0; the
		// division truncates, e.g. 1999 ms left gives 1.
		return Math.max(0, (end - System.currentTimeMillis()) / 1000);
	}

	public static String saleTimeLeft() {
		return F.timeFormat(saleSecondsLeft());
	}

	// price points -------------------------------------------------------------

	/** The server's price point list; a reward point's gold includes its extra gold */
	private static <P extends PricePoint> ArrayList<P> getPricePoints(String list, Supplier<P> make) {
		ArrayList<P> result = new ArrayList<P>();
		JSONArray array;
		try {
			// Missing or malformed stored JSON gives an empty list; a list name the object lacks
			// leaves array null, so the loop adds nothing.
			array = new JSONObject(SSActivity.dcm.getApiProperty("pricePoints", "{}")).optJSONArray(list);
		} catch (Exception e) {
			return result;
		}
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// make supplies the concrete type, so one parser fills both plain and reward price
			// points.
			P pp = make.get();
			pp.name = o.optString("name");
			pp.euroPrice = o.optString("euroPrice");
			pp.goldAmount = o.optLong("goldAmount");
			pp.cashAmount = o.optLong("cashAmount");
			// For reward points goldAmount becomes base plus extra, e.g. 100 base and 20 extra
			// give goldAmount 120 and baseGoldAmount 100.
			if (pp instanceof PricePointReward) {
				PricePointReward reward = (PricePointReward) pp;
				reward.baseGoldAmount = pp.goldAmount;
				reward.extraGoldAmount = o.optLong("extraGoldAmount");
				pp.goldAmount += reward.extraGoldAmount;
			}
			result.add(pp);
		}
		return result;
	}

	public static ArrayList<PricePoint> getPricePointsGold(Context context) {
		return getPricePoints("gold", PricePoint::new);
	}

	public static ArrayList<PricePoint> getPricePointsCash(Context context) {
		return getPricePoints("cash", PricePoint::new);
	}

	public static ArrayList<PricePointReward> getGoldRewardPricePoints(Context context) {
		return getPricePoints("goldReward", PricePointReward::new);
	}

	// transport ------------------------------------------------------------------

	private static void background(Runnable task) {
		// Only a call from the main thread gets a new thread; any other caller runs the task in
		// place and waits for it.
		if (Looper.myLooper() == Looper.getMainLooper())
			new Thread(task, "ApiManager").start();
		else
			task.run();
	}

	/** Posts the parameters as a form; the answer object, empty on any failure */
	private static JSONObject post(Map<String, String> params) {
		// When offline no connection is opened, and callers get the same empty answer as for any
		// failure.
		if (!MetaData.isNetworkAvailable())
			return new JSONObject();
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Keys and values are URL-encoded as UTF-8 and joined with &; a null value is sent as
			// the key with nothing after the =.
			for (Map.Entry<String, String> e : params.entrySet())
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			connection = (HttpURLConnection) new URL(API_URL).openConnection();
			// 5 s to connect and 10 s to read bound how long a blocking caller waits.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Any status other than 200 counts as failure, and the body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new JSONObject();
			InputStream in = connection.getInputStream();
			// A body that is not a JSON object throws here and ends in the empty answer below.
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			return answer;
		} catch (Exception e) {
			F.debug(e);
			return new JSONObject();
		} finally {
			// The disconnect runs on every path, including the early returns above.
			if (connection != null)
				connection.disconnect();
		}
	}
}
