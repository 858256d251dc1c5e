/*
 * Finishes the first level and checks the next slot and the saved fields. It then plays the second
 * level and finishes it, ending on state 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: reaching the exit completes the level; the demo allows two completions a run, then the buy page. */
public class LevelCompleteTest {
	@Test
	public void theLevelIsMarkedDoneAndSavedThenTheNextOneBegins() throws Exception {
		Emulator.startToMainMenu();
		Emulator.playFirstLevel();
		Emulator.reachTheExit(28);
		assertEquals(1, GameMenu.slotIndex);
		// Fields 3 and 19 both read 1 after the first finish; field 4 follows after the second.
		assertEquals(1, Emulator.savedRecord()[3]);
		assertEquals(1, Emulator.savedRecord()[19]);
		// Back is off on the screen shown after a finish; only FIRE moves on.
		assertFalse(MenuScreen.canGoBack);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("play", 3000, Emulator.menuState(30));
		Emulator.reachTheExit(7);
		assertEquals(1, Emulator.savedRecord()[4]);
	}
}
