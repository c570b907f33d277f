/*
 * Starts a session and waits for the automatic guest login. It checks that the install record on
 * the server matches the client's friend code, secret and guest name. Then it drives the login
 * form: an empty form, a failed login, creating an account, logout back to guest, a refused
 * duplicate name and a login. Last, it checks that the account id can be read from a link answer
 * that uses another field name. submit fills in and sends the form.
 */
package gui;

import static org.junit.Assert.*;

import android.widget.EditText;
import com.sparklingsociety.cigbasis.R;
import game.GameState;
import managers.WindowManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import server.CompanyServer;
import ssp.SspAccount;

/** Install registration, guest login, login through the form, logout. */
public class SspAccountTest extends OnlinePlayer {

	@Test
	public void account() {
		start();
		waitUntil("guest login", () -> SspAccount.instance != null && SspAccount.instance.isLoggedIn());
		SspAccount account = SspAccount.instance;
		// The server keys installs by the client's SAGID.
		CompanyServer.Install install = server.installs.get(account.getSAGID());
		assertEquals(GameState.getUserKey(), install.friendCode);
		assertEquals(install.secret, account.getInstallSecret());
		assertFalse(account.isLoggedInAsSsp());
		assertEquals(install.guestName, account.getUsername());

		hud(R.id.button_social);
		assertEquals(string(R.string.ssp_guest, install.guestName), text(R.id.ssp_menu_status));
		tap(R.id.ssp_menu_login);
		// An empty form gives the fill-in toast and keeps the window open.
		tap(R.id.ssp_login_button);
		assertTrue(WindowManager.isVisible(SspLoginCreateAccount.class.getName()));
		assertEquals(string(R.string.ssp_fill_in), ShadowToast.getTextOfLatestToast());
		// No account exists yet, so login fails and the install stays unlinked.
		submit("Mayor", "secret", R.id.ssp_login_button);
		assertEquals(string(R.string.ssp_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(install.account);
		// Creating the account stores it under the lower-case name and links it to this install.
		submit("Mayor", "secret", R.id.ssp_create_button);
		assertFalse(WindowManager.isVisible(SspLoginCreateAccount.class.getName()));
		assertTrue(account.isLoggedInAsSsp());
		CompanyServer.Account named = server.accounts.get("mayor");
		assertSame(named, install.account);
		assertEquals(named.sauid, account.getSAUID());
		assertEquals("Mayor", account.getUsername());

		play(500);
		hud(R.id.button_social);
		assertEquals(string(R.string.ssp_logged_in, "Mayor"), text(R.id.ssp_menu_status));
		tap(R.id.ssp_menu_logout);
		// Logout returns to the guest login under the install's guest name.
		waitUntil("guest again", () -> account.isLoggedIn() && !account.isLoggedInAsSsp());
		assertEquals(install.guestName, account.getUsername());
		play(300);
		assertEquals(string(R.string.ssp_guest, install.guestName), text(R.id.ssp_menu_status));

		tap(R.id.ssp_menu_login);
		// Names are compared without case, so "MAYOR" is refused as taken.
		submit("MAYOR", "other", R.id.ssp_create_button);
		assertEquals(string(R.string.ssp_name_taken), ShadowToast.getTextOfLatestToast());
		assertFalse(account.isLoggedInAsSsp());
		// The login name is also matched without case, while the shown name stays as it was
		// created.
		submit("mayor", "secret", R.id.ssp_login_button);
		assertTrue(account.isLoggedInAsSsp());
		assertEquals("Mayor", account.getUsername());

		// With the server answering under "sauid", the cleared SAUID must still be recovered from
		// the link answer.
		server.linkIdKey = "sauid"; // a link answer may name the id otherwise
		account.setSAUID(null);
		account.loggedInSuccessfullyWithSspName("Mayor");
		assertEquals(named.sauid, account.getSAUID());
	}

	/** Fills in the form, taps the button and waits for the answer */
	void submit(String name, String password, int button) {
		((EditText) find(R.id.ssp_login_username)).setText(name);
		((EditText) find(R.id.ssp_login_password)).setText(password);
		tap(button);
		// Waits until the loading view is gone, which means the server has answered.
		waitUntil("answer", () -> find(R.id.ssp_login_loading) == null);
	}
}
