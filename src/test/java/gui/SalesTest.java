/*
 * Raises the player to level 5 and waits for the shop to open on its currency page during a
 * private sale. It then checks that a tap on the first gold pack credits nothing until the test
 * store reports the payment as made. After payment the pack's gold is added and the AddCurrency
 * window names the amount.
 */
package gui;

import static org.junit.Assert.*;

import com.android.vending.billing.TestStore;
import com.sparklingsociety.cigbasis.R;
import common.F;
import definitions.LevelDefinition;
import engine.PricePoint;
import game.Game;
import game.GameState;
import gui.component.TwoWayGridView;
import managers.ApiManager;
import managers.WindowManager;
import org.junit.Test;

/** Sales and the currency shop, played from game.Game. */
public class SalesTest extends OnlinePlayer {

	@Test
	public void salesAndCurrencyShop() {
		start();
		// Level 5 after the tutorial starts the long private sale, announced on the currency page.
		GameState.addXP(LevelDefinition.getXpNeededForLevel(5) - GameState.getAmountXP());
		// At most 60 rounds of play(200), so a shop that never opens fails the assert below
		// instead of hanging; level-up popups are closed because they would cover the shop.
		for (int i = 0; i < 60 && !ShopMenu.isOpen(); i++) {
			play(200);
			if (LevelUp.isOpen()) LevelUp.close();
		}
		assertTrue(ShopMenu.isOpen());
		assertEquals(ShopMenu.Type.SHOP, ShopMenu.getActiveType());
		assertTrue(ApiManager.isPrivateSale());

		TwoWayGridView grid = (TwoWayGridView) find(R.id.grid);
		PricePoint pack = ApiManager.getPricePointsGold(Game.instance).get(0);
		// The grid may hold extra tiles, but it must have room for every gold and every cash price
		// point.
		assertTrue(grid.getAdapter().getCount() >= ApiManager.getPricePointsGold(Game.instance).size() + ApiManager.getPricePointsCash(Game.instance).size());
		long gold = GameState.getAmountGold();
		assertTrue(grid.getChildAt(0).performClick());
		// Without payment the purchase is not completed, so the gold stays the same.
		assertEquals(gold, GameState.getAmountGold());

		TestStore.setPaid(true);
		assertTrue(grid.getChildAt(0).performClick());
		assertEquals(gold + pack.goldAmount, GameState.getAmountGold());
		WindowManager.closeAll();
		waitFor(AddCurrency.class);
		// The amount must appear in the same number format the game uses, so a raw number would
		// not match.
		assertTrue(text(R.id.text).contains(F.numberFormat(pack.goldAmount, false)));
	}
}
