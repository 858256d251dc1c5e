/*
 * Builds a small image pack byte by byte and writes it as two files split at 65536 bytes: piece A
 * holds bytes 0 to 65535 and piece B the rest. It loads the pack through Sprite.load. It then
 * checks the index and entry flags, reads that cross the seam in both directions, and that an
 * image entry draws while a disabled one gives no frames. All entries share one pack buffer, so
 * the tests only read it.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the image pack: its 64 KiB pieces, entries of each kind and the entry flags. */
public class PackTest {
	/**
	 * RAW sits six bytes before the seam. Its 3-byte length goes at RAW+1 to RAW+3 and its 20 data
	 * bytes at RAW+4 to RAW+23, so the first two (100, 101) fall in piece A and the rest in B.
	 * DISABLED follows the data, and END, four bytes later, is the total length.
	 */
	static final int RAW = 65530, DISABLED = 65554, END = 65558;

	/** Writes a pack of three entries: a 2x2 red image, raw data across the A/B seam, a disabled entry. */
	@BeforeClass
	public static void pack() throws Exception {
		Emulator.deviceOnly();
		byte[] pack = new byte[END];
		// The total length is stored in the first three bytes, least significant first, as put
		// writes.
		put(pack, 0, END, 3);
		pack[3] = 3;
		pack[5] = 1;
		put(pack, 6, 21, 3);
		put(pack, 10, RAW, 3);
		pack[13] = -3;
		put(pack, 14, DISABLED, 3);
		pack[17] = -2;
		pack[18] = 2; // palette 0: one colour, BGR555 red
		pack[19] = 0x1f;
		byte[] image = { 8, 0, 1, 0, 2, 2, 0, 1, 1, 1, 1 };
		System.arraycopy(image, 0, pack, 21, image.length);
		put(pack, RAW + 1, 20, 3);
		for (int i = 0; i < 20; i++) pack[RAW + 4 + i] = (byte) (100 + i);
		String classes = testClasses();
		// Both pieces are named after the pack plus A or B and go to the test classpath root,
		// where the resource lookup finds them.
		FileOutputStream out = new FileOutputStream(classes + "/testpack.datA");
		out.write(pack, 0, 65536);
		out.close();
		out = new FileOutputStream(classes + "/testpack.datB");
		out.write(pack, 65536, END - 65536);
		out.close();
		Sprite.load("/testpack.dat");
	}

	static void put(byte[] pack, int at, int value, int bytes) {
		// Little-endian: byte i takes bits 8i to 8i+7. For example, put(pack, 0, 65558, 3) writes
		// 0x16, 0x00, 0x01.
		for (int i = 0; i < bytes; i++) pack[at + i] = (byte) (value >> (i << 3));
	}

	static String testClasses() {
		// The root of the test classpath, as a file path.
		return PackTest.class.getResource("/").getPath();
	}

	@Test
	public void indexAndFlags() {
		assertEquals(END, GameScreen2.dataLength);
		assertEquals(3, GameScreen2.entryCount);
		assertEquals(RAW, GameScreen2.entryOffsets[1]);
		assertEquals(1, GameScreen2.getEntryFlag(0));
		assertEquals(-3, GameScreen2.getEntryFlag(1));
		assertEquals(-2, GameScreen2.getEntryFlag(2));
	}

	@Test
	public void readsAcrossThePiecesForwardAndBack() {
		// Entry 1's 20 bytes are read across the seam, first and last values checked; entry 0, an
		// image, gives null.
		byte[] raw = GameScreen2.readEntry(1);
		assertEquals(20, raw.length);
		assertEquals(100, raw[0]);
		assertEquals(119, raw[19]);
		assertNull(GameScreen2.readEntry(0));
		// RAW+10 is data byte 6 (value 106), which lies in piece B. Seeking back to 25 then reads
		// from piece A again. The two bytes there are both 2, so either byte order gives 0x0202.
		GameScreen2.seekTo(RAW + 10);
		assertEquals(106, GameScreen2.readUnsignedByte());
		GameScreen2.seekTo(25);
		assertEquals(0x0202, GameScreen2.readUnsignedShort());
	}

	@Test
	public void imageEntriesDrawAndDisabledOnesStayEmpty() {
		// The sprite is finished before it is measured and drawn.
		Sprite red = Sprite.create(0, 0x40);
		red.finish();
		assertEquals(2, red.getHeight());
		Image image = Image.createImage(4, 4);
		red.drawFrame(image.getGraphics(), 0, 0, 0, 0);
		int[] rgb = new int[16];
		image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
		// Index 5 is pixel (1,1), inside the 2x2 image. Index 15 is (3,3), outside it, still the
		// white a new mutable image starts with.
		assertEquals(0xfb0303, rgb[5] & 0xffffff);
		assertEquals(0xffffff, rgb[15] & 0xffffff);
		// The disabled entry yields a sprite with no frames.
		assertEquals(0, Sprite.create(2, 0x40).getFrameCount());
	}
}
