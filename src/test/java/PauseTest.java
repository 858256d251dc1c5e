/*
 * In play, Back opens the pause menu (26); the test checks its items and continues. It then
 * reopens the menu, visits the shorter in-level options, and quits through the confirm prompt to
 * the main menu, where paused is false.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: the pause menu in a level. */
public class PauseTest {
	@Test
	public void pauseContinuesOrQuitsToTheMainMenu() {
		Emulator.startToMainMenu();
		Emulator.playFirstLevel();
		Emulator.back(26);
		assertArrayEquals(new int[] { 4, 17, 18, 14 }, Arrays.copyOf(MenuScreen.items, MenuScreen.itemCount));
		Emulator.select(30);
		Emulator.back(26);
		Emulator.choose(17);
		Emulator.select(11);
		// in a level, options offer no progress reset, and Back returns to the pause menu
		assertEquals(2, MenuScreen.itemCount);
		Emulator.back(26);
		Emulator.choose(14);
		Emulator.select(27);
		// DOWN moves off the prompt's default to the answer that leads to the main menu.
		Emulator.press(Emulator.DOWN);
		Emulator.select(2);
		assertFalse(GameMain.paused);
	}
}
