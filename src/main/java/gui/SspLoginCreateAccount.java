/*
 * Collects a name and password, then does the network work on a background thread. With
 * createAccount it first posts the credentials to create the account, then logs in with them and
 * the account's SAGID, and on success signs the leaderboard in again with its refresh token. The
 * busy flag and the loading view cover the whole round trip, blocking resubmits and closing. Both
 * are reset on the UI thread before the result is shown. A static instance is kept so an open
 * while the form is visible is ignored.
 */
package gui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import engine.SSActivity;

import managers.WindowManager;

import org.json.JSONObject;

import ssp.SspAccount;
import ssp.SspGameLeaderboard;

/**
 * Login form for an SSP account: logs in with a name and password, or creates the account first.
 * A successful login links this install to the account and signs the leaderboard in with it.
 */
public class SspLoginCreateAccount extends Window {

	private static SspLoginCreateAccount instance;

	private EditText username;
	private EditText password;
	private TextView login;
	private TextView create;
	private ImageView close;
	private View loading;
	/**
	 * True from submit until the background result reaches the UI thread. Login, create and close
	 * all refuse to act while it is set.
	 */
	private boolean busy = false;

	private SspLoginCreateAccount() {
		super(R.layout.ssp_login, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, true);
	}

	public static void open() {
		showLoginForm(null);
	}

	/**
	 * The name pre-fills the username field; null gives an empty field.
	 */
	public static void showLoginForm(String name) {
		if (instance != null && WindowManager.isVisible(SspLoginCreateAccount.class.getName()))
			return;
		instance = new SspLoginCreateAccount();
		instance.inflate();
		// Must follow inflate, because getElements is what assigns the username field.
		instance.username.setText(name == null ? "" : name);
		instance.show();
	}

	@Override
	public void getElements() {
		View view = getView();
		username = (EditText) view.findViewById(R.id.ssp_login_username);
		password = (EditText) view.findViewById(R.id.ssp_login_password);
		login = (TextView) view.findViewById(R.id.ssp_login_button);
		create = (TextView) view.findViewById(R.id.ssp_create_button);
		close = (ImageView) view.findViewById(R.id.ssp_login_close);
		loading = view.findViewById(R.id.ssp_login_loading);
	}

	@Override
	public void addListeners() {
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(false);
			}
		});
		create.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(true);
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus() && !busy)
					hide();
			}
		});
	}

	/** Checks the form, then creates the account (if asked) and logs in off the UI thread. */
	private void submit(final boolean createAccount) {
		if (!hasFocus() || busy)
			return;
		// The name is trimmed but the password is not, so spaces in a password are sent as typed.
		final String name = username.getText().toString().trim();
		final String pass = password.getText().toString();
		if (name.equals("") || pass.equals("")) {
			ErrorMessage.show(SSActivity.string(R.string.ssp_fill_in));
			return;
		}
		final SspAccount account = SspAccount.instance;
		// A missing or unregistered account is reported with the no-internet message before any
		// request is made.
		if (account == null || !account.isRegistered()) {
			ErrorMessage.show(SSActivity.string(R.string.no_internet_connection));
			return;
		}
		busy = true;
		loading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				int error = 0;
				// The steps run in this order and stop at the first failure. A failed create skips
				// the login and reports the name as taken. A failed login reports a login failure.
				// Only a full success refreshes the leaderboard.
				if (createAccount && !created(account, name, pass))
					error = R.string.ssp_name_taken;
				else if (!account.loginWithSspName(name, pass, account.getSAGID()))
					error = R.string.ssp_login_failed;
				else if (SspGameLeaderboard.instance != null)
					SspGameLeaderboard.instance.loginWithRefreshToken();
				// A message of 0 means success. It is copied to a final so the UI runnable can
				// read it.
				final int message = error;
				// The views and the window are touched only on the UI thread, so the result is
				// posted there.
				SSActivity.executeOnUiThread(new Runnable() {
					public void run() {
						busy = false;
						loading.setVisibility(View.GONE);
						if (message != 0) {
							ErrorMessage.show(SSActivity.string(message));
						} else {
							hide();
							ErrorMessage.show(SSActivity.instance.getString(R.string.ssp_logged_in, account.getUsername()));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns true only when the JSON answer contains sauid. Any exception, such as a failed
	 * request or an answer that is not JSON, returns false, which submit reports as the name being
	 * taken.
	 */
	private static boolean created(SspAccount account, String name, String pass) {
		try {
			String json = new JSONObject().put("username", name).put("password", pass).toString();
			JSONObject answer = new JSONObject(account.getApiResponseWithJSON("https://usernames.game-studio.example/accounts", json));
			return answer.has("sauid");
		} catch (Exception e) {
			return false;
		}
	}
}
