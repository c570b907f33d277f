/*
 * Shows a single window where the player sees their own friend code, types a code to redeem, and
 * can jump to two social web pages. open() creates and inflates the window once through
 * checkInstance(), resets its fields and shows it, and hide() drops the static reference so the
 * next open builds a fresh window. A redeem click sends the code from an AsyncTask's
 * doInBackground and posts the result back to the UI thread. On success that callback closes the
 * window and raises a persisted "codesRedeemed" counter. While a request is pending, isRedeeming
 * makes every button ignore clicks.
 */
package gui;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.F;

import engine.MetaData;
import engine.SSActivity;

import managers.ApiManager;
import managers.WindowManager;

public class SocialOptions extends Window {

	/**
	 * Set just before the background request starts and cleared in the UI-thread callback; each of
	 * the four click listeners returns early while it is true, so a second request cannot start
	 * and the window cannot be closed mid-request.
	 */
	private boolean isRedeeming = false;
	private EditText redeemCodeInput;
	private TextView friendCodeValue;
	private TextView redeemCodeButton;
	private TextView facebook;
	private TextView twitter;
	private ImageView close;
	private View facebookTwitterButtons;
	private View loading;
	
	/**
	 * Static, so it is shared by every window instance created while the class stays loaded, and
	 * it is never written to game state.
	 */
	private static int redeemAttemptsThisSession = 0;
	
	/**
	 * Null whenever the window is not in use; open() and checkInstance() recreate it on demand.
	 */
	private static SocialOptions instance;
	
	private SocialOptions() {
		super(SSActivity.getLayoutResourceID("social"), AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, false);
	}
	
	/**
	 * Does nothing if the window is already visible, and checks the network before building
	 * anything, so the window never appears while offline.
	 */
	public static void open() {
		if(!isOpen()) {
			if(!MetaData.isNetworkAvailable()) {
				ErrorMessage.show(SSActivity.string("no_internet_connection"));
			} else {
				checkInstance();
				instance.redeemCodeInput.setText("");			
				// A missing user key is shown as an empty friend code instead of passing null to
				// the view.
				instance.friendCodeValue.setText(SSActivity.game.getUserKey() == null ? "" : SSActivity.game.getUserKey());
				instance.friendCodeValue.setTypeface(Typeface.DEFAULT_BOLD);
				
				// The social buttons are hidden only when the layout has them and the flag is set;
				// nothing here makes them visible again.
				if(instance.facebookTwitterButtons != null && SSActivity.disableSparkSocFeatures() == true) {
					instance.facebookTwitterButtons.setVisibility(View.GONE);
				}
				
				// Every open starts with the loading indicator hidden.
				instance.loading.setVisibility(View.GONE);
				instance.show();			
			}
		}			
	}
	
	public static void close() {
		if(instance != null) {
			instance.hide();
		}
	}
	
	public void hide() {
		super.hide();
		// Clearing the reference makes isOpen() false and makes checkInstance() build a new window
		// next time. A window that is no longer the instance leaves the newer one in place.
		if(instance == this)
			instance = null;
	}
	
	public static void checkInstance() {
		if(instance == null) {
			instance = new SocialOptions();
			instance.inflate();
		}
	}
	
	/**
	 * Both the static reference and the window manager's visibility, looked up by this class name,
	 * must agree.
	 */
	public static boolean isOpen() {
		return instance != null && WindowManager.isVisible(SocialOptions.class.getName());
	}

	/**
	 * Views are looked up by resource name strings, so a renamed layout id fails here as a cast of
	 * the lookup result.
	 */
	public void getElements() {
		View view = getView();
		redeemCodeInput = (EditText) SSActivity.instance.findViewByName(view, "redeem_code_input");
		friendCodeValue = (TextView) SSActivity.instance.findViewByName(view, "your_friend_code_value");
		redeemCodeButton = (TextView) SSActivity.instance.findViewByName(view, "redeem_code_button");
		facebook = (TextView) SSActivity.instance.findViewByName(view, "button_facebook");
		twitter = (TextView) SSActivity.instance.findViewByName(view, "button_twitter");
		close = (ImageView) SSActivity.instance.findViewByName(view, "close_social");
		facebookTwitterButtons = SSActivity.instance.findViewByName(view, "facebook_twitter_buttons");
		loading = SSActivity.instance.findViewByName(view, "loading");
	}

