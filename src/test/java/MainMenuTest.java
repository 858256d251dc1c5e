/*
 * Checks the main menu's items in order and its selected item id. It also checks that DOWN moves
 * the cursor and that Back opens the quit prompt (state 8).
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: the main menu. */
public class MainMenuTest {
	@Test
	public void listsItsItemsAndBackAsksToQuit() {
		Emulator.startToMainMenu();
		// the demo offers Buy (44), as HO-BuySetup has "menu" and HO-URL-en-GB is set
		assertArrayEquals(new int[] { 15, 17, 18, 19, 44, 20 }, Arrays.copyOf(MenuScreen.items, MenuScreen.itemCount));
		assertEquals(14, MenuScreen.selectedItemId);
		Emulator.press(Emulator.DOWN);
		assertEquals(1, MenuScreen.selectedIndex);
		Emulator.back(8);
	}
}
