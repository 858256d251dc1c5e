/*
 * Opens options from the main menu and walks three sub-screens, reading the store after each.
 * Sound off lands in field 0; vibration in field 2, along with a 300 ms vibration; and the
 * progress reset returns field 3 to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the options, each choice saved. */
public class OptionsTest {
	@Test
	public void soundVibrationAndResetAreSaved() throws Exception {
		Emulator.startToMainMenu();
		Emulator.choose(17);
		Emulator.select(11);

		Emulator.choose(21);
		Emulator.select(12);
		// UP moves off the default before select, turning sound off.
		Emulator.press(Emulator.UP);
		Emulator.select(11);
		assertEquals(0, Emulator.savedRecord()[0]);
		assertFalse(GameScreen2.soundOn);

		Emulator.choose(33);
		Emulator.select(13);
		// The vibration screen opens with the cursor on index 1.
		assertEquals(1, MenuScreen.selectedIndex);
		Emulator.select(11);
		assertEquals(1, Emulator.savedRecord()[2]);
		assertTrue(Emulator.Device.vibrations.contains(300));

		// Set directly so the reset has a done level to clear.
		GameMain.saveData[3] = 1;
		Emulator.choose(35);
		Emulator.select(14);
		Emulator.press(Emulator.DOWN);
		Emulator.select(15);
		assertEquals(-1, Emulator.savedRecord()[3]);
		Emulator.select(11);
		Emulator.back(2);
	}
}
