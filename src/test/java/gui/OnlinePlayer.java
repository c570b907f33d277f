/*
 * Base for tests that talk to the test server: StandInRunner runs each subclass, and one server
 * per class is started before its tests and shared through a static field. waitUntil polls a
 * condition while the game plays, and otherPlayerPosts sends a form to the game API the way
 * another player's game would.
 */
package gui;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import server.CompanyServer;
import server.StandIn;
import server.StandInRunner;

/** Plays game.Game against the company's stand-in server. */
@RunWith(StandInRunner.class)
public abstract class OnlinePlayer extends ProgressionPlayer {

	static CompanyServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandIn.start();
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// 150 rounds of play(100) give the condition about 15 seconds of real time.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) play(100);
		assertTrue(what, condition.getAsBoolean());
	}

	/** What another player's game sends to the game API (form fields name, value, ...) */
	static void otherPlayerPosts(String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments pair up as name, value: ("a", "1", "b", "2") gives a=1&b=2.
		for (int i = 0; i < form.length; i += 2) body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(form[i + 1]);
		// The request runs on its own thread, and the join below makes the call return only after
		// the answer has been read.
		Thread t = new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("https://" + CompanyServer.API + "/api.php").openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(body.toString().getBytes());
				c.getInputStream().readAllBytes();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
	}
}
