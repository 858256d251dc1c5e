/*
 * Opens the buy page, leaves it, opens it again and confirms it, then waits for the program to end
 * and checks the one URL handed to the platform.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the buy page hands the language's HO-URL to the platform and ends the program. */
public class BuyTest {
	@Test
	public void buyOpensTheUrlAndEnds() {
		Emulator.startToMainMenu();
		Emulator.choose(44);
		Emulator.select(5);
		Emulator.back(2);
		assertEquals(44, MenuScreen.items[MenuScreen.selectedIndex]);
		Emulator.select(5);
		// no release: the program may end before one could be sent
		Emulator.display().keyPressed(Emulator.FIRE);
		Emulator.waitUntil("the program's end", 3000, new Emulator.Condition() { public boolean holds() { return Emulator.ended(); } });
		// platformRequests collects every URL since the JVM started, so a single entry shows the
		// page asked exactly once.
		assertEquals("[http://localhost/buy/en-GB]", Emulator.platformRequests.toString());
	}
}
