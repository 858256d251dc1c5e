/*
 * Launches the game from the plain JAD and follows GameMain.state from 1 to 3, then to menu state
 * 0. Each stage is timed from the moment the intro starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: intro, two splashes, the loading bar, then the language menu. */
public class StartUpTest {
	@Test
	public void introSplashesAndLoadingLeadToTheLanguageMenu() {
		Emulator.start(Emulator.JAD);
		Emulator.waitUntil("the intro", 5000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 1; } });
		long intro = System.currentTimeMillis();
		Emulator.waitUntil("the splashes", 5000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 2; } });
		// The 1900 ms bound leaves 100 ms of slack on the 2 s intro.
		assertTrue("2 s of intro", System.currentTimeMillis() - intro >= 1900);
		Emulator.waitUntil("the loading bar", 8000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 3; } });
		// 5800 is the 2 s intro plus two 2 s splashes, less 200 ms of slack, all measured from the
		// start of the intro.
		assertTrue("2 s for each splash", System.currentTimeMillis() - intro >= 5800);
		Emulator.waitUntil("the menus", 8000, Emulator.menuState(0));
		// Every sprite listed in GameMenu.spriteIds must already be loaded once the menu shows.
		for (int i = 0; i < GameMenu.spriteIds.length; i++) assertNotNull(GameMain.sprites[GameMenu.spriteIds[i]]);
		assertEquals(5, MenuScreen.itemCount);
	}
}
