/*
 * Keeps a per-install account for an online login service. The install is registered once with
 * device and legacy identity data, and the returned id and secret are saved as game-state
 * properties. Later logins try a refresh token and fall back to a guest login with that stored
 * pair. The private constructor, run by init, attempts registration and login only when no attempt
 * began in the last five seconds, tracked by the static attempt timer. An "account not found"
 * response wipes the stored pair and redoes registration and guest login.
 */
package ssp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import common.Timer;

import engine.SSActivity;

import java.util.UUID;

import managers.FacebookManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SspAccount extends SspLoginService {

	private static final String SERVICE_NAME = "Account";
	private static final String ERROR_ACCOUNT_NOT_FOUND = "account not found";

	/**
	 * The _DEV suffix gives development and production builds separate property keys, so their
	 * stored credentials do not overwrite each other.
	 */
	private static final String dbPropertyInstallSecret = "SSU_installSecret" + (SspConfig.isDevelopmentEnvironment() ? "_DEV" : "");
	private static final String dbPropertySAGID = "SSU_SAGID" + (SspConfig.isDevelopmentEnvironment() ? "_DEV" : "");
	private static final String dbPropertySalt = "SSU_Salt" + (SspConfig.isDevelopmentEnvironment() ? "_DEV" : "");

	public static SspAccount instance;

	public static void init() {
		instance = new SspAccount();
	}

	@Override
	public void logout() {
		super.logout();
		// Logging out falls straight back to a guest session built from the stored install pair.
		loginAsGuest(getSAGID(), getInstallSecret());
	}

	private static Timer attempt;
	private static final int secondsBetweenTwoLoginAttempts = 5;

	private SspAccount() {
		super(SERVICE_NAME, "https://usernames.game-studio.example/login/accounts", false);

		// Nothing happens until both the friend code and game id are non-blank, since registration
		// sends both.
		if (getFriendcode() == null || getFriendcode().trim().equals("")
				|| getGameId() == null || getGameId().trim().equals("")) {
			return;
		}

		if (isRegistered() && isLoggedIn()) {
			l("Already logged in");
			return;
		}

		// Throttles attempts: if the previous attempt began under five seconds ago (for example, 3
		// seconds), this construction skips registration and login entirely.
		if (attempt == null || attempt.getProgressSeconds() >= secondsBetweenTwoLoginAttempts) {
			attempt = new Timer();


			if (!isRegistered())
				registerInstall();


			// If registerInstall failed, isRegistered stays false and no login is tried.
			if (isRegistered() && !isLoggedIn())
				if (!super.loginWithRefreshToken())
					super.loginAsGuest(getSAGID(), getInstallSecret());
		}
	}

	@Override
	protected boolean handleResponse(JSONArray responseObject) {
		String message = getString(responseObject, "message");
        // The match ignores case and only needs a substring, so "Account Not Found for id" also
        // triggers the reset.
        if (message != null && message.toLowerCase().contains(ERROR_ACCOUNT_NOT_FOUND.toLowerCase())) {
			Log.e(SspAccount.class.getSimpleName(), "invalid username or password, clearing all SSP variables");

            // This re-registers and logs in as guest, and false reports the response as unhandled.
            forceCleanInstall();

			return false;
		}

		String username = getString(responseObject, "username");
		// Blank values are ignored so a previously stored username or account id is kept.
		if (username != null && !username.trim().equals(""))
			setUsername(username);

		String sauid = getString(responseObject, "sauid");
		if (sauid != null && !sauid.trim().equals(""))
			setSAUID(sauid);

		return true;

	}

	public String getSAGID() {
		return SSActivity.dcm.getGameStateProperty(dbPropertySAGID, null);
	}

	public String getSalt() {
		// A salt is created lazily as a random UUID and persisted. After forceCleanInstall blanks
		// it, the next call makes a fresh one.
		String salt = SSActivity.dcm.getGameStateProperty(dbPropertySalt);
		if (salt == null || salt.trim().equals("")) {
			salt = UUID.randomUUID().toString();
			SSActivity.dcm.setGameStateProperty(dbPropertySalt, salt);
		}
		return salt;
	}

	public String getInstallSecret() {
		return SSActivity.dcm.getGameStateProperty(dbPropertyInstallSecret, null);
	}

	public String getFacebookId() {
		return FacebookManager.getFacebookId();
	}

	public String getFriendcode() {
		return SSActivity.game.getUserKey();
	}

	@Override
	public void loggedInSuccessfullyWithSspName(String sspUsername) {
		l("loggedInSuccessfullyWithSspName");
		setUsername(sspUsername);
		JSONArray a;

		String data = "{ \"install_secret\": \"" + getInstallSecret() + "\"  }";

		try {
			// The install id goes in the path and the access token in the query. A null response
			// leaves the stored account id unchanged.
			String response = getApiResponseWithJSON("https://usernames.game-studio.example/installs/link/" + getSAGID() + "?access_token=" + getAccessToken(), data);
			if (response == null)
				return;
			a = toJSONArray(response);

			JSONObject jsonObject = a.getJSONObject(0);
			// Three key spellings are tried in order: accountUuid, sauId, sauid. The first
			// non-null value wins, and an empty one is not stored.
			String sauId = jsonObject.optString("accountUuid", null);
			if (sauId == null)
				sauId = jsonObject.optString("sauId", null);
			if (sauId == null)
				sauId = jsonObject.optString("sauid", null);

			if (sauId != null && !sauId.equals(""))
				setSAUID(sauId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public boolean isRegistered() {
		return getSAGID() != null && !getSAGID().trim().equals("") && getInstallSecret() != null && !getInstallSecret().trim().equals("");
	}

	protected boolean registerInstall() {
		l("Calling registerInstall()");
		// The tabs are only whitespace between JSON tokens. deviceOs carries the SDK level as a
		// quoted string.
		String data = "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  \"legacyFacebookId\": \"" + getFacebookId() + "\"\t\t\t"
				+ ", \"legacyFriendCode\": \"" + getFriendcode() + "\"\t\t\t"
				+ ", \"gameId\": \"" + getGameId() + "\"\t\t\t\t\t\t"
				+ ", \"deviceVendorId\": \"" + getSADID() + "\"\t\t\t\t"
				+ ", \"deviceInfo\": {\t\t\t\t\t\t\t\t\t\t\t\t\t"
				+ "  \"deviceType\": \"" + getDeviceName() + "\"\t\t\t\t\t\t"
				+ ", \"deviceHardware\": \"" + getDeviceHardware() + "\"\t\t\t\t"
				+ ", \"deviceOs\": \"" + Build.VERSION.SDK_INT + "\"\t\t\t\t\t"
				+ ", \"devicePlatform\": \"Android\"\t\t\t\t\t\t"
				+ "  }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
				+ "}";

		JSONArray a;

		try {

			String response = getApiResponseWithJSON("https://usernames.game-studio.example/installs", data);
			if (response == null)
				return false;
			a = toJSONArray(response);

			JSONObject jsonObject = a.getJSONObject(0);
			// getString throws when a key is absent, which the catch turns into false.
			String sagId = jsonObject.getString("sagId");
			String installSecret = jsonObject.getString("secret");

			if (sagId == null || sagId.trim().equals("") || installSecret == null || installSecret.trim().equals(""))
				return false;

			// Both values are written only after both pass validation, so isRegistered becomes
			// true only with a complete pair.
			SSActivity.dcm.setGameStateProperty(dbPropertySAGID, sagId);
			SSActivity.dcm.setGameStateProperty(dbPropertyInstallSecret, installSecret);


			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	public String getSADID() {
		// Non-null build fields and the telephony device id are concatenated. If the result is
		// blank, getUID supplies a fallback, and the whole string is MD5-hashed.
		String i = "";
		if (Build.BOARD != null)
			i += Build.BOARD;
		if (Build.BRAND != null)
			i += Build.BRAND;
		if (Build.CPU_ABI != null)
			i += Build.CPU_ABI;
		if (Build.DEVICE != null)
			i += Build.DEVICE;
		if (Build.DISPLAY != null)
			i += Build.DISPLAY;
		if (Build.FINGERPRINT != null)
			i += Build.FINGERPRINT;
		if (Build.HOST != null)
			i += Build.HOST;
		if (Build.ID != null)
			i += Build.ID;
		if (Build.MANUFACTURER != null)
			i += Build.MANUFACTURER;
		if (Build.MODEL != null)
			i += Build.MODEL;
		if (Build.PRODUCT != null)
			i += Build.PRODUCT;
		if (Build.TAGS != null)
			i += Build.TAGS;
		if (Build.TYPE != null)
			i += Build.TYPE;
		if (Build.USER != null)
			i += Build.USER;
		TelephonyManager tm = (TelephonyManager) SSActivity.instance.getSystemService(SSActivity.TELEPHONY_SERVICE);

		i += (tm != null && tm.getDeviceId() != null ? tm.getDeviceId() : "");

		if (i == null || i.trim().equals(""))
			i = SSActivity.getUID(SSActivity.instance);

		return i == null ? "" : SSActivity.md5(i);
	}

	/**
	 * Clears the stored install data, registers a new install and logs in as guest.
	 */
	@Override
	protected void forceCleanInstall() {
		l("Calling forceCleanInstall()");
		super.forceCleanInstall();
		// Blank values make isRegistered false until registerInstall stores a new pair.
		SSActivity.dcm.setGameStateProperty(dbPropertySAGID, "");
		SSActivity.dcm.setGameStateProperty(dbPropertyInstallSecret, "");
		SSActivity.dcm.setGameStateProperty(dbPropertySalt, "");
		registerInstall();
		loginAsGuest(getSAGID(), getInstallSecret());
	}


	public static String getDeviceHardware() {
		// These space-joined strings fill deviceHardware and deviceType in the registration body.
		return Build.BOARD + " " + Build.DISPLAY;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;
	}
}
