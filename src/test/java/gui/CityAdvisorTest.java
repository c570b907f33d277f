package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import definitions.ObjectDefinition;
import game.GameState;
import managers.WindowManager;
import objects.GridObject;
import org.junit.Test;

/** J13, played from game.Game. */
public class CityAdvisorTest extends ProgressionPlayer {

	@Test
	public void j13_cityAdvisor() {
		start();
		tap(R.id.button_mayor);
		assertTrue(WindowManager.isVisible(CityAdvisor.class.getName()));
		String advice = text(R.id.advice);
		// The new city has room for people but no decorations: the advisor asks for some.
		int text = GameState.getPopulation() == 0 ? R.string.city_advisor_build_decorations : R.string.city_advisor_not_happy;
		boolean decorations = false;
		for (String[] list : new String[][] { GridObject.DECORATION, GridObject.COMMUNITY })
			for (String k : list) decorations |= advice.equals(string(text, ObjectDefinition.getProperty(k, "name")));
		assertTrue(advice, decorations);
		tap(R.id.button_thankyou);
		assertFalse(WindowManager.hasFocus(CityAdvisor.class.getName()));
	}
}
