/*
 * Picks the second language, leaves the sound prompt by the other answer, types a digit sequence,
 * and turns sound and vibration off. It then resets saveData to defaults, reloads from the store
 * as start-up does, and checks each field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: language, sound, vibration and finished levels are saved and loaded as at start-up. */
public class SaveLoadTest {
	@Test
	public void settingsAndFinishedLevelsSurviveARestart() {
		Emulator.startToMenus();
		Emulator.press(Emulator.DOWN);
		Emulator.select(1);
		Emulator.press(Emulator.UP);
		Emulator.select(2);
		// Typed on the main menu; after the reload, saveData[3] and [15] read 1.
		Emulator.type("7031");
		Emulator.choose(17);
		Emulator.select(11);
		Emulator.choose(33);
		Emulator.select(13);
		Emulator.press(Emulator.UP);
		Emulator.select(11);

		// what GameMain.init does at start-up
		GameMain.setDefaultSave();
		// Reset by hand so the later value must come from loadSave, which sets it from field 1.
		GameScreen2.localeIndex = 0;
		// The defaults hold -1 here, so a 1 after the reload can only come from the store.
		assertEquals(-1, GameMain.saveData[3]);
		GameMain.loadSave();
		assertEquals(1, GameMain.saveData[1]);
		assertEquals(1, GameScreen2.localeIndex);
		assertEquals(0, GameMain.saveData[0]);
		assertFalse(GameScreen2.soundOn);
		assertEquals(0, GameMain.saveData[2]);
		assertEquals(1, GameMain.saveData[3]);
		assertEquals(1, GameMain.saveData[15]);
	}
}
