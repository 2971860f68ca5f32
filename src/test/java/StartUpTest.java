/*
 * Launches the game and follows its start screens by gameState 0, 22, 1, 5, 2, 20 and 3, choosing
 * sound on with the left soft key and pressing FIRE until state 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: logo, loading bar, sound choice, story intro, welcome splash, main menu. */
public class StartUpTest {
	@Test
	public void goesFromTheLogoThroughEveryStartScreenToTheMainMenu() {
		Phone.launch();
		Phone.waitFor("gameState", 0, 2000);
		Phone.waitFor("gameState", 22, 5000);
		Phone.waitFor("gameState", 1, 5000);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("gameState", 5, 2000);
		assertEquals(0, Phone.num("musicSel"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("gameState", 2, 2000);
		Phone.pressUntil(Phone.FIRE, "gameState", 20, 3000);
		Phone.waitFor("gameState", 3, 5000);
		assertEquals(0, Phone.num("menuIndex"));
	}
}
