/*
 * Enters the first level and checks the player's type and that one type-3 entity is active. It
 * checks that UP and '6' each move the player along one axis, with the camera following UP. It
 * also checks that LEFT reaches hug state 2 and RIGHT leaves it, and that the frame shows several
 * colours.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 6: a level loads into play; the keys move the player and the camera follows. */
public class PlayLevelTest {
	@Test
	public void theLevelLoadsAndThePlayerMoves() {
		Emulator.startToMainMenu();
		Emulator.playFirstLevel();
		assertEquals(0, GameMenu.slotIndex);
		// The asserts read field 0 as the type, 2 as the state, 3 as the next active index, and 4
		// and 5 as x and y. The array is held live, so later reads see the game's updates.
		int[] player = EntityWorld.entities[EntityWorld.playerIndex];
		assertEquals(1, player[0]);
		int guards = 0;
		// Follows the active list from activeHead until -1, counting entries of type 3.
		for (int i = EntityWorld.activeHead; i != -1; i = EntityWorld.entities[i][3])
			if (EntityWorld.entities[i][0] == 3) guards++;
		assertEquals(1, guards);
		assertTrue(GameMain.paused);

		// Lets the level settle before the starting position and camera are sampled.
		Emulator.sleep(500);
		int x = player[4], y = player[5], cameraY = EntityWorld.cameraY;
		Emulator.hold(Emulator.UP, 600);
		assertTrue("moves up", player[5] < y);
		assertEquals(x, player[4]);
		assertTrue("the camera follows", EntityWorld.cameraY < cameraY);
		y = player[5];
		Emulator.hold('6', 400);
		assertTrue("6 moves right", player[4] > x);
		assertEquals(y, player[5]);
		// pushed against a wall the player hugs it; the opposite direction lets go
		final int[] walker = player;
		Emulator.display().keyPressed(Emulator.LEFT);
		Emulator.waitUntil("the wall hug", 5000, new Emulator.Condition() { public boolean holds() { return walker[2] == 2; } });
		Emulator.display().keyReleased(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, player[2]);
		// the world (floor, walls, player) and the HUD's bar are drawn
		BufferedImage frame = Emulator.frame();
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < 240 * 320; i++) colours.add(frame.getRGB(i % 240, i / 240));
		// Visits all 240x320 pixels, with x = i % 240 and y = i / 240, and needs at least four
		// distinct colours.
		assertTrue(colours.size() >= 4);
	}
}
