import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 13: when the phone hides the game it pauses; the right soft key resumes, and a confirm
 * dialog answered no after that returns to the screen that opened it.
 */
public class InterruptTest {
	@Test
	public void hiddenGamePausesAndResumesOnTheRightSoftKey() {
		Phone.toMenu(false);
		Phone.play();
		// Showing any other screen hides the canvas, which pauses the game (state 8).
		Phone.display().setCurrent(new Form("来电"));
		Phone.waitFor("gameState", 8, 1000);
		int[] timers = (int[]) Phone.get("timers");
		int clock = timers[2];
		Phone.display().setCurrent(Phone.canvas);
		Phone.sleep(300);
		// The wave clock must not move while paused, even after the canvas is shown again.
		assertEquals(clock, timers[2]);
		// The left soft key does not resume; only the right one does.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, Phone.num("gameState"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("gameState", 4, 1000);
		assertEquals(1, Phone.num("inState"));

		PauseTest.pauseAndRun(1, 4);
		Phone.display().setCurrent(new Form("来电"));
		Phone.waitFor("gameState", 8, 1000);
		Phone.display().setCurrent(Phone.canvas);
		// When a dialog was open at the interruption, resuming returns to it (state 6); answering
		// no goes back to the pause menu, in-state 11.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("gameState", 6, 1000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("gameState", 4, 1000);
		assertEquals(11, Phone.num("inState"));
	}
}
