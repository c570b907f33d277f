package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import common.F;
import engine.GameActivity;
import game.Game;
import game.GameState;
import java.lang.reflect.Field;
import org.junit.Test;

/** The daily reward, played from game.Game. */
public class DailyRewardTest extends ProgressionPlayer {

	@Test
	public void dailyReward() throws Exception {
		start();
		long cash = GameState.getAmountCash();
		for (int i = 0; i < 6; i++) Game.minutePlayedInThisSession();
		waitFor(DailyReward.class);
		assertEquals(cash + 10000, GameState.getAmountCash());
		tap(R.id.daily_reward_thank_you);

		// A day later the stamp has passed: the second day pays the next amount.
		GameActivity.dcm.setGameStateProperty("DAILY_REWARD_NEXT_TIMESTAMP", F.getYYYYMMDDHHSS(-3600));
		Field alert = DailyReward.class.getDeclaredField("checkAlert");
		alert.setAccessible(true);
		alert.set(null, null);
		play(2500);
		waitFor(DailyReward.class);
		assertEquals(cash + 10000 + 25000, GameState.getAmountCash());
	}
}
