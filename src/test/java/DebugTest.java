/*
 * Checks that three presses of # turn debug on, and that the keys 0, right soft key twice, 0 then
 * raise both coins and points by 1000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: # three times shows the debug state; 0, right soft key twice, 0 adds 1000. */
public class DebugTest {
	@Test
	public void poundThriceThenTheSequenceAddsCoinsAndPoints() {
		Phone.toMenu(false);
		Phone.play();
		Phone.press('#', 3);
		assertTrue(((Boolean) Phone.get("debug")).booleanValue());
		int coins = Phone.num("coins"), points = Phone.num("points");
		Phone.press('0');
		Phone.press(Phone.SOFT_RIGHT, 2);
		Phone.press('0');
		assertEquals(coins + 1000, Phone.num("coins"));
		assertEquals(points + 1000, Phone.num("points"));
	}
}
