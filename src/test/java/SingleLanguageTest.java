/*
 * Starts the game with a descriptor that lists only fr-FR and waits up to 20 s for the sound
 * prompt (menu state 1). It then checks that locale 1 is loaded and saved in record byte 1, and
 * that the right soft key leaves the prompt as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** HO-LangList naming one language: the language menu is skipped and that language is loaded. */
public class SingleLanguageTest {
	@Test
	public void oneListedLanguageSkipsTheMenu() throws Exception {
		Emulator.start(Emulator.descriptorWith("HO-LangList: fr-FR"));
		Emulator.waitUntil("the sound prompt", 20000, Emulator.menuState(1));
		assertEquals(1, GameMain.enabledCount);
		assertEquals(1, GameScreen2.localeIndex);
		assertEquals(1, Emulator.savedRecord()[1]);
		// no language to go back to
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(1, MenuScreen.menuState);
	}
}
