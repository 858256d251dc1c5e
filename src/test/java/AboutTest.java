/*
 * Drives the game from the main menu into the about roll, checks the descriptor properties the
 * game read and that the roll scrolls by itself, then opens the credits and backs out to the main
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the about roll and the credits. */
public class AboutTest {
	@Test
	public void rollsTheMidletsNameVendorAndVersionThenTheCredits() {
		Emulator.startToMainMenu();
		Emulator.choose(19);
		Emulator.select(3);
		assertEquals("Game Vendor", GameMain.vendor);
		assertEquals("Game", GameMain.midletName);
		assertEquals("v1.0.0", GameMain.version);
		assertTrue("the demo's roll", GameMain.fullGame);
		// Sampled before a pause with no key held, so a larger offset afterwards shows the roll
		// moves on its own.
		int offset = MenuScreen.scrollOffset;
		Emulator.sleep(300);
		assertTrue("the roll moves", MenuScreen.scrollOffset > offset);
		Emulator.select(4);
		assertEquals(36, MenuScreen.selectedItemId);
		Emulator.back(2);
		// Back lands on the main menu with the cursor still on the about item (19).
		assertEquals(19, MenuScreen.items[MenuScreen.selectedIndex]);
	}
}
