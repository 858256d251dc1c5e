import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void introSplashesAndLoadingLeadToTheLanguageMenu() {
		Emulator.start(Emulator.JAD);
		Emulator.waitUntil("the intro", 5000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 1; } });
		Emulator.waitUntil("the splashes", 5000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 2; } });
		Emulator.waitUntil("the loading bar", 8000, new Emulator.Condition() { public boolean holds() { return GameMain.state == 3; } });
		Emulator.waitUntil("the menus", 8000, Emulator.menuState(0));
		assertEquals(5, MenuScreen.itemCount);
	}
}
