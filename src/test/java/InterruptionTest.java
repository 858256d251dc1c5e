/*
 * Replaces the canvas with a Form, as an incoming call would, and waits for pauseMode 1. It then
 * shows the canvas again and checks that the suspended screen stays and is drawn, and that a key
 * resumes to the main menu.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 8: hiding the canvas suspends the game until a key is pressed. */
public class InterruptionTest {
	@Test
	public void hiddenCanvasShowsGameSuspendedUntilAKey() {
		Emulator.startToMainMenu();
		Emulator.display().setCurrent(new Form("Incoming call"));
		Emulator.waitUntil("the suspension", 3000, new Emulator.Condition() { public boolean holds() { return GameMain.pauseMode == 1; } });
		Emulator.display().setCurrent(GameCanvas.instance);
		// The pause must survive the canvas coming back; only a key ends it.
		Emulator.sleep(300);
		assertEquals(1, GameMain.pauseMode);
		// text 12 ("Game Suspended ...") on black
		BufferedImage frame = Emulator.frame();
		// The corner is black while rows 60 to 100, where the text lies, hold a lit pixel.
		assertEquals(0, frame.getRGB(2, 2) & 0xffffff);
		assertTrue(Emulator.hasLitPixel(frame, 60, 100));
		Emulator.press(Emulator.DOWN);
		// After DOWN, pauseMode is back to 0 and the menu is still the main menu, state 2.
		assertEquals(0, GameMain.pauseMode);
		assertEquals(2, MenuScreen.menuState);
	}
}
