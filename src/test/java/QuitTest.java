/*
 * Chooses Exit and answers the quit prompt. It then waits through the buy page to the exit splash
 * (state 9) and on to the program's end. It checks that no URL was requested and that the frame
 * loop's thread field is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: Exit asks, the demo shows its buy page, then the exit splash, then the program ends. */
public class QuitTest {
	@Test
	public void exitGoesThroughTheBuyPageAndSplashToTheEnd() {
		Emulator.startToMainMenu();
		Emulator.choose(20);
		Emulator.select(8);
		// DOWN picks the answer that leads on to state 7 rather than the default.
		Emulator.press(Emulator.DOWN);
		Emulator.select(7);
		Emulator.waitUntil("the exit splash", 7000, Emulator.menuState(9));
		// The splash shows while the program still runs.
		assertFalse(Emulator.ended());
		Emulator.waitUntil("the program's end", 7000, new Emulator.Condition() { public boolean holds() { return Emulator.ended(); } });
		// Unlike in BuyTest, the buy page here sends nothing to platformRequest.
		assertTrue(Emulator.platformRequests.isEmpty());
		// the frame loop stops with the program instead of starting itself again
		Emulator.waitUntil("the frame loop's end", 1000, new Emulator.Condition() { public boolean holds() { return GameCanvas.thread == null; } });
	}
}
