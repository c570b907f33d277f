/*
 * Logs in against the test server, posts a score and checks the server keeps XP as primary and
 * population as secondary. It then adds two other players' scores and reads the leaderboard
 * window's global and local tabs row by row. A newer score posted later moves the player to the
 * top of both tabs. A cheater flag set on the server makes the window show an error instead of its
 * content.
 */
package gui;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.sparklingsociety.cigbasis.R;
import engine.SSActivity;
import game.Game;
import game.GameState;
import managers.ApiManager;
import managers.WindowManager;
import org.junit.Test;
import server.CompanyServer;
import ssp.SspAccount;
import ssp.SspGameLeaderboard;

/** The posted score is kept by the stand-in; global and local boards list the player's row. */
public class LeaderboardTest extends OnlinePlayer {

	@Test
	public void leaderboard() {
		SspGameLeaderboard.postScore("key", 0, 0); // no board yet: a zero score is dropped
		play(100);
		start();
		waitUntil("leaderboard login", () -> SspGameLeaderboard.instance != null && SspGameLeaderboard.instance.isLoggedIn());
		GameState.addXP(500);
		SSActivity.game.postScoreToGameLeaderboard();
		String sagId = SspAccount.instance.getSAGID();
		waitUntil("score kept", () -> server.scores.containsKey(sagId));
		CompanyServer.Score mine = server.scores.get(sagId);
		assertEquals(GameState.getAmountXP(), mine.primary);
		assertEquals(GameState.getPopulation(), mine.secondary);
		// Ann shares the player's country code and Bob uses another, so the local tab lists Ann
		// but not Bob.
		score("Ann", mine.countryCode, mine.primary + 100);
		score("Bob", "zz", mine.primary + 200);

		tap(R.id.leaderboard);
		// Scores sort by primary, highest first: Bob at +200, Ann at +100, the player last.
		waitUntil("global board", () -> rows() == 3);
		assertRow(0, "1", "Bob", false);
		assertRow(1, "2", "Ann", false);
		assertRow(2, "3", SspAccount.instance.getUsername(), true);
		tap(R.id.tab_local);
		assertEquals(2, rows());
		assertRow(0, "1", "Ann", false);
		assertRow(1, "2", SspAccount.instance.getUsername(), true);

		// the player's newest score, not yet on the cached boards, goes above the leaders
		WindowManager.closeAll();
		// 300 above the kept score beats Bob's 200 and Ann's 100, so the player ranks first.
		SspGameLeaderboard.postScore("key", mine.primary + 300, 0);
		play(100);
		tap(R.id.leaderboard);
		waitUntil("local board", () -> rows() == 2);
		assertRow(0, "1", SspAccount.instance.getUsername(), true);
		assertRow(1, "2", "Ann", false);
		tap(R.id.tab_global);
		assertRow(0, "1", SspAccount.instance.getUsername(), true);
		// Ann at rank 3 means Bob stays second, above her.
		assertRow(2, "3", "Ann", false);

		WindowManager.closeAll();
		// The flag sits on the server's user record; ApiManager.check asks the server, and the
		// wait lets the answer arrive.
		server.users.get(GameState.getUserKey()).cheater = true;
		ApiManager.check(Game.instance);
		waitUntil("cheater", ApiManager::isCheater);
		Leaderboard.open();
		assertNotNull(find(R.id.error));
		assertNull(find(R.id.content));
	}

	static void score(String name, String country, int primary) {
		CompanyServer.Score s = new CompanyServer.Score();
		s.sagId = name;
		s.username = name;
		s.countryCode = country;
		s.primary = primary;
		server.scores.put(name, s);
	}

	GridView board() {
		ViewGroup container = (ViewGroup) find(R.id.container);
		// Returns null when the container is absent or still empty, so rows() reads 0 while the
		// board loads.
		return container == null || container.getChildCount() == 0 ? null : (GridView) container.getChildAt(0);
	}

	int rows() {
		GridView board = board();
		return board == null ? 0 : board.getAdapter().getCount();
	}

	void assertRow(int i, String rank, String name, boolean me) {
		ViewGroup row = (ViewGroup) board().getAdapter().getView(i, null, board());
		assertEquals(rank, ((TextView) row.findViewById(R.id.rank)).getText().toString());
		TextView nameView = (TextView) row.findViewById(R.id.name);
		assertEquals(name, nameView.getText().toString());
		// The player's own row is drawn in opaque white, every other row in opaque black.
		assertEquals(me ? 0xffffffff : 0xff000000, nameView.getCurrentTextColor());
	}
}
