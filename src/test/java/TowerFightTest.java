/*
 * Builds towers of types 3, 2 and 0 on stage 1 with ample coins and points, starts the wave by
 * forcing timer 2, and for six spawns polls for 1.5 s each that every tower's target is on the
 * layer its type serves, while noting any enemy slowed at 60 percent. At the end coins and points
 * must have risen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 8: towers take targets in range, walking or flying by type, shoot, damage and slow them,
 * and a kill pays coins and points.
 */
public class TowerFightTest {
	@Test
	public void towersShootTheirKindOfEnemyInRangeSlowAndPay() {
		Phone.toMenu(false);
		Phone.set("unlockedStages", Integer.valueOf(2));
		Phone.set("tutorialFlag", Byte.valueOf((byte) 1));
		Phone.toStage(1);
		// The first FIRE shows the flying warning, the second dismisses it to state 1.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		// 200 points and 500 coins cover unlocking and building all three types.
		Phone.set("points", Integer.valueOf(200));
		Phone.set("coins", Integer.valueOf(500));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT, 2);
		Phone.build(3);
		Phone.press(Phone.RIGHT, 2);
		Phone.build(2);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.LEFT, 2);
		Phone.build(0);
		Vector towers = (Vector) Phone.get("towers");
		// Each build must have added one tower.
		assertEquals(3, towers.size());

		((int[]) Phone.get("timers"))[2] = 1000;
		Phone.waitFor("inState", 2, 1000);
		int coins = Phone.num("coins"), points = Phone.num("points");
		Object[] enemies = (Object[]) Phone.get("enemies");
		int[] queue = (int[]) Phone.get("queueOrder");
		boolean slowed = false;
		for (int i = 0; i < 6; i++) {
			Phone.nextSpawn();
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				for (int t = 0; t < towers.size(); t++) {
					Object tower = towers.elementAt(t);
					// targetIndex is a position in queueOrder, not in enemies, so the enemy is
					// found through the queue; a negative value means no target.
					int slot = Phone.num(tower, "targetIndex");
					if (slot >= 0) {
						Object enemy = enemies[queue[slot]];
						// Type 3 towers must target layer 1, all other types layer 0.
						assertEquals(Phone.num(tower, "type") == 3 ? 1 : 0, Phone.num(enemy, "layer"));
					}
				}
				for (int e = 0; e < enemies.length; e++) {
					// Any enemy seen slowed at 60 percent during the polls sets slowed for good.
					slowed |= Phone.num(enemies[e], "slowTime") > 0 && Phone.num(enemies[e], "slowPercent") == 60;
				}
				Phone.sleep(10);
			}
		}
		assertTrue(slowed);
		assertTrue(Phone.num("coins") > coins);
		assertTrue(Phone.num("points") > points);
	}
}
