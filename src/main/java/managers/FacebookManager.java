/*
 * Wraps the active Facebook session for the rest of the game: whether Facebook is configured and
 * logged in, the user id, friends, invites and a login button. Each call fetches
 * Session.getActiveSession again rather than keeping a session. The friend count at the last
 * viewing is kept in game state and compared with the current count to raise a new-friend notice,
 * and blocked friends are read from a comma-separated game-state list.
 */
package managers;

import android.view.View;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.SSActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The player's Facebook session and friends.
 */
public class FacebookManager {

	private static final String DB_FRIENDS_SEEN = "facebookFriendsSeen";
	private static final String DB_BLOCKED = "facebookBlockedFriends";

	public static class Friend {
		public String id;
		public String name;

		public Friend(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static Session session() {
		return Session.getActiveSession(SSActivity.instance);
	}

	/**
	 * Facebook features are on when the game has a Facebook app id
	 */
	public static boolean isEnabled() {
		// An empty FACEBOOK_APP_ID string, or no activity instance, turns every Facebook feature
		// off.
		return SSActivity.instance != null && !SSActivity.string("FACEBOOK_APP_ID").isEmpty();
	}

	public static boolean isLoggedIn() {
		return isEnabled() && session().isOpened();
	}

	public static String getFacebookId() {
		Session.GraphUser user = isEnabled() ? session().getUser() : null;
		return user == null ? null : user.id;
	}

	/**
	 * The player's friends; viewing them clears the new friend notification
	 */
	public static ArrayList<Friend> getFriends() {
		ArrayList<Friend> friends = new ArrayList<Friend>();
		if (isLoggedIn()) {
			for (Session.GraphUser user : session().getFriends())
				friends.add(new Friend(user.id, user.name));
			// Stores the count viewed, e.g. with 5 friends now the notice stays off until a sixth
			// one arrives.
			SSActivity.dcm.setGameStateProperty(DB_FRIENDS_SEEN, friends.size());
		}
		return friends;
	}

	/**
	 * A friend joined since the friends were last viewed
	 */
	public static boolean isNewFriendNotificationActive() {
		// Only a higher count turns the notice on; a missing stored count reads as 0, so any
		// friend raises it before the first viewing.
		return isLoggedIn() && session().getFriends().size() > F.toInt(SSActivity.dcm.getGameStateProperty(DB_FRIENDS_SEEN), 0);
	}

	public static boolean isBlocked(String friendId) {
		// Matches whole ids in the comma-separated list; an empty list splits into one empty
		// entry, which matches only an empty id.
		return Arrays.asList(SSActivity.dcm.getGameStateProperty(DB_BLOCKED, "").split(",")).contains(friendId);
	}

	public static void inviteFriends() {
		if (isLoggedIn())
			session().inviteFriends();
	}

	/**
	 * The button logs in, or out when logged in
	 */
	public static void setLoginButton(final LoginButton button) {
		button.setText(isLoggedIn() ? R.string.facebook_logout : R.string.facebook_login);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoggedIn())
					session().close();
				else
					session().open();
				// The label is set again after the click, from the session state at that moment.
				button.setText(isLoggedIn() ? R.string.facebook_logout : R.string.facebook_login);
			}
		});
	}
}
