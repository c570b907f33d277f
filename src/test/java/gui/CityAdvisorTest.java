package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import definitions.ObjectDefinition;
import game.GameState;
import managers.WindowManager;
import objects.GridObject;
import org.junit.Test;

/** The city advisor, played from game.Game. */
public class CityAdvisorTest extends CityPlayer {

	@Test
	public void cityAdvisor() {
		start();
		hud(R.id.button_mayor);
		assertTrue(WindowManager.isVisible(CityAdvisor.class.getName()));
		String advice = text(R.id.advice);
		// The new city has shops but no decorations: the advisor asks for some.
		int text = GameState.getPopulation() == 0 ? R.string.city_advisor_build_decorations : R.string.city_advisor_not_happy;
		String decoration = null;
		for (String[] list : new String[][] { GridObject.DECORATION, GridObject.COMMUNITY })
			for (String k : list) if (advice.equals(string(text, ObjectDefinition.getProperty(k, "name")))) decoration = k;
		assertNotNull(advice, decoration);
		tap(R.id.button_thankyou);
		assertFalse(WindowManager.hasFocus(CityAdvisor.class.getName()));

		// Built as advised, the decoration makes the people happy; the city's jobs now exceed its room, so it asks for houses.
		build(decoration);
		for (int i = 0; i < 50 && GameState.getEnvironmentalScore() == 0; i++) play(100);
		assertTrue(GameState.getJobs() > GameState.getRoomForPeople());
		hud(R.id.button_mayor);
		advice = text(R.id.advice);
		boolean houses = false;
		for (String k : GridObject.RESIDENTIAL) houses |= advice.equals(string(R.string.city_advisor_people_needed, ObjectDefinition.getProperty(k, "name")));
		assertTrue(advice, houses);
	}
}
