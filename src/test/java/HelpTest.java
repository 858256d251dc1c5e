/*
 * Marks a level finished and opens help, checking the pages listed. It then opens page 38, forces
 * a scroll range, holds Down and checks the offset, then goes back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 12: help pages, with story pages unlocked by finished levels. */
public class HelpTest {
	@Test
	public void listsUnlockedPagesAndAPageScrolls() {
		Emulator.startToMainMenu();
		// Set directly, without playing, so help lists the extra story page.
		GameMain.saveData[5] = 1;
		Emulator.choose(18);
		Emulator.select(16);
		assertArrayEquals(new int[] { 37, 38, 39, 44 }, Arrays.copyOf(MenuScreen.items, MenuScreen.itemCount));
		Emulator.choose(38);
		Emulator.select(18);
		assertEquals(38, MenuScreen.selectedItemId);
		// a page taller than the view scrolls while Down is held
		MenuScreen.scrollMax = 40;
		Emulator.display().keyPressed(Emulator.DOWN);
		Emulator.sleep(300);
		Emulator.display().keyReleased(Emulator.DOWN);
		assertTrue(MenuScreen.scrollOffset > 0);
		Emulator.back(16);
		// The cursor stays on the page just left, index 1 of the list.
		assertEquals(1, MenuScreen.selectedIndex);
	}
}
