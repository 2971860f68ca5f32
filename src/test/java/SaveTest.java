import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: unlocked stages and the tutorial flag are read back at the next start. */
public class SaveTest {
	static void save(String store, int value) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.addRecord(new byte[] {(byte) value}, 0, 1);
		rs.closeRecordStore();
	}

	@Test
	public void savedStagesAndTutorialFlagAreReadAtStart() throws Exception {
		Phone.launch();
		save("TD", 4);
		save("TD1", 1);
		Phone.waitFor("gameState", 1, 5000);
		assertEquals(4, Phone.num("unlockedStages"));
		assertEquals(1, Phone.num("tutorialFlag"));
	}
}
