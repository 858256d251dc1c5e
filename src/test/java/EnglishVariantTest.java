/*
 * Starts with a language list of en-US and de-DE and checks the language menu's two items, their
 * slots 0 and 2, and the swap flag. It then selects English and checks slot 0 and that its text
 * data loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** HO-LangList with en-US: the English slot opens /language.en-US, and falls back to en-GB without it. */
public class EnglishVariantTest {
	@Test
	public void usEnglishTakesTheEnglishSlot() throws Exception {
		Emulator.start(Emulator.descriptorWith("HO-LangList: en-US,de-DE"));
		Emulator.waitUntil("the language menu", 20000, Emulator.menuState(0));
		assertEquals(2, MenuScreen.itemCount);
		assertTrue(GameScreen2.swapEnglishVariant);
		assertArrayEquals(new int[] { 0, 2 }, GameMain.enabledIndices);
		// Cleared first, so the later non-null check proves the select loaded the data afresh.
		GameScreen2.babbleData = null;
		Emulator.select(1);
		assertEquals(0, GameScreen2.localeIndex);
		assertNotNull(GameScreen2.babbleData);
	}
}
