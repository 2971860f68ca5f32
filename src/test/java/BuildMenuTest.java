/*
 * Drives the build menu: picks tower type 2, fails to unlock it with 20 points, unlocks it with
 * 100, is refused a build with 39 coins, then builds it with 100 coins and checks the tower and
 * the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

/** Job 7: the build menu chooses a type, unlocks it with points, builds with coins. */
public class BuildMenuTest {
	@Test
	public void unlockWithPointsAndBuildWithCoinsButNotWithTooFew() {
		Phone.toMenu(false);
		Phone.play();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 4, 1000);
		Phone.sleep(400);
		// From the first type, two RIGHT presses reach type 2.
		Phone.press(Phone.RIGHT, 2);
		assertEquals(2, Phone.num("selectedTowerType"));
		Phone.set("points", Integer.valueOf(20));
		Phone.press(Phone.FIRE);
		assertEquals(true, ((boolean[]) Phone.get("towerLocked"))[2]);
		Phone.set("points", Integer.valueOf(100));
		Phone.press(Phone.FIRE);
		assertFalse(((boolean[]) Phone.get("towerLocked"))[2]);
		// Unlocking type 2 took 30 points: 100 - 30 = 70.
		assertEquals(70, Phone.num("points"));

		Phone.set("coins", Integer.valueOf(39));
		Phone.press(Phone.FIRE);
		// With too few coins the build is refused: state 7 shows, no tower is added and the coins
		// stay at 39; FIRE then returns to state 1.
		Phone.waitFor("inState", 7, 1000);
		Vector towers = (Vector) Phone.get("towers");
		assertEquals(0, towers.size());
		assertEquals(39, Phone.num("coins"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);

		Phone.set("coins", Integer.valueOf(100));
		Phone.build(2);
		assertEquals(1, towers.size());
		assertEquals(2, Phone.num(towers.elementAt(0), "type"));
		// Building type 2 cost 40 coins: 100 - 40 = 60.
		assertEquals(60, Phone.num("coins"));
	}
}
