// Stand-in for the company's servers (accounts, leaderboards, cross-promotion, game API) on loopback.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the company's servers: the SSP account and leaderboard services, the cross-promotion
 * server and the game API. It keeps what it is sent (installs, accounts, scores, saved games,
 * purchases, redeemed codes) and answers from it. Its configuration (API properties, sales, price
 * points, promotion codes, promoted apps) is plain data that tests and the start command may change.
 */
public class CompanyServer implements HttpHandler {

	public static final String ACCOUNTS = "usernames.game-studio.example";
	public static final String LEADERBOARDS = "leaderboards.game-service.example";
	public static final String GAMES = "games.studio.example";
	public static final String API = "api.game-studio.example";

	public static class Install { public String sagId, secret, friendCode, guestName; public Account account; }
	public static class Account { public String sauid, username, password; }
	public static class Identity { public Install install; public Account account; }
	public static class User { public String key; public int id; public boolean cheater; public Map<String, String> save; public final List<String> purchases = new ArrayList<String>(), redeemed = new ArrayList<String>(); public final JSONArray friendRewards = new JSONArray(); }
	public static class Score { public String sagId, username, countryCode; public int primary, secondary; }

	public final Map<String, Install> installs = new HashMap<String, Install>();
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final Map<String, Identity> refreshTokens = new HashMap<String, Identity>();
	public final Map<String, Identity> accessTokens = new HashMap<String, Identity>();
	public final Map<String, Score> scores = new HashMap<String, Score>();
	public final Map<String, User> users = new HashMap<String, User>();
	/** Facebook id → gifts waiting for that player */
	public final Map<String, JSONArray> gifts = new HashMap<String, JSONArray>();

	public final Map<String, String> properties = new LinkedHashMap<String, String>();
	/** Sale kind (cash, gold, diamonds, offerwall, expansion) → end in epoch millis. */
	public final Map<String, Long> sales = new HashMap<String, Long>();
	/** Promotion code → gold it pays. A friend's code (another user's key) pays friendCodeGold to both. */
	public final Map<String, Integer> codes = new HashMap<String, Integer>();
	public int friendCodeGold = 5;
	/** Price points: gold, cash and goldReward lists of {name, goldAmount|cashAmount, extraGoldAmount, euroPrice}. */
	public final JSONObject pricePoints = new JSONObject();
	/** Promoted apps per list: more_games, loadingscreen, promo (amazon.php serves more_games). */
	public final Map<String, JSONArray> apps = new HashMap<String, JSONArray>();
	/** The cross-promotion server sends an answer's first line, then nothing for longer than a client waits. */
	public boolean stallApps;
	/** The key under which an install link answers the account's id. */
	public String linkIdKey = "accountUuid";

