/*
 * Registers a second server user before start() so that its key can be redeemed as a friend code.
 * It checks the player's own code, the refusal of an empty code, a successful redeem and the
 * refusal of the player's own or a reused code. It then checks the Facebook and Twitter links and
 * the reward when another player redeems this player's code. Last it covers Facebook login and a
 * gift that another player sends, which the regular sync brings in. openRedeem, redeem and
 * nextPage are the steps the test repeats.
 */
package gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.sparklingsociety.cigbasis.R;
import engine.SSActivity;
import game.Game;
import game.GameState;
import managers.ApiManager;
import managers.FacebookManager;
import managers.WindowManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import server.CompanyServer;

/** Friend code, redeeming codes, Facebook/Twitter pages, a friend's reward. */
public class SocialTest extends OnlinePlayer {

	@Test
	public void social() throws Exception {
		CompanyServer.User friend = new CompanyServer.User();
		friend.key = "FRIEND";
		server.users.put(friend.key, friend);
		start();
		openRedeem();
		assertEquals(GameState.getUserKey(), text(R.id.your_friend_code_value));

		long gold = GameState.getAmountGold();
		tap(R.id.redeem_code_button);
		assertEquals(string(R.string.social_empty_code), ShadowToast.getTextOfLatestToast());
		// The code is typed in lower case and still accepted. The server credits friendCodeGold,
		// records one reward for the friend, and the window closes.
		redeem("friend");
		assertFalse(SocialOptions.isOpen());
		assertEquals(gold + server.friendCodeGold, GameState.getAmountGold());
		assertEquals(1, friend.friendRewards.length());
		waitFor(AddCurrency.class);
		tap(R.id.button);

		openRedeem();
		// Redeeming the player's own code is refused, so the window stays open.
		redeem(GameState.getUserKey());
		assertTrue(SocialOptions.isOpen());
		// The friend's code is already used, so the gold stays at the single credit.
		redeem("FRIEND");
		assertTrue(SocialOptions.isOpen());
		assertEquals(gold + server.friendCodeGold, GameState.getAmountGold());
		tap(R.id.button_facebook);
		// Each social button opens its page through a view intent, which nextPage reads back.
		assertEquals(SSActivity.string("FACEBOOK_URL"), nextPage());
		hud(R.id.button_social);
		tap(R.id.ssp_menu_social);
		tap(R.id.new_social_twitter);
		assertEquals(SSActivity.string("TWITTER_URL"), nextPage());

		gold = GameState.getAmountGold();
		// Another player redeems this player's code. The next check brings a FriendReward window
		// and the same friendCodeGold for this player.
		otherPlayerPosts("action", "redeem", "userKey", friend.key, "code", GameState.getUserKey());
		ApiManager.check(Game.instance);
		waitFor(FriendReward.class);
		assertEquals(gold + server.friendCodeGold, GameState.getAmountGold());
		assertTrue(text(R.id.text).contains(friend.key));
		tap(R.id.button);

		hud(R.id.button_facebook);
		assertTrue(WindowManager.isVisible(FacebookStatus.class.getName()));
		tap(R.id.facebook_status_login);
		assertTrue(FacebookManager.isLoggedIn());
		tap(R.id.facebook_status_close);
		// Once logged in, the Facebook button opens NewSocialOptions instead of the login status.
		hud(R.id.button_facebook);
		assertTrue(WindowManager.isVisible(NewSocialOptions.class.getName()));
		assertNotNull(find(R.id.new_social_invite));

		// A friend sends a ship: the regular sync brings it in.
		otherPlayerPosts("action", "syncgifts", "userKey", friend.key, "facebookId", "100000000000002", "name", "Anna",
				"outgoing", "[{\"action\":\"SendToFriend\",\"friend_id\":\"" + FacebookManager.getFacebookId() + "\",\"gift\":\"ship\"}]");
		ApiManager.check(Game.instance);
		// Polls up to 50 rounds of play(100) because the gift arrives with a later sync.
		for (int i = 0; i < 50 && SSActivity.dcm.getFriendGifts().isEmpty(); i++) play(100);
		assertEquals("Anna", SSActivity.dcm.getFriendGifts().get(0).friend_name);
	}

	/**
	 * Opens the redeem page through the HUD's social menu.
	 */
	void openRedeem() {
		hud(R.id.button_social);
		tap(R.id.ssp_menu_social);
		tap(R.id.new_social_redeem);
		assertTrue(SocialOptions.isOpen());
	}

	/** Enters the code, sends it and waits for the answer */
	void redeem(String code) {
		((EditText) find(R.id.redeem_code_input)).setText(code);
		tap(R.id.redeem_code_button);
		// Returns only when the loading view has gone, which means the server has answered.
		waitUntil("redeemed", () -> find(R.id.loading) == null);
	}

	String nextPage() {
		// Robolectric records activities that the game started; the next one must be a view of a
		// page, and its URI is returned.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
