/*
 * Types unlock codes first in the language menu and then in the later menus, checking
 * GameMain.unlockedMask and the level bytes of saveData. It then plays the first level to show
 * that a guard's strike leaves the player's health unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: codes typed in the menus unlock all levels (bit 0) and a player who takes no damage (bit 1). */
public class UnlockCodeTest {
	@Test
	public void codesSetTheirBitsAndTheSecondKeepsThePlayerAlive() {
		Emulator.startToMenus();
		// not in the language menu
		Emulator.type("7031");
		// In the language menu the code sets no bit.
		assertEquals(0, GameMain.unlockedMask);
		assertEquals("released digits are no longer held", 0, GameCanvas.digitKeys);
		Emulator.select(1);
		Emulator.select(2);
		Emulator.type("7031");
		assertEquals(1, GameMain.unlockedMask);
		// Bit 0 writes 1 into saveData bytes 3 through 15.
		for (int i = 3; i <= 15; i++) assertEquals(1, GameMain.saveData[i]);
		// the code is the last digits typed
		Emulator.type("90001307");
		assertEquals(3, GameMain.unlockedMask);

		Emulator.playFirstLevel();
		int health = EntityWorld.entities[EntityWorld.playerIndex][11];
		int guard = EntityWorld.activeHead;
		while (EntityWorld.entities[guard][0] != 3) guard = EntityWorld.entities[guard][3];
		final int[] guardEntity = EntityWorld.entities[guard];
		Emulator.display().keyPressed('1');
		// the guard sees the player, chases and strikes (states 16 and 17)
		Emulator.waitUntil("the guard's strike", 15000, new Emulator.Condition() { public boolean holds() { return guardEntity[2] == 17; } });
		// Keeps '1' held for 3 s after the strike has begun, so any damage would have landed.
		Emulator.sleep(3000);
		Emulator.display().keyReleased('1');
		assertEquals(30, MenuScreen.menuState);
		assertEquals(health, EntityWorld.entities[EntityWorld.playerIndex][11]);
	}
}
