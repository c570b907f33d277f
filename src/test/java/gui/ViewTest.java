/*
 * Checks the HUD's view controls. It covers the zoom cycle and the eye button, which hides
 * buildings and shows them again, and the upgrade view's level icon. It also covers the sound
 * setting kept across closing the settings, and the road help that shows only on first use.
 */
package gui;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import com.sparklingsociety.cigbasis.R;
import engine.Engine;
import engine.SSActivity;
import game.GameState;
import interfaces.Buildable;
import objects.StaticUnit;
import java.util.HashSet;
import org.junit.Test;

/** The view: zoom, hidden buildings, upgrade labels, settings; played from game.Game. */
public class ViewTest extends ProgressionPlayer {

	@Test
	public void view() {
		start();
		HashSet<Float> zooms = new HashSet<Float>();
		// Four taps must give four different zoom levels.
		for (int i = 0; i < 4; i++) {
			tap(R.id.button_zoom);
			zooms.add(Engine.viewport.getZoom());
		}
		float first = Engine.viewport.getZoom();
		assertEquals(4, zooms.size());
		// Four more taps must bring back the zoom after the first four, so the zoom repeats every
		// four taps.
		for (int i = 0; i < 4; i++) tap(R.id.button_zoom);
		assertEquals(first, Engine.viewport.getZoom(), 0.0001);

		// The first unit of the game state is used as the port.
		Buildable port = GameState.getUnits().get(0);
		tap(R.id.button_eye);
		assertEquals(SSActivity.ViewType.SURFACES, SSActivity.instance.getViewType());
		assertFalse(((StaticUnit) port).isVisible());
		tap(R.id.button_eye);
		assertTrue(((StaticUnit) port).isVisible());

		tap(R.id.button_upgrades);
		assertEquals(SSActivity.ViewType.UPGRADES, SSActivity.instance.getViewType());
		StaticUnit unit = (StaticUnit) port;
		// The level icon is checked only for a finished unit that may still upgrade.
		if (unit.getState() == 3 && unit.mayUpgrade()) assertEquals("images/icon_level0.png", unit.getIcon().getImagePath());

		tap(R.id.button_settings);
		CheckBox sound = (CheckBox) find(R.id.settings_sound);
		assertTrue(sound.isChecked());
		// The click toggles the box; closing the window applies it, and the box stays unchecked
		// when reopened.
		sound.performClick();
		tap(R.id.settings_close);
		assertFalse(Settings.isSoundEnabled());
		play(400);
		tap(R.id.button_settings);
		assertFalse(((CheckBox) find(R.id.settings_sound)).isChecked());
		tap(R.id.settings_close);

		// The road help line guides the first time only.
		play(400);
		tap(R.id.button_road);
		assertEquals(string(R.string.help_build_roads), text(R.id.help_description));
		// Cancel ends road mode, so the next tap starts it again without the help.
		tap(R.id.button_cancel);
		tap(R.id.button_road);
		assertNull(find(R.id.help_description));
	}
}
