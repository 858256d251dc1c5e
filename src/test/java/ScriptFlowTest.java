/*
 * Runs EntityWorld's script interpreter directly on hand-built opcode arrays. load installs the
 * code and resets the position, call depth and mode, and runScript runs until a wait or a stop.
 * checkTriggers tests each trigger's condition against groupFlags and queues a jump or call, which
 * the next runScript takes first. The ORed values in gameFlags show which code ran.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The level script's flow opcodes: loop, call and return, wait, stop, and the queued events triggers raise. */
public class ScriptFlowTest {
	@Before
	public void emptyQueue() {
		// All 16 queue slots are set to -1, the empty marker, so no event from another test runs.
		for (int i = 0; i < 16; i++) EntityWorld.queueValues[i] = -1;
		EntityWorld.gameFlags = 0;
	}

	/**
	 * Words are stored as shorts and scriptEnd holds the code length. Every script starts at 0
	 * with no calls and mode 0.
	 */
	static void load(int... words) {
		EntityWorld.scriptCode = new short[words.length];
		for (int i = 0; i < words.length; i++) EntityWorld.scriptCode[i] = (short) words[i];
		EntityWorld.scriptEnd = (short) words.length;
		EntityWorld.scriptPos = 0;
		EntityWorld.callDepth = 0;
		EntityWorld.scriptMode = 0;
	}

	@Test
	public void loopsCallsWaitsAndStops() {
		load(104, 3, // loop three times:
				102, 14, //   call 14
				105, // end of loop
				106, 2, // wait two frames
				133, 4, // set flag 4
				100, // stop
				133, 1, 0, 0, // (skipped)
				133, 2, 103); // 14: set flag 2, return
		// Each of the three loop passes calls 14, setting flag 2. The wait ends the first run with
		// the loop counter at 0, call depth back to 0, and position 7, just after the wait's
		// operand.
		EntityWorld.runScript();
		assertEquals(2, EntityWorld.gameFlags);
		assertEquals(0, EntityWorld.callDepth);
		assertEquals(0, EntityWorld.loopCounters[0]);
		assertEquals(7, EntityWorld.scriptPos);
		// The two-frame wait: the second run only counts down. The third runs on, setting flag 4
		// (2 | 4 = 6), and stops.
		EntityWorld.runScript();
		assertEquals(2, EntityWorld.gameFlags);
		EntityWorld.runScript();
		assertEquals(6, EntityWorld.gameFlags);
		assertEquals(1, EntityWorld.scriptMode);
		// Position 10 is just past the stop; another run stays there while mode is 1.
		assertEquals(10, EntityWorld.scriptPos);
		EntityWorld.runScript();
		assertEquals(10, EntityWorld.scriptPos);
	}

	@Test
	public void aTriggerWhoseBitsAreSetQueuesAJumpOrACall() {
		load(110, 0, 1, 9, // trigger 0 calls 9
				112, 2, 8, 0, // when bit 8 of group 2 is set
				100, // 8: stop
				133, 16, 103); // 9: set flag 16, return
		EntityWorld.groupFlags[2][0] = 8;
		// The first run reads the trigger and its condition, then stops at 8.
		EntityWorld.runScript();
		// defining the condition cleared the bit
		assertEquals(0, EntityWorld.groupFlags[2][0]);
		EntityWorld.groupFlags[2][0] = 8;
		// With bit 8 of group 2 set, checkTriggers queues trigger 0's call to 9. The next run
		// takes it although the script is stopped, sets flag 16, and returns.
		EntityWorld.checkTriggers();
		EntityWorld.runScript();
		assertEquals(16, EntityWorld.gameFlags);
		// back at the stop, and re-armed: the call cleared the bit again
		assertEquals(1, EntityWorld.scriptMode);
		// Position 9 is just past the stop at 8, where the call returned.
		assertEquals(9, EntityWorld.scriptPos);
		assertEquals(0, EntityWorld.groupFlags[2][0]);
		assertEquals(1, EntityWorld.triggers[0][0]);
	}
}
