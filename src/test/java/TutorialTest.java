/*
 * Walks the first-play tutorial by key presses and checks that the tutorial step counter reaches
 * each expected value within a second of the press. It checks that the tutorial has built exactly
 * one tower at column 3, row 1, and that finishing stores 1 in the first byte of record TD1.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 5: the tutorial on the first play, saved as done. */
public class TutorialTest {
	@Test
	public void tutorialWalksItsTenPagesBuildsAtColumn3Row1AndIsSaved() throws Exception {
		Phone.toMenu(false);
		Phone.toStage(0);
		// Each FIRE moves the tutorial one page, so five presses take the step from 0 to 5.
		for (int page = 1; page <= 5; page++) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("tutorialStep", page, 1000);
		}
		Phone.press(Phone.DOWN);
		Phone.waitFor("tutorialStep", 6, 1000);
		// Three RIGHT presses together must bring the step to 7.
		Phone.press(Phone.RIGHT, 3);
		Phone.waitFor("tutorialStep", 7, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("tutorialStep", 8, 1000);
		Phone.sleep(500);
		Phone.press(Phone.FIRE);
		Phone.waitFor("tutorialStep", 9, 1000);
		// By step 9 the tutorial has built exactly one tower, at grid column 3 and row 1.
		Vector towers = (Vector) Phone.get("towers");
		assertEquals(1, towers.size());
		assertEquals(3, Phone.num(towers.elementAt(0), "gridX"));
		assertEquals(1, Phone.num(towers.elementAt(0), "gridY"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("tutorialFlag", 1, 1000);
		assertEquals(1, Phone.record("TD1")[0]);

		// After the flag is saved, one more FIRE leaves the tutorial at step 10 with inState back
		// to 1.
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		assertEquals(10, Phone.num("tutorialStep"));
	}
}
