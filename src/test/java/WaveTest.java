/*
 * Plays stage 0 without the tutorial and checks the wave banner, the countdown and fifteen spawned
 * enemies. It also checks that losing the last life makes the stage lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the wave banner, the countdown, fifteen enemies on the path, lives, and the lost panel. */
public class WaveTest {
	@Test
	public void fifteenEnemiesWalkThePathAndTheLastLifeLosesTheStage() {
		Phone.toMenu(false);
		// Setting the flag before entering the stage leaves the stage at inState 0 with no
		// tutorial pages.
		Phone.set("tutorialFlag", Byte.valueOf((byte) 1));
		Phone.toStage(0);
		assertEquals(0, Phone.num("inState"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		Phone.waitFor("buildElapsed", 1, 3000);

		((int[]) Phone.get("timers"))[2] = 1000;
		Phone.waitFor("inState", 2, 1000);
		for (int i = 0; i < 15; i++) {
			Phone.nextSpawn();
		}
		// Fifteen spawns must leave the spawn counter at exactly 1515.
		assertEquals(1515, Phone.num("spawnCounter"));
		Object[] enemies = (Object[]) Phone.get("enemies");
		int[][] map = ((int[][][]) Phone.get(Phone.type("GameConfig"), "wallMap"))[0];
		for (int i = 0; i < enemies.length; i++) {
			int x = Phone.num(enemies[i], "x"), y = Phone.num(enemies[i], "y");
			// Pixel positions map to 64-pixel cells, so x 130 and y 70 give column 2 and row 1.
			// That cell of the first stage's wall map must be 0.
			assertTrue(map[y / 64][x / 64] == 0);
		}

		// Cutting lives to 2 means the next enemy to get through leaves 1. The screen must then
		// flash, go to inState 10, and reach gameState 3.
		Phone.set("lives", Integer.valueOf(2));
		Phone.waitFor("lives", 1, 40000);
		assertTrue(((Boolean) Phone.get("flashing")).booleanValue());
		Phone.waitFor("inState", 10, 5000);
		Phone.pressUntil(Phone.FIRE, "gameState", 20, 3000);
		Phone.waitFor("gameState", 3, 5000);
	}
}
