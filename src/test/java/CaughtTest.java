/*
 * Walks the player into the guard in the first level and checks the capture and the retry prompt.
 * Retry then plays the level again, and after a second capture No ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: caught by the guard, the borders close in; Retry plays the level again, No ends the game. */
public class CaughtTest {
	/**
	 * Holds '1' until capture state 31 appears and releases only then, so the player stops moving.
	 * It leaves the game on the retry prompt (32).
	 */
	static void getCaught() {
		// 1 walks the player up-left, into the guard's sight
		Emulator.display().keyPressed('1');
		Emulator.waitUntil("the capture", 15000, Emulator.menuState(31));
		Emulator.display().keyReleased('1');
		assertEquals(20, EntityWorld.entities[EntityWorld.playerIndex][2]);
		Emulator.waitUntil("the retry prompt", 4000, Emulator.menuState(32));
	}

	@Test
	public void retryYesPlaysAgainAndNoEndsTheGame() {
		Emulator.startToMainMenu();
		Emulator.playFirstLevel();
		getCaught();
		// The prompt opens with the cursor on index 1.
		assertEquals(1, MenuScreen.selectedIndex);
		Emulator.select(29);
		Emulator.waitUntil("play", 3000, Emulator.menuState(30));
		assertEquals(0, EntityWorld.entities[EntityWorld.playerIndex][2]);
		getCaught();
		// UP moves to the other answer, which leads to state 33 instead of replaying.
		Emulator.press(Emulator.UP);
		Emulator.select(33);
		Emulator.select(2);
	}
}
