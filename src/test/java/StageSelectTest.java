/*
 * With one stage unlocked the cursor stays on stage 0 and the right soft key returns to the menu;
 * with three unlocked it stays on cells 0 to 2, and DOWN then FIRE loads stage 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the stage select keeps to the unlocked stages, loads one, or goes back. */
public class StageSelectTest {
	@Test
	public void cursorStaysOnUnlockedStagesAndConfirmLoadsTheStage() {
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		Phone.waitFor("mapCursorSel", 0, 3000);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.num("mapCursorSel"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("gameState", 3, 1000);

		Phone.set("unlockedStages", Integer.valueOf(3));
		Phone.press(Phone.FIRE);
		Phone.waitFor("mapCursorSel", 0, 3000);
		int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.LEFT, Phone.UP};
		// The cell expected after each key: RIGHT from 2 wraps to 0 and LEFT from 0 to 2, while
		// DOWN from 1 stays at 1.
		int[] cells = {1, 1, 0, 2, 0, 2, 0};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals("after key " + i, cells[i], Phone.num("mapCursorSel"));
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 4, 5000);
		assertEquals(2, Phone.num("currentStage"));
	}
}
