import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: after the last wave the cleared panel, the next stage unlocked and saved. */
public class StageClearTest {
	@Test
	public void clearingTheLastWaveUnlocksAndSavesTheNextStage() throws Exception {
		Phone.toMenu(false);
		Phone.play();
		Phone.set("waveIndexBase", Integer.valueOf(4));
		((int[]) Phone.get("timers"))[2] = 1000;
		Phone.waitFor("inState", 2, 1000);
		Phone.set("spawnCounter", Integer.valueOf(1500));
		Phone.waitFor("inState", 9, 1000);
		assertEquals(2, Phone.num("unlockedStages"));
		Phone.waitUntil(() -> {
			try {
				return Phone.record("TD")[0] == 2;
			} catch (Exception e) {
				return false; // not written yet
			}
		}, 3000);
		Phone.pressUntil(Phone.FIRE, "gameState", 23, 3000);
		Phone.waitFor("gameState", 7, 3000);
		assertEquals(1, Phone.num("currentStage"));
	}
}
