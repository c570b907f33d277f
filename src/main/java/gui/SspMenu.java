/*
 * Builds the menu from the shared SspAccount each time it opens. update picks the status text,
 * shows either the login or the logout entry, and hides the games entry when the company features
 * are disabled. Entries that lead elsewhere hide this menu first and then open the next window.
 * Logout keeps the menu open: it logs the account and leaderboard out off the UI thread, then
 * calls update back on the UI thread to redraw.
 */
package gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import engine.SSActivity;

import managers.WindowManager;

import ssp.SspAccount;
import ssp.SspGameLeaderboard;

/**
 * The social button's menu: who the player is (guest or SSP name), log in or out, the friends
 * menu and the company's other games.
 */
public class SspMenu extends Window {

	/**
	 * Kept only to ignore an open while the menu is already visible.
	 */
	private static SspMenu instance;

	private TextView status;
	private View login;
	private View logout;
	private View social;
	private View games;
	private ImageView close;

	private SspMenu() {
		super(R.layout.ssp_menu, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, false);
	}

	public static void open() {
		if (instance != null && WindowManager.isVisible(SspMenu.class.getName()))
			return;
		instance = new SspMenu();
		instance.inflate();
		instance.update();
		instance.show();
	}

	private void update() {
		SspAccount account = SspAccount.instance;
		// The player counts as named only when an account exists and is logged in as SSP; in every
		// other case the guest text shows.
		boolean named = account != null && account.isLoggedInAsSsp();
		// A missing account or username becomes an empty string, so the format argument is never
		// null.
		String name = account == null || account.getUsername() == null ? "" : account.getUsername();
		// Both strings receive the same name argument.
		status.setText(SSActivity.instance.getString(named ? R.string.ssp_logged_in : R.string.ssp_guest, name));
		login.setVisibility(named ? View.GONE : View.VISIBLE);
		logout.setVisibility(named ? View.VISIBLE : View.GONE);
		games.setVisibility(SSActivity.disableSparkSocFeatures() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void getElements() {
		View view = getView();
		status = (TextView) view.findViewById(R.id.ssp_menu_status);
		login = view.findViewById(R.id.ssp_menu_login);
		logout = view.findViewById(R.id.ssp_menu_logout);
		social = view.findViewById(R.id.ssp_menu_social);
		games = view.findViewById(R.id.ssp_menu_games);
		close = (ImageView) view.findViewById(R.id.ssp_menu_close);
	}

	@Override
	public void addListeners() {
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each entry checks focus, so taps on a covered menu do nothing.
				if (hasFocus()) {
					hide();
					SspLoginCreateAccount.open();
				}
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasFocus())
					return;
				new Thread(new Runnable() {
					public void run() {
						// Runs off the UI thread because these calls go to the account and
						// leaderboard services. The leaderboard session is dropped and then
						// restarted with its refresh token only after the account has logged out.
						SspAccount.instance.logout();
						if (SspGameLeaderboard.instance != null) {
							SspGameLeaderboard.instance.logout();
							SspGameLeaderboard.instance.loginWithRefreshToken();
						}
						// update sets view text and visibility, so it is posted back to the UI
						// thread.
						SSActivity.executeOnUiThread(new Runnable() {
							public void run() {
								update();
							}
						});
					}
				}).start();
			}
		});
		social.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					hide();
					NewSocialOptions.open();
				}
			}
		});
		games.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					hide();
					SparkSocGames.open();
				}
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus())
					hide();
			}
		});
	}
}
