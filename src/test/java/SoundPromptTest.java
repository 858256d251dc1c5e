/*
 * Drives the menus to the sound prompt and answers no. It then checks that sound is off and that
 * byte 0 is 0, both in saveData and in the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the sound prompt at start. */
public class SoundPromptTest {
	@Test
	public void noTurnsSoundOffAndSavesIt() throws Exception {
		Emulator.startToMenus();
		Emulator.select(1);
		assertEquals(1, MenuScreen.selectedIndex);
		Emulator.press(Emulator.UP);
		Emulator.select(2);
		assertFalse(GameScreen2.soundOn);
		assertEquals(0, GameMain.saveData[0]);
		assertEquals(0, Emulator.savedRecord()[0]);
	}
}
