/*
 * Boots MicroEmulator inside the test JVM with a headless display component, a context whose
 * platformRequest only records URLs, and a Device subclass that records vibration durations. Tests
 * drive the game by sending key events through DisplayAccess. They then poll the game's static
 * fields with waitUntil until a Condition holds, or an AssertionError reports a timeout. The
 * higher-level helpers (startToMainMenu, playFirstLevel, select, back, choose) chain these calls
 * and return only once the expected menu state is reached, so tests can call them back to back.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts mrcMIDlet in MicroEmulator inside the test's JVM, as the emulator's headless start does
 * (record stores in memory, app properties from a descriptor), sends keys through the emulator's
 * display and waits on the game's own static state. All game state is static: one JVM per class.
 */
class Emulator {
	/**
	 * The "jad" system property overrides the descriptor path; otherwise the project's own
	 * descriptor is used.
	 */
	static final String JAD = System.getProperty("jad", "src/main/jad/game.jad");
	// Keys as the emulator hands them to the canvas
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
	/**
	 * Headless component the emulator draws into; frame() reads its last image.
	 */
	static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
	/**
	 * Filled by CONTEXT.platformRequest and never cleared, so it gathers URLs across every test in
	 * the JVM.
	 */
	static final List<String> platformRequests = new ArrayList<String>();
	/**
	 * Context handed to Common. It uses the J2SE display, input method and fonts, and the shared
	 * headless component.
	 */
	static final EmulatorContext CONTEXT = new EmulatorContext() {
		InputMethod inputMethod = new J2SEInputMethod();
		DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		FontManager fontManager = new J2SEFontManager();
		public DisplayComponent getDisplayComponent() { return SCREEN; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }
		// Resource names resolve against the class of whichever MIDlet the bridge reports as
		// current.
		public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
		// The URL is only recorded. Returning false tells the MIDlet, as MIDP defines, that it
		// need not exit before the request is served.
		public boolean platformRequest(String url) { platformRequests.add(url); return false; }
	};
	/**
	 * The emulator's bundled default device description, reused by every start.
	 */
	static final DeviceEntry DEVICE = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);

	/** The emulator's device, noting the vibrations the game asks for. */
	public static class Device extends J2SEDevice {
		/**
		 * Static, so it gathers durations from every test in the JVM; OptionsTest looks for a 300
		 * ms entry.
		 */
		static final List<Integer> vibrations = new ArrayList<Integer>();
		public boolean vibrate(int duration) {
			vibrations.add(duration);
			// Records the duration first, then lets the J2SE device vibrate and return its own
			// result.
			return super.vibrate(duration);
		}
	}

	/** Sets up the emulator's device alone, with no MIDlet, for the tests of single parts. */
	static void deviceOnly() {
		// Passes only the in-memory record store option and no MIDlet name, so the device and RMS
		// are ready without starting any MIDlet.
		new Common(CONTEXT).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), DEVICE, Device.class);
	}

	/** Starts the MIDlet with the given descriptor and waits until it has set a screen. */
	static MIDlet start(String jad) {
		// Defaults to a 240x320 upright canvas; LandscapeTest passes 320x240 instead.
		return start(jad, 240, 320);
	}

	/**
	 * Builds the argument list of the emulator's command line: in-memory RMS, a resizable device
	 * of the given size, and the system class loader, so the MIDlet's classes are the ones the
	 * tests read. The descriptor's properties and the MIDlet class name come last. The wait checks
	 * the bridge, then the display access, then the current displayable, so none is read before
	 * the one it depends on exists.
	 */
	static MIDlet start(String jad, int width, int height) {
		Common common = new Common(CONTEXT);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + width, "" + height,
				"--appclassloader", "system", "--propertiesjad", jad, "mrcMIDlet"));
		common.initParams(params, DEVICE, Device.class);
		common.initMIDlet(true);
		waitUntil("a screen is set", 5000, new Condition() { public boolean holds() {
			return MIDletBridge.getMIDletAccess() != null && display() != null && display().getCurrent() != null; } });
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and waits until the loading bar has led to the first menu. */
	static void startToMenus() {
		start(JAD);
		// GameMain.state 4 is also what menuState requires; up to 20 s is allowed for the loading
		// bar.
		waitUntil("the menus", 20000, new Condition() { public boolean holds() { return GameMain.state == 4; } });
	}

	/** A copy of the game's descriptor with more properties. */
	static String descriptorWith(String properties) throws IOException {
		// Each call makes a new temp file holding the descriptor's text, then the added properties
		// and a newline; the returned path is meant for start.
		File jad = File.createTempFile("game", ".jad");
		FileWriter out = new FileWriter(jad);
		out.write(new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8") + properties + "\n");
		out.close();
		return jad.getPath();
	}

	/**
	 * Scans rows from top (inclusive) to bottom (exclusive) across the full width. It returns on
	 * the first pixel whose RGB, with alpha masked off, is not black. For example,
	 * hasLitPixel(frame, 60, 100) covers 40 rows of 240 pixels.
	 */
	static boolean hasLitPixel(BufferedImage frame, int top, int bottom) {
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if ((frame.getRGB(x, y) & 0xffffff) != 0) return true;
		return false;
	}

	/** Starts the game and goes through the language and sound prompts to the main menu. */
	static void startToMainMenu() {
		// Select on the language menu (state 0) leads to the sound prompt (state 1), and select
		// there reaches the main menu (state 2). Each select takes the item the cursor rests on.
		startToMenus();
		select(1);
		select(2);
	}

	/** From the main menu: Play, the level's intro, its loading, then play (state 30). */
	static void playFirstLevel() {
		// Item 15 is Play. Select leads to the intro (28), FIRE starts the loading, and the final
		// wait covers loading up to play.
		choose(15);
		select(28);
		press(FIRE);
		waitUntil("play", 3000, menuState(30));
	}

	/** In play: 9 walks the player down-right, along the wall into the exit region. */
	static void reachTheExit(int nextMenuState) {
		// Holds '9' until the menu state changes rather than for a fixed time, with at most 10 s
		// allowed.
		display().keyPressed('9');
		waitUntil("the level's end", 10000, menuState(nextMenuState));
		display().keyReleased('9');
	}

	/** Types digits on the keypad. */
	static void type(String digits) {
		// Each char is sent as its own code, which for a digit is the code the canvas treats as
		// that digit key.
		for (char digit : digits.toCharArray()) press(digit);
	}

	/** Holds a key down for a while. */
	static void hold(int keyCode, long millis) {
		// The 100 ms pause after the release lets the game see it before the next step.
		display().keyPressed(keyCode);
		sleep(millis);
		display().keyReleased(keyCode);
		sleep(100);
	}

	/** The record the game saved: its 20 big-endian ints. */
	static int[] savedRecord() throws Exception {
		// Opens without creating, so this throws if the game never saved. The record is read as 20
		// four-byte ints, 80 bytes in all.
		RecordStore store = RecordStore.openRecordStore("sabodat", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] record = new int[20];
		for (int i = 0; i < 20; i++) record[i] = in.readInt();
		store.closeRecordStore();
		return record;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The last frame the emulator drew. */
	static BufferedImage frame() {
		// Null until the emulator has drawn a frame.
		J2SEMutableImage image = (J2SEMutableImage) SCREEN.getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}

	/** Presses and releases a key, then gives the game a few frames to act on it. */
	static void press(int keyCode) {
		// The 120 ms hold spans several frames so the key sampling sees the key down; the 200 ms
		// after gives the game time to act on the release.
		display().keyPressed(keyCode);
		sleep(120);
		display().keyReleased(keyCode);
		sleep(200);
	}

	/** Presses Select and waits for the menu state given; the menus act on it after a short cursor animation. */
	static void select(int nextMenuState) {
		// FIRE is the select key. On a timeout the error names the state that was awaited.
		press(FIRE);
		waitUntil("menu state " + nextMenuState, 5000, menuState(nextMenuState));
	}

	/** Presses Back and waits for the menu state given. */
	static void back(int nextMenuState) {
		// Back is the right soft key.
		press(RIGHT_SOFT);
		waitUntil("menu state " + nextMenuState, 5000, menuState(nextMenuState));
	}

	/** Moves the selection to the item with the given text id. */
	static void choose(int itemId) {
		// Finds the index of the text id among the current items, then presses one key at a time
		// and re-reads selectedIndex after each. For example, a target at index 3 with the cursor
		// on 0 takes three DOWN presses. An id that is not listed throws, naming the menu state.
		for (int i = 0; i < MenuScreen.itemCount; i++) {
			if (MenuScreen.items[i] == itemId) {
				while (MenuScreen.selectedIndex < i) press(DOWN);
				while (MenuScreen.selectedIndex > i) press(UP);
				return;
			}
		}
		throw new AssertionError("no item " + itemId + " in menu state " + MenuScreen.menuState);
	}

	static Condition menuState(final int state) {
		// Both parts are read at the same poll; waitUntil evaluates it every 20 ms.
		return new Condition() { public boolean holds() { return GameMain.state == 4 && MenuScreen.menuState == state; } };
	}

	static void waitUntil(String what, long millis, Condition condition) {
		// The condition is checked before the deadline, so one that already holds returns at once.
		// The timeout fires only after a failed check past the deadline.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Whether the program has ended: the emulator has handed over to its launcher. */
	static boolean ended() {
		// Tests the type rather than null, since after the end the current MIDlet is the
		// emulator's launcher.
		return !(MIDletBridge.getCurrentMIDlet() instanceof mrcMIDlet);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrows the interrupt unchecked so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}
}
