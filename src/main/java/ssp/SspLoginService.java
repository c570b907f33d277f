package ssp;

import android.util.Log;

import engine.SSActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login to one SSP service (accounts, leaderboards). The account service keeps its own refresh
 * token; a service that shares the account login (useAccountLogin) signs in with the account's
 * refresh token. The access token lives in memory, the refresh token, user name and SAUID in the
 * game state. All calls block on HTTP, so callers run them off the UI thread.
 */
public class SspLoginService {

	private static final String ACCOUNT_SERVICE = "Account";

	private final String service;
	private final String loginUrl;
	private final boolean useAccountLogin;
	private String accessToken;

	public SspLoginService(String service, String loginUrl, boolean useAccountLogin) {
		this.service = service;
		this.loginUrl = loginUrl;
		this.useAccountLogin = useAccountLogin;
	}

	private String key(String service, String name) {
		return "SSP_" + service + "_" + name + (SspConfig.isDevelopmentEnvironment() ? "_DEV" : "");
	}

	private String get(String name) {
		String value = SSActivity.dcm.getGameStateProperty(key(service, name), "");
		return value.trim().equals("") ? null : value;
	}

	private void set(String name, String value) {
		SSActivity.dcm.setGameStateProperty(key(service, name), value == null ? "" : value);
	}

	public boolean isLoggedIn() {
		return accessToken != null;
	}

	/** Logged in under an SSP name (an account with a SAUID), not as a guest */
	public boolean isLoggedInAsSsp() {
		return isLoggedIn() && getSAUID() != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getGameId() {
		return SSActivity.string("SSP_GAME_ID");
	}

	public String getUsername() {
		return get("username");
	}

	public void setUsername(String username) {
		set("username", username);
	}

	public String getSAUID() {
		return get("sauid");
	}

	public void setSAUID(String sauid) {
		set("sauid", sauid);
	}

	public boolean loginAsGuest(String sagId, String installSecret) {
		if (sagId == null || sagId.trim().equals("") || installSecret == null || installSecret.trim().equals(""))
			return false;
		return login("{\"grant_type\": \"guest\", \"sagId\": " + JSONObject.quote(sagId) + ", \"secret\": " + JSONObject.quote(installSecret)
				+ ", \"gameId\": " + JSONObject.quote(getGameId()) + "}");
	}

	public boolean loginWithRefreshToken() {
		String token = useAccountLogin ? SSActivity.dcm.getGameStateProperty(key(ACCOUNT_SERVICE, "refreshToken"), "") : get("refreshToken");
		if (token == null || token.trim().equals(""))
			return false;
		return login("{\"grant_type\": \"refresh_token\", \"refresh_token\": " + JSONObject.quote(token) + "}");
	}

	/** Logs in with an SSP name and password; on success loggedInSuccessfullyWithSspName runs. */
	public boolean loginWithSspName(String username, String password, String sagId) {
		boolean ok = login("{\"grant_type\": \"password\", \"username\": " + JSONObject.quote(username) + ", \"password\": " + JSONObject.quote(password)
				+ ", \"sagId\": " + JSONObject.quote(sagId == null ? "" : sagId) + "}");
		if (ok)
			loggedInSuccessfullyWithSspName(getUsername());
		return ok;
	}

	private boolean login(String json) {
		try {
			JSONArray response = toJSONArray(getApiResponseWithJSON(loginUrl, json));
			if (response == null || !handleResponse(response))
				return false;
			String access = getString(response, "access_token");
			if (access == null)
				return false;
			accessToken = access;
			set("refreshToken", getString(response, "refresh_token"));
			if (useAccountLogin) {
				setUsername(getString(response, "username"));
				setSAUID(getString(response, "sauid"));
			}
			l("logged in as " + getUsername());
			return true;
		} catch (Exception e) {
			l(e.toString());
			return false;
		}
	}

	/** Hook for a service's own answer fields; false rejects the login. */
	protected boolean handleResponse(JSONArray response) {
		return true;
	}

	public void loggedInSuccessfullyWithSspName(String sspUsername) {
	}

	public void logout() {
		forget();
	}

	/** Drops every token and name this service keeps */
	protected void forceCleanInstall() {
		forget();
	}

	private void forget() {
		accessToken = null;
		set("refreshToken", null);
		setUsername(null);
		setSAUID(null);
	}

	public String getApiResponseWithJSON(String url, String json) {
		return request(url, json);
	}

	public String getApiResponseGET(String url) {
		return request(url, null);
	}

	/** The answer's body (also for an error status), or null when the server cannot be reached */
	private String request(String url, String json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (json != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (in != null)
				in.close();
			return body;
		} catch (Exception e) {
			l(url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** An array as it is, a single object wrapped in one; null for no text */
	protected static JSONArray toJSONArray(String json) throws Exception {
		if (json == null || json.trim().equals(""))
			return null;
		json = json.trim();
		return json.startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
	}

	/** The value of the first object in the array that has the key, null when none has it */
	protected String getString(JSONArray array, String name) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o != null && o.has(name) && !o.isNull(name))
				return o.optString(name);
		}
		return null;
	}

	public void l(String message) {
		Log.d("Ssp" + service, String.valueOf(message));
	}
}
