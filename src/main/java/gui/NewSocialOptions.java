/*
 * Opens the friends menu as a slide-up window with controls to redeem a code, invite Facebook
 * friends, visit the game's Facebook and Twitter pages, and close. open() builds a new window
 * unless one is visible. It hides invite when the player is not logged in, and hides both page
 * links when the activity disables those features, then refreshes the HUD mark.
 * updateNotificationIcons() is static; FriendReward also calls it to keep the mark in step with
 * waiting rewards.
 */
package gui;

import android.view.View;
import android.widget.ImageView;

import com.sparklingsociety.cigbasis.R;

import engine.SSActivity;

import managers.FacebookManager;
import managers.WindowManager;

/**
 * The friends menu: redeem a code (with the player's own friend code), invite Facebook friends and
 * the game's Facebook and Twitter pages.
 */
public class NewSocialOptions extends Window {

	private static NewSocialOptions instance;

	private View redeem;
	private View invite;
	private View facebook;
	private View twitter;
	private ImageView close;

	private NewSocialOptions() {
		super(R.layout.new_social_options, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, false);
	}

	public static void open() {
		// Does nothing only while the existing menu is visible; a hidden old instance is replaced.
		if (instance != null && WindowManager.isVisible(NewSocialOptions.class.getName()))
			return;
		instance = new NewSocialOptions();
		instance.inflate();
		instance.invite.setVisibility(FacebookManager.isLoggedIn() ? View.VISIBLE : View.GONE);
		// One visibility value drives both page links, so they always show or hide together.
		int pages = SSActivity.disableSparkSocFeatures() ? View.GONE : View.VISIBLE;
		instance.facebook.setVisibility(pages);
		instance.twitter.setVisibility(pages);
		instance.show();
		updateNotificationIcons();
	}

	/** Friends' ship gifts count in the HUD unless the server switched gifts off */
	public static boolean areGiftsEnabled() {
		// Any value other than "false", in any letter case, counts as enabled, and a missing
		// property defaults to "true".
		return !"false".equalsIgnoreCase(SSActivity.dcm.getApiProperty("gifts_enabled", "true"));
	}

	/** The HUD's social mark shows while no code was ever redeemed or a friend's reward waits */
	public static void updateNotificationIcons() {
		// The mark is looked up in the activity's layout, not in this window, so the refresh works
		// with the menu closed; if the view is absent, nothing happens.
		View mark = SSActivity.instance.findViewById(R.id.social_exclamationmark);
		if (mark != null)
			mark.setVisibility(SocialOptions.codesRedeemed() == 0 || FriendReward.isWaiting() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void getElements() {
		View view = getView();
		redeem = view.findViewById(R.id.new_social_redeem);
		invite = view.findViewById(R.id.new_social_invite);
		facebook = view.findViewById(R.id.new_social_facebook);
		twitter = view.findViewById(R.id.new_social_twitter);
		close = (ImageView) view.findViewById(R.id.new_social_close);
	}

	@Override
	public void addListeners() {
		redeem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					// The menu is hidden before the next window opens, so the two are never up
					// together.
					hide();
					SocialOptions.open();
				}
			}
		});
		invite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus())
					FacebookManager.inviteFriends();
			}
		});
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					hide();
					// The page address is read by name through SSActivity.string and opened in the
					// in-game WebView under the given title.
					WebView.open("Facebook", SSActivity.string("FACEBOOK_URL"));
				}
			}
		});
		twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) {
					hide();
					WebView.open("Twitter", SSActivity.string("TWITTER_URL"));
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
