/*
 * Marks twelve levels done, picks the list entry at index 12 and finishes it to reach the story
 * page (item 58). It then plays the last level (slot 13) to game complete and checks the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The first clear of level 12 shows a story page; the last level has no intro and ends in game complete. */
public class LevelEndingsTest {
	@Test
	public void storyPageThenTheLastLevelThenGameComplete() throws Exception {
		Emulator.startToMainMenu();
		// the full game, set by the test's own call, to reach the last levels
		GameMain.fullGame = false;
		// Sets saveData 3 to 14, twelve entries. As LevelSelectTest shows with one entry, the
		// first unfinished level is selected, here index 12.
		for (int i = 3; i < 15; i++) GameMain.saveData[i] = 1;
		Emulator.select(10);
		assertEquals(12, MenuScreen.selectedIndex);
		Emulator.select(28);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("play", 3000, Emulator.menuState(30));
		Emulator.reachTheExit(34);
		assertEquals(58, MenuScreen.selectedItemId);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("the last level", 3000, Emulator.menuState(30));
		assertEquals(13, GameMenu.slotIndex);
		Emulator.reachTheExit(35);
		// Field 16 reads 1 after the last level.
		assertEquals(1, Emulator.savedRecord()[16]);
		// From game complete, select returns to the main menu.
		Emulator.select(2);
	}
}
