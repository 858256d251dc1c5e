import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: reaching the exit completes the level; the demo allows two completions a run, then the buy page. */
public class LevelCompleteTest {
	static void reachTheExit(int nextMenuState) {
		// 9 walks the player down-right, along the wall into the exit region
		Emulator.display().keyPressed('9');
		Emulator.waitUntil("the level's end", 10000, Emulator.menuState(nextMenuState));
		Emulator.display().keyReleased('9');
	}

	@Test
	public void theLevelIsMarkedDoneAndSavedThenTheNextOneBegins() throws Exception {
		Emulator.startToMainMenu();
		Emulator.playFirstLevel();
		reachTheExit(28);
		assertEquals(1, GameMenu.slotIndex);
		assertEquals(1, Emulator.savedRecord()[3]);
		assertEquals(1, Emulator.savedRecord()[19]);
		assertFalse(MenuScreen.isVisible);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("play", 3000, Emulator.menuState(30));
		reachTheExit(7);
		assertEquals(1, Emulator.savedRecord()[4]);
	}
}
