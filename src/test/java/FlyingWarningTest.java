/*
 * Opens stage 1 with the tutorial marked done, checks that the flying warning waits for FIRE,
 * forces the wave clock to start the wave, and checks the enemy in slot 1 is on layer 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: stage 1 warns of flying enemies before its first wave, and they come. */
public class FlyingWarningTest {
	@Test
	public void stage1WarnsThenItsFirstWaveBringsFlyingEnemies() {
		Phone.toMenu(false);
		Phone.set("unlockedStages", Integer.valueOf(2));
		Phone.set("tutorialFlag", Byte.valueOf((byte) 1));
		Phone.toStage(1);
		Phone.sleep(1000);
		// Before any key, no warning has been shown and the stage waits in state 0.
		assertEquals(0, Phone.num("tutorialWarned"));
		assertEquals(0, Phone.num("inState"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("tutorialWarned", 1, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("inState", 1, 1000);
		((int[]) Phone.get("timers"))[2] = 1000;
		Phone.waitFor("inState", 2, 1000);
		Phone.nextSpawn();
		Phone.nextSpawn();
		Object[] enemies = (Object[]) Phone.get("enemies");
		assertEquals(1, Phone.num(enemies[1], "layer"));
	}
}
