/*
 * Builds a tower, upgrades it and sells it from its menu, which opens as inState 6, then builds
 * again on the same cell. Coin totals are checked after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** Job 9: upgrade and sell a tower from its menu, then build again on the sold cell. */
public class UpgradeSellTest {
	@Test
	public void upgradeSellAndBuildAgainOnTheSoldCell() {
		Phone.toMenu(false);
		Phone.play();
		Phone.press(Phone.DOWN);
		// After this build the coins must reach 80 within a second.
		Phone.build(0);
		Object tower = ((Vector) Phone.get("towers")).elementAt(0);
		Phone.waitFor("coins", 80, 1000);

		Phone.sleep(600);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 6, 1000);
		Phone.sleep(400);
		// The upgrade takes the tower to level 1 and the coins from 80 to 50, a cost of 30.
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		assertEquals(1, Phone.num(tower, "level"));
		assertEquals(50, Phone.num("coins"));

		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 6, 1000);
		Phone.sleep(400);
		// DOWN picks the menu's second entry; selling raises the coins from 50 to 65, so 15 back.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		assertEquals(65, Phone.num("coins"));
		Phone.waitFor(tower, "state", 5, 2000);

		// Building on the sold cell costs 20, from 65 to 45. The list still holds one tower, the
		// very same object, reset to level 0.
		Phone.build(0);
		assertEquals(45, Phone.num("coins"));
		Vector towers = (Vector) Phone.get("towers");
		assertEquals(1, towers.size());
		assertSame(tower, towers.elementAt(0));
		assertEquals(0, Phone.num(tower, "level"));
		Phone.waitFor(tower, "state", 2, 2000);
	}
}
