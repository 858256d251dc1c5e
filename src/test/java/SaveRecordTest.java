/*
 * Runs against the device alone, with an empty in-memory store. Loading with no store leaves the
 * defaults, and two writes keep one 80-byte record. A reload restores the fields and the locale
 * and sound derived from them, and a 4-byte record sets only field 0.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record: 20 big-endian ints in record 1 of "sabodat"; no store keeps the defaults. */
public class SaveRecordTest {
	@BeforeClass
	public static void device() {
		Emulator.deviceOnly();
	}

	@Test
	public void missingStoreKeepsDefaultsAndTheRecordRoundTrips() throws Exception {
		// Set to 3 first, so the 0 after loading shows the defaults were restored though no store
		// exists.
		GameMain.saveData[1] = 3;
		GameMain.loadSave();
		assertEquals(0, GameMain.saveData[1]);
		assertEquals(1, GameMain.saveData[0]);
		assertEquals(-1, GameMain.saveData[3]);
		// listRecordStores gives null when there are none, counted here as zero: loading created
		// no store.
		assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);

		GameMain.saveData[1] = 4;
		GameMain.saveData[0] = 0;
		GameMain.saveData[7] = 1;
		GameMain.writeSave();
		// Saved twice to show the second write replaces record 1 rather than adding a second
		// record.
		GameMain.writeSave();
		RecordStore store = RecordStore.openRecordStore("sabodat", false);
		assertEquals(1, store.getNumRecords());
		// 20 ints of 4 bytes each.
		assertEquals(80, store.getRecord(1).length);
		store.closeRecordStore();
		int[] record = Emulator.savedRecord();
		assertEquals(4, record[1]);
		assertEquals(1, record[7]);

		GameMain.setDefaultSave();
		GameMain.loadSave();
		assertEquals(4, GameMain.saveData[1]);
		// localeIndex follows field 1, and soundOn follows field 0, which is 0 here.
		assertEquals(4, GameScreen2.localeIndex);
		assertEquals(1, GameMain.saveData[7]);
		assertFalse(GameScreen2.soundOn);

		// a short record sets only the ints it holds
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The int 1 as four big-endian bytes.
		new DataOutputStream(bytes).writeInt(1);
		store = RecordStore.openRecordStore("sabodat", false);
		store.setRecord(1, bytes.toByteArray(), 0, 4);
		store.closeRecordStore();
		GameMain.loadSave();
		assertEquals(1, GameMain.saveData[0]);
		// Field 1 keeps its 4 because the short record ends before it; field 0 back at 1 turns
		// sound on.
		assertEquals(4, GameMain.saveData[1]);
		assertTrue(GameScreen2.soundOn);
	}
}
