/*
 * Starts with sound off, then on the menu row at index 4 uses UP to choose sound on and DOWN to
 * choose off, checking that a player starts on track 0 and that it is then closed and the field
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: with sound on the menu track plays, with sound off none. */
public class MusicTest {
	@Test
	public void theMenuTrackPlaysOnlyWithSoundOn() {
		Phone.toMenu(false);
		assertNull(Phone.get("musicPlayer"));
		Phone.press(Phone.DOWN);
		Phone.waitFor("menuIndex", 4, 1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("menuState", 2, 2000);
		Phone.press(Phone.UP);
		Phone.waitUntil(() -> Phone.get("musicPlayer") != null, 3000);
		Player player = (Player) Phone.get("musicPlayer");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(0, Phone.num("currentMusic"));
		Phone.press(Phone.DOWN);
		Phone.waitFor("musicSel", 1, 1000);
		assertNull(Phone.get("musicPlayer"));
		assertEquals(Player.CLOSED, player.getState());
	}
}
