/*
 * Starts on a 320x240 canvas and checks the reorient flag and that the warning is drawn, with a
 * black right edge. It then resizes the device display to 240x320, tells the canvas, and waits for
 * the flag to clear and the clip width to become 240.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Job 19: a canvas wider than tall asks for the handset to be turned upright. */
public class LandscapeTest {
	@Test
	public void landscapeShowsTheWarningUntilUpright() {
		Emulator.start(Emulator.JAD, 320, 240);
		// Waits only for the game to leave state 0, not for the menus.
		Emulator.waitUntil("the game", 5000, new Emulator.Condition() { public boolean holds() { return GameMain.state >= 1; } });
		Emulator.sleep(300);
		assertTrue(GameCanvas.needsReorient);
		assertEquals(0, Emulator.frame().getRGB(300, 10) & 0xffffff);
		assertTrue(Emulator.hasLitPixel(Emulator.frame(), 60, 100));

		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		Emulator.display().sizeChanged();
		Emulator.waitUntil("the upright screen", 3000, new Emulator.Condition() { public boolean holds() { return !GameCanvas.needsReorient; } });
		assertEquals(240, GameScreen2.clipWidth);
	}
}
