/*
 * Runs each row of the pause menu in stage 0: resume, the sound toggle, the dialog of row 1
 * answered no and then yes, the dialog of row 3 that leads back to the main menu, and the dialog
 * of row 4 that quits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the pause menu in play and its confirm dialogs. */
public class PauseTest {
	/** Opens the pause menu and runs its row; a dialog row waits for the dialog's question. */
	static void pauseAndRun(int row, int dialog) {
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("inState", 11, 1000);
		// DOWN moves the highlight one row at a time from wherever it stands.
		while (Phone.num("subIndex") != row) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Rows without a dialog pass 0 and skip the wait.
		if (dialog > 0) {
			Phone.waitFor("dialogType", dialog, 2000);
		}
	}

	@Test
	public void pauseMenuResumesTogglesSoundAndRunsEachDialog() {
		Phone.toMenu(false);
		Phone.play();
		pauseAndRun(0, 0);
		Phone.waitFor("inState", 1, 1000);

		pauseAndRun(2, 0);
		// Each FIRE on row 2 flips the sound setting, 0 to 1; two UP presses then reach row 0 to
		// resume.
		Phone.waitFor("musicSel", 0, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("musicSel", 1, 1000);
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);

		Phone.set("coins", Integer.valueOf(7));
		pauseAndRun(1, 4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 4, 1000);
		assertEquals(11, Phone.num("inState"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("dialogType", 4, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 24, 1000);
		Phone.waitFor("gameState", 4, 3000);
		// Answering yes passes through state 24 and sets coins from the 7 set above to 100.
		assertEquals(100, Phone.num("coins"));

		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		pauseAndRun(3, 2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 3, 5000);

		Phone.toStage(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		pauseAndRun(4, 3);
		Phone.press(Phone.FIRE);
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
	}
}
