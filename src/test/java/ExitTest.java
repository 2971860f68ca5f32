/*
 * Opens the exit row of the main menu, reached by one UP from the first row, answers with DOWN and
 * FIRE to return to the menu, then answers with FIRE to quit.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the exit dialog goes back on no and quits on yes. */
public class ExitTest {
	@Test
	public void exitDialogGoesBackOnNoAndQuitsOnYes() {
		Phone.toMenu(false);
		Phone.press(Phone.UP);
		Phone.waitFor("menuIndex", 5, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("dialogType", 1, 2000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 3, 1000);

		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.FIRE);
		Phone.waitFor("dialogType", 1, 2000);
		Phone.press(Phone.FIRE);
		// Quitting shows as a different current MIDlet.
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
	}
}
