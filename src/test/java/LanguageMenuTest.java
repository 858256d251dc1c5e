/*
 * Moves to the third language and selects it. It checks the locale slot, the language code, saved
 * field 1 and the loaded texts, then backs out to the language menu and on to the exit splash
 * (state 9).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: choosing a language in the first menu. */
public class LanguageMenuTest {
	@Test
	public void selectLoadsAndSavesTheLanguageAndBackGoesToTheExitSplash() throws Exception {
		Emulator.startToMenus();
		// The default descriptor lists five languages.
		assertEquals(5, MenuScreen.itemCount);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.select(1);
		assertEquals(2, GameScreen2.localeIndex);
		assertEquals("de-DE", GameMain.getCurrentLanguage());
		// Reads the store itself, so this proves the choice was written, not only set in memory.
		assertEquals(2, Emulator.savedRecord()[1]);
		// texts from 13 on come from /language.de-DE
		assertTrue(GameScreen2.babbleData.length > 0);
		assertNotNull(GameMain.getText(166));

		Emulator.back(0);
		// Back on the language menu, the cursor stays on the chosen entry, index 2.
		assertEquals(2, MenuScreen.selectedIndex);
		Emulator.back(9);
	}
}
