/*
 * Walks the main menu ring with DOWN and UP, then opens the rows at index 3 and index 4 and checks
 * how their page cursor moves with LEFT and RIGHT.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the menu ring, the help pages and the settings pages. */
public class MenuTest {
	@Test
	public void ringTurnsAndHelpAndSettingsOpenTheirPages() {
		Phone.toMenu(false);
		// From index 0, DOWN visits 4, 3, 5 and then 0 again; UP goes the other way.
		int[] ring = {4, 3, 5, 0};
		for (int i = 0; i < ring.length; i++) {
			Phone.press(Phone.DOWN);
			Phone.waitFor("menuIndex", ring[i], 1000);
		}
		Phone.press(Phone.UP);
		Phone.waitFor("menuIndex", 5, 1000);
		Phone.press(Phone.UP);
		Phone.waitFor("menuIndex", 3, 1000);

		Phone.press(Phone.FIRE);
		Phone.waitFor("menuState", 2, 2000);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("menuCursor"));
		Phone.press(Phone.LEFT, 2);
		// LEFT twice from cursor 1 gives 0 and then 2, so the cursor wraps below 0 to 2.
		assertEquals(2, Phone.num("menuCursor"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("menuState", 0, 2000);
		// The right soft key leaves the page, and the menu comes back at index 0.
		assertEquals(0, Phone.num("menuIndex"));

		Phone.press(Phone.DOWN);
		Phone.waitFor("menuIndex", 4, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("menuState", 2, 2000);
		Phone.press(Phone.UP);
		Phone.waitFor("musicSel", 0, 1000);
		Phone.press(Phone.DOWN);
		Phone.waitFor("musicSel", 1, 1000);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("menuCursor"));
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.num("menuCursor"));
		Phone.press(Phone.RIGHT);
		// RIGHT presses go 1, 2, then 0: the cursor wraps after 2.
		assertEquals(0, Phone.num("menuCursor"));
	}
}
