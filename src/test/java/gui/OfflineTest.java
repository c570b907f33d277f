/*
 * Runs under the plain Robolectric runner rather than StandInRunner, so there is no user key and
 * no account. Redeeming a code in the social options answers with a toast and leaves gold
 * unchanged. Logging in from the social menu answers with the no-connection toast.
 */
package gui;

import static org.junit.Assert.*;

import android.widget.EditText;
import com.sparklingsociety.cigbasis.R;
import game.GameState;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import ssp.SspAccount;

/** Without the company's servers the game still plays; online features refuse politely. */
public class OfflineTest extends ProgressionPlayer {

	@Test
	public void onlineFeaturesWithoutServer() {
		start();
		assertNull(GameState.getUserKey());
		assertNull(SspAccount.instance);
		long gold = GameState.getAmountGold();
		SocialOptions.open();
		((EditText) find(R.id.redeem_code_input)).setText("WELCOME");
		tap(R.id.redeem_code_button);
		assertEquals(string(R.string.social_connect_to_internet_and_restart), ShadowToast.getTextOfLatestToast());
		assertEquals(gold, GameState.getAmountGold());
		SocialOptions.close();

		// The login goes through the HUD's social button and its menu, after SocialOptions has
		// been closed.
		tap(R.id.button_social);
		tap(R.id.ssp_menu_login);
		((EditText) find(R.id.ssp_login_username)).setText("Mayor");
		((EditText) find(R.id.ssp_login_password)).setText("secret");
		tap(R.id.ssp_login_button);
		assertEquals(string(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
	}
}
