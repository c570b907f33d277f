package gui;

import static org.junit.Assert.*;

import org.junit.Test;
import ssp.SspAccount;

/** An install the account server no longer knows ("account not found") is registered anew and logs in as guest. */
public class SspRecoveryTest extends OnlinePlayer {

	@Test
	public void forgottenInstallIsRegisteredAgain() throws Exception {
		start();
		waitUntil("guest login", () -> SspAccount.instance != null && SspAccount.instance.isLoggedIn());
		String oldSagId = SspAccount.instance.getSAGID();
		synchronized (server) {
			server.installs.clear();
			server.refreshTokens.clear();
		}
		play(5100); // login attempts are at least 5 s apart
		Thread restart = new Thread(SspAccount::init);
		restart.start();
		restart.join();
		SspAccount account = SspAccount.instance;
		assertTrue(account.isLoggedIn());
		assertNotEquals(oldSagId, account.getSAGID());
		assertEquals(account.getInstallSecret(), server.installs.get(account.getSAGID()).secret);
		assertEquals(1, server.installs.size());
		assertEquals(server.installs.get(account.getSAGID()).guestName, account.getUsername());
	}
}