	public CompanyServer() {
		try {
			properties.put("allowVungleVideoReward", "true");
			properties.put("allowAdColonyVideoReward", "true");
			properties.put("video_rewards_max", "4");
			properties.put("video_rewards_timespan_hours", "2");
			properties.put("activeOfferwalls", "TapJoy|SponsorPay");
			properties.put("tapjoy_currency_id", "gold");
			codes.put("WELCOME", 5);
			String[] prices = { "1.99", "4.99", "9.99", "19.99", "49.99" };
			int[] gold = { 20, 55, 120, 260, 700 }, cash = { 20000, 55000, 120000, 260000, 700000 };
			JSONArray g = new JSONArray(), c = new JSONArray(), r = new JSONArray();
			for (int i = 0; i < prices.length; i++) {
				g.put(new JSONObject().put("name", "gold_" + (i + 1)).put("goldAmount", gold[i]).put("euroPrice", prices[i]));
				c.put(new JSONObject().put("name", "cash_" + (i + 1)).put("cashAmount", cash[i]).put("euroPrice", prices[i]));
				if (i < 3)
					r.put(new JSONObject().put("name", "goldreward_" + (i + 1)).put("goldAmount", gold[i]).put("extraGoldAmount", gold[i] / 2).put("euroPrice", prices[i]));
			}
			pricePoints.put("gold", g).put("cash", c).put("goldReward", r);
			JSONArray list = new JSONArray();
			String[][] games = { { "com.example.harbourtown", "Harbour Town" }, { "com.example.farmvalley", "Farm Valley" }, { "com.example.skyrail", "Sky Rail" } };
			for (String[] game : games)
				list.put(app(game[0], game[1]));
			apps.put("more_games", list);
			apps.put("loadingscreen", list);
			apps.put("promo", list);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static JSONObject app(String packageName, String displayName) throws Exception {
		String image = "https://" + GAMES + "/images/" + packageName;
		return new JSONObject().put("factor", "1").put("packageName", packageName).put("displayName", displayName)
				.put("downloadUrl", "https://play.google.com/store/apps/details?id=" + packageName)
				.put("appIconUrl", image + "_icon.png").put("smallImageUrl", image + "_small.png").put("largeImageUrl", image + "_large.png");
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":.*", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object answer;
			boolean stall;
			synchronized (this) {
				stall = stallApps && host.equals(GAMES);
				if (host.equals(GAMES) && path.startsWith("/images/")) {
					image(ex, path);
					return;
				}
				answer = host.equals(ACCOUNTS) ? accounts(path, query, body)
						: host.equals(LEADERBOARDS) ? leaderboards(path, query, body)
						: host.equals(GAMES) ? apps.getOrDefault(path.replaceAll("^/(google_play_)?|\\.php$", "").replace("amazon", "more_games"), new JSONArray())
						: host.equals(API) ? api(form(body))
						: null;
			}
			byte[] out = answer == null ? new byte[0] : (stall ? ((JSONArray) answer).toString(1) : answer.toString()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			if (stall) {
				ex.getResponseBody().write(out, 0, new String(out, StandardCharsets.UTF_8).indexOf('\n') + 1);
				ex.getResponseBody().flush();
				Thread.sleep(2000);
				return;
			}
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private Object accounts(String path, Map<String, String> query, String body) throws Exception {
		JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
		if (path.equals("/installs")) {
			Install i = new Install();
			i.sagId = UUID.randomUUID().toString();
			i.secret = UUID.randomUUID().toString();
			i.friendCode = in.optString("legacyFriendCode");
			i.guestName = "Guest" + (installs.size() + 1);
			installs.put(i.sagId, i);
			return new JSONObject().put("sagId", i.sagId).put("secret", i.secret);
		}
		if (path.equals("/login/accounts"))
			return login(in);
		if (path.equals("/accounts")) {
			String name = in.optString("username").trim();
			if (name.isEmpty() || in.optString("password").isEmpty() || accounts.containsKey(name.toLowerCase()))
				return new JSONObject().put("message", "username not available");
			Account a = new Account();
			a.sauid = UUID.randomUUID().toString();
			a.username = name;
			a.password = in.optString("password");
			accounts.put(name.toLowerCase(), a);
			return new JSONObject().put("username", a.username).put("sauid", a.sauid);
		}
		if (path.startsWith("/installs/link/")) {
			Identity who = accessTokens.get(query.get("access_token"));
			Install i = installs.get(path.substring("/installs/link/".length()));
			if (who == null || who.account == null || i == null || !i.secret.equals(in.optString("install_secret")))
				return new JSONObject().put("message", "link refused");
			i.account = who.account;
			return new JSONObject().put(linkIdKey, who.account.sauid);
		}
		return null;
	}

	/** Guest (sagId + secret), refresh token or SSP name and password; answers tokens and the identity. */
	private JSONObject login(JSONObject in) throws Exception {
		Identity who = null;
		String grant = in.optString("grant_type");
		if (grant.equals("guest")) {
			Install i = installs.get(in.optString("sagId"));
			if (i != null && i.secret.equals(in.optString("secret"))) {
				who = new Identity();
				who.install = i;
			}
		} else if (grant.equals("refresh_token")) {
			who = refreshTokens.get(in.optString("refresh_token"));
		} else if (grant.equals("password")) {
			Account a = accounts.get(in.optString("username").trim().toLowerCase());
			if (a == null || !a.password.equals(in.optString("password")))
				return new JSONObject().put("message", "invalid username or password");
			who = new Identity();
			who.install = installs.get(in.optString("sagId"));
			who.account = a;
		}
		if (who == null)
			return new JSONObject().put("message", "account not found");
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		accessTokens.put(access, who);
		refreshTokens.put(refresh, who);
		JSONObject out = new JSONObject().put("access_token", access).put("refresh_token", refresh);
		if (who.account != null)
			out.put("username", who.account.username).put("sauid", who.account.sauid);
		else if (who.install != null)
			out.put("username", who.install.guestName);
		return out;
	}

	private Object leaderboards(String path, Map<String, String> query, String body) throws Exception {
		if (path.equals("/login/leaderboards"))
			return login(new JSONObject(body));
		if (path.equals("/leaderboards/records")) {
			Identity who = accessTokens.get(query.get("access_token"));
			JSONObject in = new JSONObject(body);
			if (who == null || who.install == null || !who.install.sagId.equals(in.optString("sagid")))
				return new JSONObject().put("message", "not logged in");
			Score s = new Score();
			s.sagId = who.install.sagId;
			s.username = who.account != null ? who.account.username : who.install.guestName;
			s.countryCode = in.optString("countryCode").toLowerCase();
			s.primary = in.getInt("primaryScore");
			s.secondary = in.getInt("secondaryScore");
			scores.put(s.sagId, s);
			if (in.optBoolean("isCheater"))
				return new JSONArray();
			return new JSONArray().put(record(s));
		}
		if (path.startsWith("/leaderboards/boards/")) {
			String[] p = path.substring("/leaderboards/boards/".length()).split("/");
			String cc = p.length > 2 ? p[1] : null;
			int page = Integer.parseInt(p[p.length - 1]);
			List<Score> board = board(cc);
			JSONArray out = new JSONArray();
			for (int i = (page - 1) * 20; i >= 0 && i < board.size() && i < page * 20; i++)
				out.put(record(board.get(i)));
			return out;
		}
		return null;
	}

	private List<Score> board(String countryCode) {
		List<Score> board = new ArrayList<Score>();
		for (Score s : scores.values())
			if (countryCode == null || countryCode.equals(s.countryCode))
				board.add(s);
		board.sort((a, b) -> a.primary != b.primary ? b.primary - a.primary : b.secondary - a.secondary);
		return board;
	}

	private JSONObject record(Score s) throws Exception {
		return new JSONObject().put("username", s.username).put("sagid", s.sagId).put("countryCode", s.countryCode)
				.put("gameRank", board(null).indexOf(s) + 1).put("countryRank", board(s.countryCode).indexOf(s) + 1)
				.put("primaryScore", s.primary).put("secondaryScore", s.secondary);
	}

	private JSONObject api(Map<String, String> in) throws Exception {
		String action = in.getOrDefault("action", "");
		User user = users.get(in.getOrDefault("userKey", ""));
		if (action.equals("check")) {
			if (user == null) {
				user = new User();
				do
					user.key = UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
				while (users.containsKey(user.key));
				user.id = users.size() + 1;
				users.put(user.key, user);
			}
			JSONObject sale = new JSONObject();
			for (Map.Entry<String, Long> e : sales.entrySet())
				if (e.getValue() > System.currentTimeMillis())
					sale.put(e.getKey(), (e.getValue() - System.currentTimeMillis()) / 1000);
			JSONObject out = new JSONObject().put("userKey", user.key).put("userId", user.id).put("properties", new JSONObject(properties))
					.put("sales", sale).put("cheater", user.cheater).put("purchases", new JSONArray(user.purchases))
					.put("pricePoints", pricePoints).put("friendRewards", new JSONArray(user.friendRewards.toString()));
			while (user.friendRewards.length() > 0)
				user.friendRewards.remove(0);
			return out;
		}
		if (user == null)
			return new JSONObject().put("success", false).put("message", "unknown user");
		if (action.equals("savegame"))
			user.save = in;
		else if (action.equals("syncgifts")) {
			String me = in.getOrDefault("facebookId", "");
			JSONArray outgoing = new JSONArray(in.getOrDefault("outgoing", "[]"));
			for (int i = 0; i < outgoing.length(); i++) {
				JSONObject gift = outgoing.getJSONObject(i);
				gifts.computeIfAbsent(gift.getString("friend_id"), k -> new JSONArray()).put(new JSONObject().put("action", gift.optString("action"))
						.put("friend_id", me).put("friend_name", in.getOrDefault("name", me)).put("gift", gift.optString("gift")));
			}
			JSONArray mine = me.isEmpty() ? null : gifts.remove(me);
			return new JSONObject().put("success", true).put("gifts", mine == null ? new JSONArray() : mine);
		} else if (action.equals("purchase"))
			user.purchases.add(in.get("sku"));
		else if (action.equals("redeem")) {
			String code = in.getOrDefault("code", "").trim().toUpperCase();
			User friend = users.get(code);
			Integer gold = friend != null && friend != user ? Integer.valueOf(friendCodeGold) : codes.get(code);
			if (gold == null || user.redeemed.contains(code))
				return new JSONObject().put("success", false);
			user.redeemed.add(code);
			if (friend != null)
				friend.friendRewards.put(new JSONObject().put("friend", user.key).put("gold", friendCodeGold));
			return new JSONObject().put("success", true).put("gold", gold);
		} else
			return new JSONObject().put("success", false);
		return new JSONObject().put("success", true);
	}

	/** A solid square PNG whose colour follows the requested name, for app icons and banners. */
	private void image(HttpExchange ex, String path) throws Exception {
		BufferedImage img = new BufferedImage(96, path.contains("_large") ? 48 : 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, path.hashCode() | 0x404040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, out.size());
		ex.getResponseBody().write(out.toByteArray());
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty())
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}
}
