// Stand-in for the Facebook SDK's session: signs in a local player with a small local friend list;
// no network. The session's state is kept in the app's preferences, as the SDK keeps its token.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static class GraphUser {
		public final String id;
		public final String name;

		GraphUser(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private static final GraphUser PLAYER = new GraphUser("100000000000001", "Local Player");
	private static final String[][] FRIENDS = { { "100000000000002", "Anna" }, { "100000000000003", "Ben" }, { "100000000000004", "Chris" } };

	private final SharedPreferences prefs;

	private Session(Context context) {
		prefs = context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
	}

	public static Session getActiveSession(Context context) {
		return new Session(context);
	}

	public boolean isOpened() {
		return prefs.getBoolean("opened", false);
	}

	public void open() {
		prefs.edit().putBoolean("opened", true).commit();
	}

	public void close() {
		prefs.edit().putBoolean("opened", false).commit();
	}

	public GraphUser getUser() {
		return isOpened() ? PLAYER : null;
	}

	public List<GraphUser> getFriends() {
		List<GraphUser> friends = new ArrayList<GraphUser>();
		if (isOpened())
			for (String[] friend : FRIENDS)
				friends.add(new GraphUser(friend[0], friend[1]));
		return friends;
	}

	/** Records an invite request, as the SDK's request dialog would send it */
	public void inviteFriends() {
		prefs.edit().putInt("invites", prefs.getInt("invites", 0) + 1).commit();
	}
}
