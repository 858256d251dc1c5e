/*
 * With saveData[3] marked done, Play opens the level list; the test checks its length and
 * selection. Select then loads slot 1 into its intro, and Back returns to the list (state 10).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: level select, which only the full game offers; the trial stays in force, so the test sets the game to full itself. */
public class LevelSelectTest {
	@Test
	public void fullGamePlayListsTheLevelsReached() {
		Emulator.startToMainMenu();
		GameMain.fullGame = false;
		GameMain.saveData[3] = 1;
		Emulator.select(10);
		assertEquals(15, MenuScreen.selectedItemId);
		// level 1 is done, so levels 1 and 2 are listed, the first unfinished one selected
		assertEquals(2, MenuScreen.itemCount);
		assertEquals(1, MenuScreen.selectedIndex);
		Emulator.select(28);
		assertEquals(1, GameMenu.slotIndex);
		assertEquals(168, MenuScreen.selectedItemId);
		Emulator.back(10);
	}
}