	public void addListeners() {
		redeemCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores clicks while another window has focus or a redemption is already
				// running.
				if(!hasFocus() || isRedeeming)
					return;
				
				// Counted before validation, so presses rejected for an empty code, a missing user
				// key or no network also count as attempts.
				redeemAttemptsThisSession++;
				
				// A null, empty or whitespace-only code is rejected. The code that is actually
				// sent is the untrimmed text.
				if(redeemCodeInput.getText() != null && !redeemCodeInput.getText().toString().trim().equals("")) {
					// The server call needs the player's own key, so a blank key gets a message
					// asking to reconnect and restart.
					if(SSActivity.game.getUserKey() != null && !SSActivity.game.getUserKey().trim().equals("")) {
						if(!MetaData.isNetworkAvailable()) {
							ErrorMessage.show(SSActivity.string("no_internet_connection"));
						} else {
							instance.loading.setVisibility(View.VISIBLE);
							isRedeeming = true;
							// Copied into a final local so the background task never reads the
							// EditText off the UI thread.
							final String codeToRedeem = redeemCodeInput.getText().toString();
							F.execute(new AsyncTask<Void, Void, Void>() {
								protected Void doInBackground(Void... arg0) {
									if(SSActivity.instance != null && SSActivity.instance.isFinishing() == false) {
										final boolean result = ApiManager.getRedeemCodeReward(SSActivity.instance, codeToRedeem);
																		
										// View changes and isRedeeming must be handled on the UI
										// thread, so the result is posted there.
										SSActivity.executeOnUiThread(new Runnable() {
											public void run() {
												if(SSActivity.instance != null && SSActivity.instance.isFinishing() == false) {
													if(result) {
														// The static close() can clear instance while the
														// request runs, so the reference is rechecked before
														// touching its views.
														if(instance != null && instance.loading != null)
															instance.loading.setVisibility(View.GONE);
														// This hide() belongs to the window that started the
														// request.
														hide();
														// Runs after hide(), so the counter changes only for
														// a successful result, never for a failed one.
														redeemSuccess();
														SSActivity.trackGameEvent("Redeem code", "SUCCES");														
													} else {
														if(instance != null && instance.loading != null)
															instance.loading.setVisibility(View.GONE);
														SSActivity.trackGameEvent("Redeem code", "FAILED");
													}
													isRedeeming = false;
												}
											}
										});
									}
									
									return null;
								}
							});
						}
					} else {
						ErrorMessage.show(SSActivity.string("social_connect_to_internet_and_restart"));
					}
				} else {
					ErrorMessage.show(SSActivity.string("social_empty_code"));
				}
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!hasFocus() || isRedeeming)
					return;
				
				hide();
			}
		});
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!hasFocus() || isRedeeming)
					return;
				
				// The window is hidden before the web view opens, so the social window is gone
				// when the page appears.
				hide();						
				WebView.open("Facebook",SSActivity.string("FACEBOOK_URL"));
			}
		});
		twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!hasFocus() || isRedeeming)
					return;
				
				hide();						
				WebView.open("Twitter",SSActivity.string("TWITTER_URL"));
			}
		});
	}
	
	/**
	 * True after any counted press of the redeem button, whether or not the redemption succeeded.
	 */
	public static boolean hasAttemptedToRedeemACode() {
		return redeemAttemptsThisSession > 0;
	}
	
	private static void redeemSuccess() {
		// Read-modify-write on the stored property: a stored "2" becomes 3.
		SSActivity.dcm.setGameStateProperty("codesRedeemed", codesRedeemed() + 1);
	}
	
	public static int codesRedeemed() {
		// A missing property is read as "0", so the count starts at zero for a new game.
		return F.toInt(SSActivity.dcm.getGameStateProperty("codesRedeemed", "0"), 0);
	}
}
