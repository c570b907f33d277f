/*
 * Launches a fresh game, follows the first two tutorial steps and then quits the tutorial,
 * checking that it is stored as finished.
 */
package gui;

import static org.junit.Assert.*;

import com.sparklingsociety.cigbasis.R;
import engine.GameActivity;
import managers.ObjectManager;
import managers.WindowManager;
import objects.GridObject;
import org.junit.Test;

/** The tutorial, played from game.Game. */
public class TutorialTest extends ProgressionPlayer {

	@Test
	public void tutorial() {
		launch();
		waitFor(Tutorial.class);
		assertEquals(string(R.string.tutorial_welcome), text(R.id.tutorial_message));
		tap(R.id.tutorial_button);
		play(400);
		tap(R.id.button_build);
		waitFor(Tutorial.class);
		// The step text names the first residential object.
		assertEquals(string(R.string.tutorial_residential_tab, ObjectManager.getName(GridObject.RESIDENTIAL[0])), text(R.id.tutorial_message));
		WindowManager.closeAll();

		// Quitting needs the dialog's OK, after which the game state records tutorialReady as "1".
		tap(R.id.button_quit_tutorial);
		tap(R.id.dialog_ok);
		assertTrue(Tutorial.isFinished());
		assertEquals("1", GameActivity.dcm.getGameStateProperty("tutorialReady"));
	}
}
