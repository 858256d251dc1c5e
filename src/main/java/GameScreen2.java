/*
 * Keeps static game-screen state for a MIDP program and the helpers around it: a fixed 240x320
 * layout with an optional bottom soft-key bar, label drawing, device key-code mapping, sound calls
 * routed to a lazily built SoundPlayer, locale selection from an application property, and loading
 * of a localized resource into babbleData. Most of the code reads packed data spread over resource
 * files named chunkPrefix plus a letter, with the file switched every 65536 bytes. loadIndex has
 * to run first, because it sets chunkPrefix and reads the header and entry table. readEntry then
 * seeks to an entry's offset, reads its four-byte header and returns its bytes. Every read goes
 * through readData, which copies from inMemoryData when inMemory is set, or otherwise from a
 * 256-byte window that only moves forward through the chunk files and restarts from the first file
 * to go backwards.
 */
import com.me4android.me4android.Me4Android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen2 {
    // Screen state
    static int screenHeight = 0;
    static int screenWidth = 0;
    /**
     * Top of the soft-key bar, or the full screen height when both labels are null; set by
     * updateClip.
     */
    static int clipTop = 0;
    static int clipWidth = 0;
    static int sinceLastFrame = 0;
    static boolean enableDebugPixel = false;

    // Key mappings
    static int keyUp = -1;
    /**
     * These defaults are the same negative device codes that mapKeyCode turns into direction
     * numbers.
     */
    static int keyLeft = -3;
    static int keyRight = -4;
    static int keyDown = -2;
    static int keyFire = -5;

    // Suspension / activity state
    static boolean suspended = false;
    static boolean active = true;
    static long startTime = 0L;
    /**
     * Set only by requestQuit in the code here.
     */
    public static boolean quitting = false;

    static byte[] cacheBytes = null;
    static boolean ready = false;

    // Record store
    static RecordStore stateStore = null;
    static int stateIndex = 0;

    // Soft-key / chrome rendering
    static int titleBarColor = 0x6FFFFFFF;
    static int anchorFlag = 4;              // Graphics.LEFT
    static int fontFace = 1;
    static int fontSizeIndex = 1;
    static int anchorCenter = 2;
    /**
     * Fill colour of the soft-key bar drawn by drawLabels.
     */
    static int backgroundColor = 0xC0C0C0;
    /**
     * Colour of label text with the platform font; 0xFF is pure blue as an RGB value.
     */
    static int textColor = 0xFF;
    static int offsetX = 0;

    /**
     * When non-null, drawLabels uses it instead of the platform font and centres labels
     * vertically.
     */
    static BitmapFont textRenderer = null;

    // Soft-key bar properties
    static int barHeight = 12;
    /**
     * Set by the first constructor call only; later instances leave it unchanged.
     */
    public static GameScreen2 instance = null;
    /**
     * A null label is not drawn; with both labels null the bar is hidden and the clip covers the
     * full screen.
     */
    static String leftLabel = null;
    static String rightLabel = null;

    static int[] intBuffer = new int[4];
    /**
     * Set by selectLocale when only the other English variant is listed; loadBabble then swaps
     * en-GB and en-US in the file name.
     */
    public static boolean swapEnglishVariant = false;
    /**
     * Holds the locale index with the 0x8000 partial-match flag masked off.
     */
    public static byte localeIndex = 0;

    // Players, one per loaded sound name
    static Player[] players = null;

    public static SoundPlayer soundManager;

    /**
     * Passed together with soundFlags, soundDurations and soundParamB to the SoundPlayer
     * constructor; the two int arrays have one entry per name here, in the same order.
     */
    public static final String[] soundFiles = {
        "attack.wav", "click.wav", "crumple.wav", "exp.wav", "open.wav",
        "pistol.wav", "stealth.wav", "theme.mid", "sfx0.mid"};

    /**
     * Rebuilt by loadBabble over babbleData, so it reads the last loaded localized data.
     */
    protected static DataInputStream babbleStream;
    /**
     * Open resource for the current chunk file in streamed mode; closed and replaced whenever
     * readData crosses into a later file.
     */
    private static InputStream chunkStream;


    static boolean musicEnabled = true;


    static short entryFlags;
    /**
     * Set by readEntry: position of the entry's data inside inMemoryData in memory mode, or 0 when
     * a fresh array was read.
     */
    static int entryStart;
    public static int lastSoundId = -1;
    private static byte[] pendingBytes = null;
    static String[] soundNames = null;
    /**
     * 24-bit length taken from the entry header by readEntry.
     */
    static int entryLength;


    /**
     * Each row is one string; the columns follow the order of localeCodes (English, French,
     * German, Italian, Spanish).
     */
    static final String[][] texts = {
        {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"},
        {"Select", "Sélect.", "Wählen", "Seleziona", "Selec."},
        {"Exit", "Quitter", "Beenden", "Esci", "Salir"},
        {"Back", "Retour", "Zurück", "Indietro", "Atrás"},
        {"Continue", "Continuer", "Weiter", "Continua", "Continuar"},
        {"Scroll", "Suite", "Scrollen", "Avanzare", "Avanzar"},
        {"Retry?", "Retenter", "Wiederholen?", "Riprova", "¿Reintentar?"},
        {"Buy", "Acheter", "Kaufen", "Compra", "Comprar"},
        {"No", "Non", "Nein", "No", "No"},
        {"Yes", "Oui", "Ja", "Sì", "Sí"},
        {"Pause", "Pause", "Pause", "Pausa", "Pausa"},
        {"Loading", "Chargement", "Lädt", "Caricamento", "Cargando"},
        {"Game Suspended - Press any key to resume",
            "Partie interrompue - Appuie sur une touche pour reprendre.",
            "Spiel unterbrochen - drücke beliebige Taste, um fortzufahren",
            "Partita Sospesa - Premi un tasto per riprendere",
            "En pausa - Pulsa cualquier tecla para reanudar"}
    };


    // Per-sound flags handed to the sound manager
    public static final boolean[] soundFlags = {false, false, false, false, true, false, true, true, false, true, true,
    false, true, false, true, false, true, false, true, false, true, true, true, true, false, false, false,
    false, true, false, false, false, false, true, true, false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false, false, false, false, false, false
    };
    public static int[] soundDurations = {625, 547, 828, 1203, 1125, 922, 828, 57876, 485};
    public static int[] soundParamB = {1482, 422, 2804, 6034, 8588, 5166, 1498, 8857, 152};

    /**
     * Returns the game object held by GameMidlet.
     */
    static GameScreen getGameHandler() {
        return GameMidlet.game;
    }

    /**
     * Creates the canvas before returning it, so callers never get a null instance from this path.
     */
    static GameCanvas getDeviceManager() {
        GameCanvas.createCanvas();
        return GameCanvas.instance;
    }


    static void flushLogs() {
    }

    /**
     * Stops sound playback, creating the sound manager first if needed.
     */
    static void releaseSounds() {
        // Creating the manager first means stopPlayback is never called on a null reference.
        ensureSoundManager();
        soundManager.stopPlayback();
    }

    /**
     * Acquires the singleton SoundPlayer (built from soundFiles/flags/params).
     */
    static void ensureSoundManager() {
        // Built once; later calls reuse the same SoundPlayer.
        if (soundManager == null) {
            soundManager = new SoundPlayer(soundFiles, soundFlags, soundDurations, soundParamB);
        }
    }

    /**
     * Used by selectLocale to read the HO-LangList property.
     */
    static String readAppProperty(String key) {
        return GameMidlet.instance.getAppProperty(key);
    }

    void vibrate(int duration) {
        GameCanvas.getDisplay().vibrate(duration);
    }

    static void requestQuit() {
        quitting = true;
    }

    /**
     * Any current playback is stopped first, then the flag is stored; while it is false playSound
     * returns without doing anything.
     */
    static void setSoundOn(boolean on) {
        releaseSounds();
        soundOn = on;
    }

    static boolean soundOn = true;

    /**
     * Only the first construction registers itself and sets the size; with 240x320, layoutScreen
     * gives barHeight 320 >> 4 = 20.
     */
    public GameScreen2() {
        if (instance == null) {
            instance = this;
            getDeviceManager();
            screenWidth = 240;
            screenHeight = 320;
            // Reset clip size for the host screen
            layoutScreen();
        }
    }

    /**
     * Recompute the soft-key bar height from the current screen size and
     * update the dependent clip values.
     */
    static void layoutScreen() {
        // The bar takes 1/16 of the screen height, but never less than 8 px.
        barHeight = screenHeight >> 4;
        // A 100 px screen gives 100 >> 4 = 6, which is raised to 8.
        if (barHeight < 8) {
            barHeight = 8;
        }
        // Has to follow the height change, because clipTop is derived from barHeight.
        updateClip();
    }

    void onSoftKeyPressed(boolean isRightSoft) {
    }

    void paint(Graphics graphics) {
    }

    /**
     * Draws left/right text labels along the bottom menu bar. When a
     * BitmapFont has been configured, that takes over; otherwise GameScreen2
     * falls back to a platform font.
     */
    static void drawLabels(Graphics graphics) {
        String leftText = leftLabel;
        String rightText = rightLabel;
        // Returning here leaves the Graphics clip untouched.
        if (leftText == null && rightText == null) {
            return;
        }
        // Restrict drawing to the menu bar region for the duration
        graphics.setClip(0, screenHeight - barHeight, screenWidth, barHeight);
        // Solid background bar so labels stay legible over any scene
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);

        // Horizontal inset of the labels from the screen edges
        int edgeMargin = screenWidth >> 5;
        int rightAnchorX = screenWidth - edgeMargin;

        // The two branches anchor differently: platform text sits on the bottom edge, bitmap text
        // is centred on the bar.
        if (textRenderer == null) {
            // Fall back to a platform font
            graphics.setColor(textColor);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (leftText != null) {
                // On a 20 px bar, barHeight >> 4 is 1, so the text bottom sits 1 px above the
                // screen edge.
                graphics.drawString(leftText, edgeMargin, screenHeight - (barHeight >> 4), Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightText != null) {
                graphics.drawString(rightText, rightAnchorX, screenHeight - (barHeight >> 4), Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            // Use the bitmap font, labels vertically centred on the bar
            if (leftText != null) {
                // With a 20 px bar on a 320 px screen the centre line is 320 - 10 = 310.
                textRenderer.drawString(graphics, leftText, edgeMargin, screenHeight - (barHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            if (rightText != null) {
                textRenderer.drawString(graphics, rightText, rightAnchorX, screenHeight - (barHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    void onSoftKeyReleased(boolean isRightSoft) {
    }

    void onKeyReleased(int key) {
    }

    void onKeyPressed(int key) {
    }

    /**
     * Milliseconds between frames; 50 gives 20 frames a second.
     */
    int getFrameDelay() {
        return 50;
    }

    /**
     * Plays once (repeatCount 1, so no looping) and leaves pendingSound as it is.
     */
    static void playSoundQuiet(int soundId) {
        playSound(soundId, 1, false);
    }

    /**
     * Clip helper for the soft-key chrome.
     */
    static void updateClip() {
        // With labels shown on 240x320 and a 20 px bar, clipTop becomes 300.
        if (leftLabel == null && rightLabel == null) {
            // Soft keys hidden: use the full screen height
            clipTop = screenHeight;
        } else {
            clipTop = screenHeight - barHeight;
        }
        clipWidth = screenWidth;
    }

    static void releaseAll() {
        releaseSounds();
    }

    /**
     * A negative idxDialect asks for a lookup by szLocale, or the device locale when szLocale is
     * null; an unknown locale falls back to index 0.
     */
    public static void loadBabble(String szBin, String szLocale, int idxDialect) {
        logMessage(256, "bab_init(String szBin, String szLocale, int idxDialect)");
        flushLogs();
        try {
            if (idxDialect < 0) {
                idxDialect = findLocaleIndex(szLocale);
                if (idxDialect == -1) {
                    idxDialect = 0;
                }
            }
            // Drops the partial-match flag from findLocaleIndex: 0x8001 & 0x7FFF = 1, which is
            // fr-FR.
            localeIndex = (byte) (idxDialect & 0x7FFF);
            String localeCode = localeCodes[localeIndex];
            // Applied after selectLocale found only the other English variant listed, so the
            // resource name uses the listed one.
            if (swapEnglishVariant) {
                if (localeCode.compareTo("en-GB") == 0) {
                    localeCode = "en-US";
                } else if (localeCode.compareTo("en-US") == 0) {
                    localeCode = "en-GB";
                }
            }
            InputStream opened = null;
            try {
                // The resource name is szBin, a dot and the locale code, such as base.fr-FR; an
                // exception here only leaves opened null.
                opened = Me4Android.getResourceAsStream(szBin.getClass(),
                        (new StringBuffer()).append(szBin).append(".").append(localeCode).toString());
            } catch (Exception e) {
            }
            // A missing US English file falls back to the British English one
            InputStream source = opened == null && localeCode.equals("en-US")
                    ? Me4Android.getResourceAsStream(szBin.getClass(),
                            (new StringBuffer()).append(szBin).append(".en-GB").toString())
                    : opened;
            DataInputStream inputstream = new DataInputStream(source);
            // Read big-endian int length prefix, then the data itself
            int length = inputstream.readInt();
            // Sized from the four-byte prefix just read.
            babbleData = new byte[length];
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop advances offset until
            // the whole array is filled.
            do {
                offset += inputstream.read(babbleData, offset, length - offset);
            } while (offset < length);
            inputstream.close();
        } catch (IOException err) {
            // On an I/O error the message is logged and babbleData keeps whatever it already held.
            logMessage(1, "ERROR: Couldn't load babble file." + err);

        }
        // Each call replaces babbleStream, so its read position starts at the beginning of the new
        // data.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));

        collectGarbage();
        logMessage(1, "bab_init DONE");
    }

    static byte[] babbleData;

    static void logMessage(int level, String msg) {
    }

    /**
     * Returns the index of the given locale (the device locale when null) in
     * localeCodes, or the index of a locale with the same language flagged
     * with 0x8000, or -1 if none matches.
     */
    public static int findLocaleIndex(String locale) {
        String property;
        // A null argument means the device locale from the microedition.locale system property.
        if (locale == null) {
            property = Me4Android.getProperty("microedition.locale");
        } else {
            property = locale;
        }
        if (property != null) {
            int index = 0;
            // Case-insensitive exact search; index becomes -1 when nothing matches.
            while (true) {
                if (index >= localeCodes.length) {
                    index = -1;
                    break;
                }
                if (localeCodes[index].toLowerCase().compareTo(property.toLowerCase()) == 0) {
                    break;
                }
                index++;
            }
            // Partial match example: fr-CA has no exact entry, but its language fr matches index
            // 1, so 0x8000 | 1 = 32769 is returned.
            if (index == -1) {
                // No exact match: compare the language part only
                for (int i = 0; i < localeCodes.length; i++) {
                    if (localeCodes[i].toLowerCase().substring(0, 2)
                            .compareTo(property.toLowerCase().substring(0, 2)) == 0) {
                        return 0x8000 | i;
                    }
                }
                // Reached when not even the language matched, so -1 is returned.
                return index;
            }
            return index;
        }
        // No locale available at all.
        return -1;
    }

    /**
     * Positions are absolute from the start of the data; skipBytes only moves dataPosition, and
     * the bytes are fetched by the next readData.
     */
    static void seekTo(int position) {
        resetStream();
        skipBytes(position);
    }

    /**
     * repeatCount -1 turns looping on for the track; any other value turns it off. setPending also
     * records the id in pendingSound.
     */
    static void playSound(int id, int repeatCount, boolean setPending) {
        if (!soundOn) {
            return;
        }
        // Records the time of the latest request, even before the manager exists.
        lastSoundTime = System.currentTimeMillis();
        ensureSoundManager();
        soundManager.setTrackLoop(id, repeatCount == -1);
        if (setPending) {
            pendingSound = id;
        }
    }

    /**
     * Maps soft keys, the directional pad and the keypad to small action numbers, with the pad and
     * digit keys sharing values: -4 and KEY_NUM6 both give 5. Codes not listed give 0.
     */
    static final int mapKeyCode(int keyCode) {
        int mapped;
        // Negative values are device codes for the soft keys and the directional pad
        if (keyCode == -6) {
            // Soft keys: -6 gives 3 and -7 gives 4.
            mapped = 3;
        } else if (keyCode == -7) {
            mapped = 4;
        } else {
            switch (keyCode) {
                case -5:
                case Canvas.KEY_NUM5:
                    mapped = 8;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    mapped = 5;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    mapped = 2;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    mapped = 6;
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    mapped = 1;
                    break;
                // Pound gives 12 and star gives 11.
                case Canvas.KEY_POUND:
                    mapped = 12;
                    break;
                case Canvas.KEY_STAR:
                    mapped = 11;
                    break;
                default:
                    mapped = 0;
                    break;
            }
        }
        return mapped;
    }

    /**
     * Passes no buffer and offset 0 to processBuffer, whose body is empty.
     */
    static void startSound(int id) {
        processBuffer(id, null, 0);
    }

    static void processBuffer(int id, byte[] src, int offset) {
    }

    /**
     * setPending is not read: pendingBytes is cleared and the sound always loops with pendingSound
     * set.
     */
    static void playSoundAt(int idx, boolean setPending) {
        pendingBytes = null;
        playSound(idx, -1, true);
    }

    /**
     * Keeps the names, sizes players to match, calls startSound for each non-null name, then stops
     * any playback.
     */
    static void loadSounds(String[] soundNames) {
        GameScreen2.soundNames = soundNames;
        players = new Player[soundNames.length];
        for (int i = 0; i < soundNames.length; i++) {
            if (soundNames[i] != null) {
                startSound(i);
            }
        }
        releaseSounds();
    }

    /**
     * Id recorded by playSound when setPending is true; -1 means none.
     */
    static int pendingSound = -1;
    static int queuedSound = -1;

    /**
     * Enables every locale whose code appears as a substring of HO-LangList and returns its index
     * only when exactly one was enabled, else -1. Example: fr-FR,de-DE enables two and returns -1;
     * a missing property or no match enables all five.
     */
    public static int selectLocale() {
        collectGarbage();
        int count = localeCodes.length;
        collectGarbage();
        localeEnabled = new boolean[count];
        collectGarbage();
        localeCount = 0;
        int selected = -1;
        String opts = GameScreen2.readAppProperty("HO-LangList");
        if (opts != null) {
            for (int i = 0; i < count; i++) {
                // Substring test, so any list format containing the exact code matches.
                if (opts.indexOf(localeCodes[i]) >= 0) {
                    localeEnabled[i] = true;
                    localeCount++;
                    selected = i;
                } else if (localeCodes[i].compareTo("en-GB") == 0 && opts.indexOf("en-US") >= 0 || localeCodes[i].compareTo("en-US") == 0 && opts.indexOf("en-GB") >= 0) {
                    swapEnglishVariant = true;
                    localeEnabled[i] = true;
                    localeCount++;
                    selected = i;
                }
            }
        }
        // Several matches give no single choice; zero matches enable every locale and set
        // localeCount to the full count.
        if (localeCount != 1) {
            selected = -1;
            if (localeCount == 0) {
                localeCount = count;
                for (int i = 0; i < count; i++) {
                    localeEnabled[i] = true;
                }
            }
        }
        return selected;
    }

    /**
     * Returns false without stopping the canvas when platformRequest throws; otherwise
     * GameCanvas.running is set false whether the request returned true or false.
     */
    static boolean openUrl(String url) {
        boolean result = false;

        try {
            result = GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            return result;
        }

        GameCanvas.running = false;

        return result;
    }

    void onPause() {
    }

    /**
     * Widens a byte without sign extension: (byte) 0xF0, which is -16, becomes 240.
     */
    static short toUnsigned(byte b) {
        return (short) (b & 0xff);
    }

    /**
     * Keeps only the low 8 bits: 300 becomes 44.
     */
    static byte toByte(int v) {
        return (byte) v;
    }

    /**
     * Without a table the result is 0; stored values -4 to -1 are returned unchanged and every
     * other value gives 1.
     */
    static int getEntryFlag(int idx) {
        return entryFlagBytes == null ? 0
                : (entryFlagBytes[idx] < 0 && entryFlagBytes[idx] >= -4) ? entryFlagBytes[idx] : 1;
    }

    void onFrame() {
    }

    static InputStream openResource(String resName) {
        return Me4Android.getResourceAsStream(resName.getClass(), resName);
    }

    static void collectGarbage() {
        System.gc();
        flushLogs();
    }

    static byte[] readEntry(int entryIndex) {
        byte[] result = null;

        // Only flags -4 and -3 read anything; every other flag returns null and leaves the entry
        // fields unchanged.
        switch (getEntryFlag(entryIndex)) {
            case -4:
            case -3:
                // entryOffsets holds absolute positions within the packed data.
                entryStart = entryOffsets[entryIndex];
                GameScreen2.seekTo(entryStart);

                // Header: a flags byte, then a 24-bit little-endian length; bytes 01 10 02 00 give
                // flags 1 and length 0x10 + 0x200 = 528.
                short[] hdr = readShorts(4);
                // Moves entryStart past the header so it points at the entry's first data byte.
                entryStart += 4;
                entryFlags = hdr[0];
                entryLength = hdr[1] + (hdr[2] << 8) + (hdr[3] << 16);
                // In memory mode the whole loaded array is returned, not a slice. entryStart and
                // entryLength locate the entry within it.
                if (inMemory) {
                    releaseStreamIfIdle();
                    result = GameScreen2.inMemoryData;
                } else {
                    // In streamed mode exactly entryLength bytes after the four-byte header are
                    // read into a new array.
                    result = GameScreen2.decodeBytes(new byte[entryLength]);
                    // The new array starts with the entry's data, so its start is 0.
                    entryStart = 0;
                    releaseStreamIfIdle();
                }
                break;
        }
        return result;
    }

    /**
     * Runs only once; later calls do nothing, even with another prefix.
     */
    public static void loadIndex(String resPrefix) {
        if (!initialized) {
            initialized = true;
            // Has to be set before resetStream, which opens chunkPrefix plus 'A' in memory mode.
            chunkPrefix = resPrefix;
            GameScreen2.resetStream();
            short[] hdr = readShorts(6);
            // Header layout: 24-bit data length, 16-bit entry count and a version byte, all
            // little-endian; count bytes 03 00 give three entries.
            dataLength = hdr[0] + (hdr[1] << 8) + (hdr[2] << 16);
            entryCount = hdr[3] + (hdr[4] << 8);
            entryVersion = hdr[5];
            entryOffsets = new int[entryCount];
            entryFlagBytes = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                short[] entry = new short[4];
                GameScreen2.decodeShorts(entry);
                // Each four-byte table entry is a 24-bit offset followed by a flag byte.
                entryOffsets[i] = entry[0] + (entry[1] << 8) + (entry[2] << 16);
                // The cast maps stored values 252 to 255 onto -4 to -1, the flag range
                // getEntryFlag keeps; 0xFD becomes -3.
                entryFlagBytes[i] = (byte) entry[3];
            }
            initialized = true;
            GameScreen2.releaseStreamIfIdle();
        }
    }

    void onStop() {
    }


    /**
     * Closing only when loaded is false lets the stream stay open across reads while loaded is
     * true.
     */
    static void releaseStreamIfIdle() {
        if (!loaded) {
            GameScreen2.closeStream();
        }
    }

    /**
     * One byte is read per short, each widened to 0..255.
     */
    public static short[] readShorts(int count) {
        return GameScreen2.decodeShorts(new short[count]);
    }

    void onResume(boolean paused) {
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerDragged(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    /**
     * Reused by readUnsignedShort and readUnsignedByte, so those two methods share these buffers
     * between calls.
     */
    private static byte[] shortBuffer = new byte[2];
    private static byte[] byteBuffer = new byte[1];

    /**
     * Logical read position across all chunk files; skipBytes can move it past the window, and
     * readData then catches up.
     */
    public static int dataPosition = 0;

    private static boolean streamOpen = false;

    /**
     * 256-byte window; bufferStart is the logical position of its first byte.
     */
    private static byte[] chunkBuffer = null;
    private static int chunkIndex = 0;
    private static int bufferStart = -1;
    public static byte[] inMemoryData = null;
    public static boolean inMemory = false;
    public static int dataLength = -1;
    public static int[] entryOffsets = null;
    /**
     * Bytes read so far from the current chunk file; 65536 means the file is used up.
     */
    private static int chunkOffset = 0;
    /**
     * Letter appended to chunkPrefix to name the current chunk file.
     */
    private static char chunkSuffix = 'A';
    public static int entryCount = -1;
    public static int entryVersion = -1;
    private static boolean initialized = false;
    public static byte[] entryFlagBytes = null;
    private static String chunkPrefix = null;

    /**
     * Rewinds the data to its start. In memory mode the chunk files
     * (prefix plus 'A', 'B', ...) are loaded whole on first use; otherwise
     * the chunked stream state is reset.
     */
    public static void resetStream() {
        // In memory mode only the first call loads; with the stream open in streamed mode only the
        // position is rewound.
        if (inMemory || !streamOpen) {
            if (inMemory) {
                if (inMemoryData == null) {
                    if (chunkBuffer == null) {
                        chunkBuffer = new byte[256];
                    }
                    chunkIndex = 0;
                    chunkOffset = 0;
                    chunkSuffix = 'A';
                    InputStream in = GameScreen2.openResource(chunkPrefix
                            + chunkSuffix);
                    // Provisional length so the loop runs at least once; the real length is read
                    // from the first block.
                    dataLength = 6;
                    try {
                        dataPosition = 0;
                        boolean headerRead = false;
                        while (dataPosition < dataLength) {
                            // 65536 bytes is 256 blocks of 256, after which the next lettered file
                            // is opened.
                            if (chunkOffset == 65536) {
                                chunkIndex++;
                                chunkOffset = 0;
                                chunkSuffix++;
                                in.close();
                                in = GameScreen2.openResource(chunkPrefix
                                        + chunkSuffix);
                            }
                            in.read(chunkBuffer);
                            if (!headerRead) {
                                // The first three bytes hold the total length
                                dataLength = toUnsigned(chunkBuffer[0]);
                                dataLength += toUnsigned(chunkBuffer[1]) << 8;
                                dataLength += toUnsigned(chunkBuffer[2]) << 16;
                                inMemoryData = new byte[dataLength];
                                headerRead = true;
                            }
                            // The last block copies only what remains: with dataLength 1000 and
                            // dataPosition 768, 232 bytes.
                            int count = Math.min(256, dataLength - dataPosition);
                            System
                                    .arraycopy(chunkBuffer, 0, inMemoryData,
                                            dataPosition, count);
                            chunkOffset += 256;
                            dataPosition += 256;
                        }
                        in.close();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            } else {
                // These values make the first readData open the first file: offset is 0 - (-256) =
                // 256, toSkip is 65536 + 256 - 256 = 65536, so the suffix steps from '@' to 'A',
                // chunkPrefix plus 'A' is opened and one block is read, leaving bufferStart 0.
                bufferStart = -256;
                chunkIndex = -1;
                chunkOffset = 65536;
                chunkSuffix = '@';
                streamOpen = true;
                if (chunkBuffer == null) {
                    chunkBuffer = new byte[256];
                }
                try {
                    chunkStream.read(chunkBuffer);
                } catch (Exception ex) {
                }
            }
            dataPosition = 0;
        } else {
            // The window stays as it is; readData notices that the position is behind bufferStart
            // and reopens.
            dataPosition = 0;
        }
    }

    /**
     * Fills dst from the current position, either from the in-memory copy or
     * through the 256-byte window over the chunk files.
     */
    public static void readData(byte[] dst) {
        if (!inMemory) {
            int length = dst.length;
            // Distance of the read position from the window start; 256 or more means the window is
            // behind.
            int offset = dataPosition - bufferStart;
            if (offset < 0) {
                // Seeking backwards: reopen from the start
                int oldPos = dataPosition;
                // closeStream drops the buffer and resetStream rebuilds the start state, so the
                // saved position is restored afterwards.
                GameScreen2.closeStream();
                GameScreen2.resetStream();
                dataPosition = oldPos;
                offset = dataPosition - bufferStart;
            }
            int dstPos = 0;
            while (true) {
                if (offset >= 256) {
                    // Position inside the current file just after the wanted block; with
                    // chunkOffset 512 and offset 300 it is 556.
                    int toSkip = chunkOffset + offset - 256;
                    if (toSkip >= 65536) {
                        // Target lies in a later chunk file
                        int bufPos = bufferStart - chunkOffset + 256;
                        do {
                            toSkip -= 65536;
                            bufPos += 65536;
                            chunkIndex++;
                            chunkSuffix++;
                        } while (toSkip >= 65536);
                        bufferStart = bufPos - 256;
                        offset = dataPosition - bufferStart;
                        chunkOffset = 0;
                        try {
                            if (chunkStream != null) {
                                chunkStream.close();
                            }
                        } catch (Exception e) {
                        }
                        chunkStream = GameScreen2.openResource(chunkPrefix
                                + chunkSuffix);
                    }
                    // Reads block after block, dropping each, until the target position lies
                    // within the window.
                    do {
                        try {
                            chunkStream.read(chunkBuffer);
                            bufferStart += 256;
                            chunkOffset += 256;
                            offset -= 256;
                        } catch (Exception e) {
                        }
                    } while (offset >= 256);
                }
                // Copies no more than what is left in the window; longer reads loop and pull
                // further blocks.
                int count = Math.min(length, 256 - offset);
                System.arraycopy(chunkBuffer, offset, dst, dstPos, count);
                offset += count;
                dstPos += count;
                dataPosition += count;
                length -= count;
                if (length <= 0) {
                    return;
                }
            }
        } else if (dataPosition < dataLength) {
            System.arraycopy(inMemoryData, dataPosition, dst, 0, dst.length);
            dataPosition = dst.length + dataPosition;
        }
    }

    /**
     * Fills the array in place from the current position and returns the same array.
     */
    public static byte[] decodeBytes(byte[] dst) {
        if (dst != null) {
            GameScreen2.readData(dst);
        }
        return dst;
    }

    public static short[] decodeShorts(short[] dst) {
        if (dst != null) {
            byte buf[] = new byte[dst.length];
            GameScreen2.readData(buf);
            for (int i = 0; i < dst.length; i++) {
                dst[i] = GameScreen2.toUnsigned(buf[i]);
            }
        }
        return dst;
    }

    /**
     * No I/O; a forward move is handled by the next readData.
     */
    public static void skipBytes(int count) {
        dataPosition += count;
    }

    /**
     * Little-endian: bytes 34 12 give 0x1234.
     */
    public static int readUnsignedShort() {
        readData(shortBuffer);
        return (toUnsigned(shortBuffer[0]) | (toUnsigned(shortBuffer[1]) << 8));
    }

    public static int readUnsignedByte() {
        readData(byteBuffer);
        return toUnsigned(byteBuffer[0]);
    }

    /**
     * Also drops chunkBuffer and clears streamOpen, so the next resetStream allocates a new window
     * and starts from the first file.
     */
    public static void closeStream() {
        if (chunkStream != null) {
            try {
                chunkStream.close();
            } catch (Exception e) {
            }
        }
        chunkStream = null;
        chunkBuffer = null;
        streamOpen = false;
        GameScreen2.collectGarbage();
    }

    /**
     * Same order as the columns of texts; indices from findLocaleIndex and selectLocale refer to
     * this array.
     */
    public static final String localeCodes[] = {
        "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"
    };

    static boolean loaded = false;

    /**
     * Filled by selectLocale, one entry per localeCodes entry.
     */
    static boolean localeEnabled[];

    static int localeCount;

    /**
     * Set by playSound when a sound is requested.
     */
    static long lastSoundTime;
}
