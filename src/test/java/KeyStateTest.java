/*
 * Tests GameScreen's key sampling directly, with no MIDlet running. Key events mark keys, and each
 * updateKeyState publishes them into GameMain.stage (held), phase (new since the last update),
 * pressedKey (the digit) and releasedKey (the digit's direction, -1 for none). The asserts fix
 * some masks: RIGHT gives 2, the soft keys 512 and 1024, and bit 24 marks a double tap.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key masks: held keys (stage), newly pressed keys (phase), the digit direction and the double tap. */
public class KeyStateTest {
	static GameScreen screen;

	@BeforeClass
	public static void screen() {
		// The device is set up first, then the canvas, then the screen; with no MIDlet, only
		// direct calls drive the screen.
		Emulator.deviceOnly();
		new GameCanvas();
		screen = new GameScreen();
	}

	@Before
	public void noKeys() {
		// Clearing and sampling once zeros stage and phase. The 450 ms sleep outlasts the 400 ms
		// double-tap window, so no test inherits a tap.
		screen.clearKeys();
		screen.updateKeyState();
		Emulator.sleep(450);
	}

	@Test
	public void pressedKeysAreNewOnlyOnce() {
		screen.onKeyPressed(Emulator.FIRE);
		screen.onKeyPressed('5');
		screen.updateKeyState();
		assertEquals(2048 | 131072, GameMain.phase);
		assertEquals(2048 | 131072, GameMain.stage);
		assertEquals(5, GameMain.pressedKey);
		// '5' gives no direction
		assertEquals(-1, GameMain.releasedKey);
		// Sampled again with the same keys held, phase drops to 0 while stage keeps both bits: a
		// key counts as new only in the first update after its press.
		screen.updateKeyState();
		assertEquals(0, GameMain.phase);
		assertEquals(2048 | 131072, GameMain.stage);
		screen.onKeyReleased(Emulator.FIRE);
		screen.onKeyReleased('5');
		screen.updateKeyState();
		assertEquals(0, GameMain.stage);
	}

	@Test
	public void oppositeDirectionsClearEachOtherAndDigitsGiveEightDirections() {
		screen.onKeyPressed(Emulator.UP);
		screen.onKeyPressed(Emulator.DOWN);
		screen.updateKeyState();
		// With UP and DOWN both held, stage holds 8 alone rather than both bits.
		assertEquals(8, GameMain.stage);
		screen.onKeyReleased(Emulator.DOWN);
		screen.onKeyPressed('9');
		screen.updateKeyState();
		// '9' gives direction 3 and digit 9.
		assertEquals(3, GameMain.releasedKey);
		assertEquals(9, GameMain.pressedKey);
		// the soft keys: left is select (512), right is back (1024)
		screen.onSoftKeyPressed(false);
		screen.onSoftKeyPressed(true);
		screen.updateKeyState();
		assertEquals(512 | 1024, GameMain.phase & (512 | 1024));
		screen.onSoftKeyReleased(true);
		screen.onKeyReleased('9');
		screen.updateKeyState();
		// After releasing the right soft key and '9', only the left soft key's 512 remains held
		// and the direction returns to -1.
		assertEquals(512, GameMain.stage);
		assertEquals(-1, GameMain.releasedKey);
	}

	@Test
	public void theSameKeysAgainWithin400msAreADoubleTap() {
		screen.onKeyPressed(Emulator.RIGHT);
		screen.updateKeyState();
		screen.onKeyReleased(Emulator.RIGHT);
		screen.updateKeyState();
		screen.onKeyPressed(Emulator.RIGHT);
		screen.updateKeyState();
		// Press, release and press again within the window: the new press carries bit 24 along
		// with RIGHT's 2.
		assertEquals(2 | 1 << 24, GameMain.phase);
		// it stays on the held keys while they stay down
		screen.updateKeyState();
		assertEquals(2 | 1 << 24, GameMain.stage);
		screen.onKeyReleased(Emulator.RIGHT);
		screen.updateKeyState();
		// Waiting 450 ms, past the window, makes the next press a plain one with phase 2.
		Emulator.sleep(450);
		screen.onKeyPressed(Emulator.RIGHT);
		screen.updateKeyState();
		assertEquals(2, GameMain.phase);
	}

}
