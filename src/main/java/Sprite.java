/*
 * Turns sprite entries from the GameScreen2 data into drawable frames: load reads the palette
 * table and sizes the static per-entry arrays, so it has to run before create, which reads one
 * entry through readSprite. Frame data is run-length coded; decodeFrame reads it, and encodeFrame
 * re-packs raw or shared-size data into the mode-1 form that paint expects. Decoded codes pass
 * through an optional per-entry index table and then through a 15-bit palette, which getPalette
 * recolors and keeps in a shared 16-slot cache aged by nextStamp. Without the per-draw cache every
 * frame is decoded once into pixelBuffers, and finish turns them into Images. With the cache,
 * paint decodes a frame only when its slot key misses and draws it with drawRGB or with a slot
 * Image through drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes run-length frame data from GameScreen2 entries and recolors it through 15-bit
 * palettes held in a shared 16-slot cache. It draws either from prebuilt frames or, when flags[2]
 * is set, from a per-sprite cache of decoded buffers or Images keyed by draw flags and tint.
 */
public class Sprite {
    /**
     * Per palette, the stored entry count minus one, kept as a byte and read unsigned. getPalette
     * adds one back to size its color array.
     */
    private static byte[] paletteCounts;
    /**
     * Color arrays for the 16 palette cache slots. Slot i belongs to cacheInfo[i], and lookupCache
     * returns the array itself, not a copy.
     */
    static int[][] cachedPalettes;
    /**
     * Per cache slot: [0] an age stamp from nextStamp, [1..3] the red, green and blue factors, [4]
     * the packed blend bit and alpha, [5] the palette index. cachedPalettes holds the colors for
     * the same slot.
     */
    static int[][] cacheInfo;
    /**
     * paint indexes this with the low four draw-flag bits (aFlags & 15) to get the transform
     * argument for Graphics.drawRegion when it draws a cached Image.
     */
    static final int[] FLIP_ORDER = {0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5};
    /**
     * Per entry, compressed frame bytes held in memory. appendData builds them up when frames are
     * re-encoded, and readSprite stores a plain copy when the per-draw cache is on.
     */
    private static byte[][] spriteData = null;
    /**
     * Pixel buffer shared by every sprite. ensureScratch replaces it only with a larger one, so
     * its contents are overwritten by whichever sprite draws next.
     */
    private static int[] scratchBuffer = null;
    private static int scratchSize = -1;
    private static byte[][] auxData = null;
    /**
     * Added to entryCount when load sizes the per-entry tables, and used alone as the length of
     * auxData.
     */
    private static int extraSlots = 0;
    /**
     * Per entry, the table that maps decoded codes of indexed (depth below 8) sprites to palette
     * indices.
     */
    private static byte[][] indexBuffers = null;
    /**
     * True when readSprite allocated that entry's index table itself. create clears the table only
     * in that case and only for sprites without the per-draw cache.
     */
    private static boolean[] ownsIndexBuffer = null;
    /**
     * Byte position of each palette's colors in the data, computed by load from the counts.
     */
    private static short[] paletteOffsets = null;
    /**
     * Replaced by load whenever it receives a non-negative scale.
     */
    private static int unitScale = 128;
    /**
     * Per entry, raw draw-offset bytes: two signed bytes per offset, or three bytes holding two
     * 12-bit values when the wide flag is set.
     */
    static byte[][] drawOffsets = null;
    /**
     * Per entry, where each frame's data starts. The value is relative to spriteData when the data
     * was copied or re-encoded, and to the entry's data section otherwise.
     */
    private static int[][] frameStarts = null;
    /**
     * Distance from an entry's start to its frame data. paint adds it when decoding straight from
     * inMemoryData.
     */
    private static short[] dataOffsets = null;
    private static boolean unusedFlag = false;
    static int defaultWidth = 240;
    static int defaultHeight = 320;
    /**
     * Key buffer filled by buildKey and returned as is. The same array is reused by every call, so
     * a key must be used before the next buildKey.
     */
    static short[] scratchShorts = new short[10];
    /**
     * paint skips a sprite whose box falls fully outside these bounds, unless bit 32768 is set in
     * its draw flags.
     */
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 240;
    static int clipBottom = 320;
    /**
     * Set by findSlot. It is false only when a cached buffer with the same key was found,
     * so paint may skip decoding.
     */
    static boolean needsRedraw = true;
    /**
     * Slot found by the last cache scan, or -1. Callers read it right after getPalette to
     * remember that slot as a hint.
     */
    static int lastCacheIndex = -1;
    /**
     * Counter behind nextStamp. It stays within 1..127 and restarts at 32 after every rescale.
     */
    static byte cacheStamp = 0;
    /**
     * Entry number in the GameScreen2 index. It selects this sprite's row in every static
     * per-entry table.
     */
    int index;
    /**
     * Width and height pairs, one per frame, or a single shared pair when flags[0] is set. With
     * flags[12] a final pair after the per-frame pairs holds the overall box size.
     */
    private short[] sizes = null;
    /**
     * Decoded ARGB frames, used when the per-draw cache is off. finish may append transformed
     * copies at the offsets held in params[8..10], or turn all frames into Images and drop the
     * array.
     */
    private int[][] pixelBuffers = null;
    /**
     * One int array per cache slot: first the pixels, then an age stamp at index len, then a
     * 10-value key at len+1..len+10, then one spare int. A -1 at len+1 marks a slot that has never
     * been used.
     */
    private int[][] slotCache = null;
    private Image[] images = null;
    /**
     * Red, green, blue and alpha factors stored by setTint when the per-draw cache is on. paint
     * applies them through the palette at decode time.
     */
    private int[] tint = null;
    /**
     * Indexes used: 0 frame count, 1 modality bits, 2 compression mode, 3 sc, 4 slot count
     * (negative for Image slots), 5 a key field, 6 and 11 palette cache hints for the tinted and
     * untinted palettes, 7 the findSlot clock, 8..10 buffer offsets of the transformed copies made
     * in finish.
     */
    private short[] params = new short[12];
    /**
     * Indexes used: 0 one shared size, 1 Image slots, 2 per-draw cache, 4 build Images, 5
     * finished, 6 wide offsets, 7 mark data follows frames, 8 indexed codes, 9 data re-encoded
     * into spriteData, 10 per-frame offsets, 11 a single offset, 12 overall box size, 13 read by
     * paint with inMemory.
     */
    private boolean[] flags = new boolean[14];
    /**
     * Deferred per-decode steps used with the per-draw cache. Each holds a kind in [0] and a
     * target frame in [1], where 16384 means every frame. Kind 1 carries flip bits in [2]; finish
     * runs kind 5 entries and then removes them.
     */
    short[][] commands = null;
    Object lock = null;
    private static final byte[] PNG_HEAD = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127};
    private static final byte[] PNG_TAIL = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    static int[] scaleSteps = {368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229};
    static int[] spareTable = null;
    static int[] spareTable2 = null;

    /**
     * Returns the 4-bit code at nibble position pos, counted from byte start. Even positions take
     * the low nibble and odd positions the high one. Example: byte 0xA3 gives 3 at position 0 and
     * 10 at position 1.
     */
    static byte readNibble(byte[] data, int start, int pos) {
        return (pos & 1) == 0 ? (byte) (data[(pos >> 1) + start] & 15) : (byte) (((data[(pos >> 1) + start] + 256) >> 4) & 15);
    }

    /**
     * Recolors one ARGB pixel. With bit 128 of flags the color is replaced by the clamped factors.
     * Otherwise, without bit 16, each channel is scaled by its factor, with 256 as identity; with
     * bit 16, matrix mixing is used. Alpha is always scaled by a, and the result is capped at 255
     * per channel.
     */
    private static int blendPixel(int pixel, int flags, int r, int g, int b, int a) {
        int alpha;
        int blue;
        int green;
        int red;
        // Fixed-color mode. Alpha is shifted left by 8 so that it lands on the same product scale
        // as the other paths, whose cap and shift follow.
        if ((flags & 128) != 0) {
            red = r > 255 ? 255 : r;
            green = g > 255 ? 255 : g;
            blue = b > 255 ? 255 : b;
            alpha = (a > 255 ? 255 : a) << 8;
        } else {
            // Unpacks the channels in ARGB order, from blue in the low byte up to alpha in the top
            // byte.
            int origBlue = pixel & 255;
            int prePixel = pixel >> 8;
            int origGreen = prePixel & 255;
            prePixel >>= 8;
            int origRed = prePixel & 255;
            int origAlpha = (prePixel >> 8) & 255;
            // Multiply mode, where a factor of 256 leaves a channel unchanged. Example: red 200
            // with factor 128 gives 25600 >> 8 = 100. The 65280 cap keeps every result at 255 or
            // below.
            if ((flags & 16) == 0) {
                int redBlend = origRed * r;
                if (redBlend > 65280) {
                    redBlend = 65280;
                }
                int greenBlend = origGreen * g;
                if (greenBlend > 65280) {
                    greenBlend = 65280;
                }
                int blueBlend = origBlue * b;
                if (blueBlend > 65280) {
                    blueBlend = 65280;
                }
                blue = blueBlend >> 8;
                red = redBlend >> 8;
                green = greenBlend >> 8;
                alpha = origAlpha * a;
            } else {
                // each of r, g, b carries a row of a 3x3 color matrix plus an invert bit
                int r2 = ((r >> 21) & 240) + origRed;
                // (g >> 21) & 240 takes bits 25..28 of the factor as an offset in steps of 16,
                // added to that source channel before mixing.
                int g2 = origGreen + ((g >> 21) & 240);
                int b2 = origBlue + ((b >> 21) & 240);
                // Output red sums bits 16..23 of r, g and b, each times the offset source channel;
                // green uses bits 8..15 and blue bits 0..7. A coefficient of 32 is identity, since
                // 255 * 32 = 8160 and 8160 >> 5 = 255.
                int combinedRed = (((r >> 16) & 255) * r2) + (((g >> 16) & 255) * g2) + (((b >> 16) & 255) * b2);
                if (combinedRed > 8160) {
                    combinedRed = 8160;
                }
                red = combinedRed >> 5;
                // Bit 24 of each factor inverts the matching output channel.
                if ((16777216 & r) > 0) {
                    red = 255 - red;
                }
                int combinedGreen = (((r >> 8) & 255) * r2) + (((g >> 8) & 255) * g2) + (((b >> 8) & 255) * b2);
                if (combinedGreen > 8160) {
                    combinedGreen = 8160;
                }
                green = combinedGreen >> 5;
                if ((16777216 & g) > 0) {
                    green = 255 - green;
                }
                int combinedBlue = (r2 * (r & 255)) + ((g & 255) * g2) + ((b & 255) * b2);
                if (combinedBlue > 8160) {
                    combinedBlue = 8160;
                }
                blue = combinedBlue >> 5;
                if ((16777216 & b) > 0) {
                    blue = 255 - blue;
                }
                alpha = origAlpha * a;
            }
        }
        // Alpha is a product of two 0..255 scales (up to 65280), so the cap and the shift by 8
        // bring it back to one byte.
        if (alpha > 65280) {
            alpha = 65280;
        }
        int newAlpha = alpha >> 8;
        // A visible result always has its lowest alpha bit, bit 24 of the pixel, set. transformAll
        // recolors only pixels with that bit, so blended pixels stay open to later tints.
        if (newAlpha > 0) {
            newAlpha |= 1;
        }
        return (newAlpha << 24) + (red << 16) + (green << 8) + blue;
    }

    // Run-length decoder; bit 0 of modeFlags selects packed 4-bit codes.
    public static int decodeFrame(byte[] data, int totalPixels, byte[] outBytes, int dataStart, int outOffset, short[] unusedCodes, int[] outInts, int modeFlags, int compressionMode) {
        // Control codes: a value at or below maxRunLength means a run of value+2 copies of the
        // next entry, and a value above it means value-maxRunLength literal entries follow.
        // Example in byte mode: control 5 gives 7 copies, control 130 gives 3 literals. The result
        // goes to outBytes when that is non-null, otherwise to outInts.
        int maxRunLength = 127;
        boolean indexingMode = (modeFlags & 1) > 0;
        int startIdx;
        // In nibble mode every index is a nibble position counted from dataStart, so reading
        // starts at 0; in byte mode the indexes are absolute.
        if (indexingMode) {
            startIdx = 0;
            maxRunLength = 7;
        } else {
            startIdx = dataStart;
        }
        boolean toBytes = outBytes != null;
        int count;
        int readIdx;
        // In mode 1 the first control is read ahead. If it is 255 (15 in nibble mode), the rest of
        // the frame is stored uncompressed, and decoding switches to the raw path.
        if (compressionMode == 1) {
            readIdx = startIdx + 1;
            if (indexingMode) {
                count = readNibble(data, dataStart, startIdx);
                if (count == 15) {
                    compressionMode = 0;
                }
            } else {
                count = GameScreen2.toUnsigned(data[startIdx]);
                if (count == 255) {
                    compressionMode = 0;
                }
            }
        } else {
            count = 0;
            readIdx = startIdx;
        }
        int end;
        if (compressionMode == 0) {
            if (!toBytes) {
                // Raw path: exactly totalPixels entries are copied with no control codes.
                int limit = totalPixels + outOffset;
                if (indexingMode) {
                    for (; outOffset < limit; outOffset++) {
                        outInts[outOffset] = readNibble(data, dataStart, readIdx);
                        readIdx++;
                    }
                } else {
                    for (; outOffset < limit; outOffset++) {
                        outInts[outOffset] = data[readIdx] & 255;
                        readIdx++;
                    }
                }
                end = readIdx;
            } else if (indexingMode) {
                int limit = totalPixels + outOffset;
                for (; outOffset < limit; outOffset++) {
                    outBytes[outOffset] = readNibble(data, dataStart, readIdx);
                    readIdx++;
                }
                end = readIdx;
            } else {
                System.arraycopy(data, readIdx, outBytes, outOffset, totalPixels);
                end = readIdx + totalPixels;
            }
        } else if (!toBytes) {
            // run holds the current control code; every iteration of the loop handles one control
            // and its data.
            int run = count;
            if (indexingMode) {
                while (true) {
                    if (run > maxRunLength) {
                        // Literal block. Example in nibble mode: control 10 copies 10 - 7 = 3
                        // codes.
                        int runLength = run - maxRunLength;
                        do {
                            outInts[outOffset++] = readNibble(data, dataStart, readIdx++);
                        } while (--runLength > 0);
                        end = readIdx;
                    } else {
                        // Run block. Control 0 already means two copies, so lengths run from 2 up
                        // to maxRunLength + 2.
                        run += 2;
                        byte value = readNibble(data, dataStart, readIdx);
                        end = readIdx + 1;
                        do {
                            outInts[outOffset++] = value;
                        } while (--run > 0);
                    }
                    // Decoding stops once the output count reaches totalPixels, so no control is
                    // read past the frame's last block.
                    if (outOffset == totalPixels) {
                        break;
                    }
                    // The next control sits right after the data just consumed, and its own data
                    // starts one position later.
                    run = readNibble(data, dataStart, end);
                    readIdx = end + 1;
                }
            } else {
                while (true) {
                    if (run > maxRunLength) {
                        int runLength = run - maxRunLength;
                        do {
                            outInts[outOffset++] = data[readIdx++] & 255;
                        } while (--runLength > 0);
                        end = readIdx;
                    } else {
                        run += 2;
                        end = readIdx + 1;
                        int value = data[readIdx] & 255;
                        while (run > 0) {
                            outInts[outOffset] = value;
                            run--;
                            outOffset++;
                        }
                    }
                    if (outOffset == totalPixels) {
                        break;
                    }
                    run = data[end] & 255;
                    readIdx = end + 1;
                }
            }
        } else {
            int run = count;
            while (true) {
                if (run <= maxRunLength) {
                    run += 2;
                    byte value;
                    if (indexingMode) {
                        value = readNibble(data, dataStart, readIdx);
                    } else {
                        // In byte mode the signed byte is stored unchanged, so the output holds
                        // the same bits as the input.
                        value = data[readIdx];
                    }
                    end = readIdx + 1;
                    do {
                        outBytes[outOffset++] = value;
                    } while (--run > 0);
                } else {
                    int runLength = run - maxRunLength;
                    if (indexingMode) {
                        do {
                            outBytes[outOffset++] = readNibble(data, dataStart, readIdx++);
                        } while (--runLength > 0);
                        end = readIdx;
                    } else {
                        // Literal blocks in byte mode go straight into outBytes with one
                        // arraycopy.
                        System.arraycopy(data, readIdx, outBytes, outOffset, runLength);
                        end = readIdx + runLength;
                        outOffset += runLength;
                    }
                }
                if (outOffset == totalPixels) {
                    break;
                }
                if (indexingMode) {
                    run = readNibble(data, dataStart, end);
                } else {
                    run = data[end] & 255;
                }
                readIdx = end + 1;
            }
        }
        // The conversion rounds a half-used byte up. Example: ending at nibble 5 gives (5 + 1) >>
        // 1 = 3 bytes past dataStart.
        if (indexingMode) {
            // convert the nibble position back into a byte offset
            end = ((end + 1) >> 1) + dataStart;
        }
        return end;
    }

    /**
     * Writes the mode-1 form that decodeFrame reads: runs of 2 to maxRunLength + 2 equal values as
     * control (length - 2) plus the value, and other values as literal blocks with control
     * maxRunLength + count. It returns the end index in encoded. In nibble mode each entry is
     * first written one per byte and packed at the end.
     */
    public static int encodeFrame(byte[] data, byte[] encoded, int dataStart, int encStart, int totalPixels, int modeFlags, int compressionMode) {
        if (totalPixels == 0) {
            return 0;
        }
        int maxRunLength = 127;
        if ((modeFlags & 1) > 0) {
            maxRunLength = 7;
        }
        int runLimit = maxRunLength + 2;
        int dataEnd = totalPixels + dataStart;
        int encIdx = encStart;
        // The first literal block is capped one lower than later blocks. That keeps its control at
        // 254 or below (14 in nibble mode), so it can never be the 255 or 15 that decodeFrame
        // reads as an uncompressed frame.
        int literalLimit = (maxRunLength + 1) - 1;
        // Length of the run just written, or 0 after a literal block. A value of 2 lets the next
        // literal block absorb that two-value run.
        int lastRun = 0;
        int srcIdx = dataStart;
        do {
            // Example: with two values left, the block gets control maxRunLength + 2, which is 129
            // in byte mode.
            if (dataEnd - srcIdx < 3) {
                // fewer than three values left: write them as a final literal block
                encoded[encIdx] = GameScreen2.toByte(maxRunLength + dataEnd - srcIdx);
                encIdx++;
                do {
                    encoded[encIdx++] = data[srcIdx++];
                } while (srcIdx < dataEnd);
                break;
            }
            if (data[srcIdx] != data[srcIdx + 1]) {
                int headerIdx;
                int numUnique;
                // The previous run was written as control 0 then its value. The value is copied
                // one slot to the right and the header takes the control's place, so the block
                // starts with two copies of that value.
                if (lastRun == 2) {
                    // merge the preceding two-value run into this literal block
                    encoded[encIdx] = encoded[encIdx - 1];
                    headerIdx = encIdx - 2;
                    numUnique = 2;
                } else {
                    numUnique = 0;
                    headerIdx = encIdx;
                }
                encIdx++;
                while (true) {
                    encoded[encIdx++] = data[srcIdx++];
                    numUnique++;
                    // A literal block ends at the cap, at the end of the data, or where at least
                    // three equal values begin. A lone equal pair is absorbed into the literal
                    // block.
                    if ((numUnique >= literalLimit || srcIdx >= dataEnd || data[srcIdx] == data[srcIdx + 1])
                            && (numUnique + 1 >= literalLimit || srcIdx + 1 >= dataEnd || data[srcIdx + 1] == data[srcIdx + 2])) {
                        break;
                    }
                }
                encoded[headerIdx] = GameScreen2.toByte(maxRunLength + numUnique);
                literalLimit = maxRunLength + 1;
                lastRun = 0;
            } else {
                lastRun = 1;
                // The run grows while values match, up to runLimit. Example in byte mode: 200
                // equal values give a run of 129 (control 127) and then a new control for the
                // remaining 71.
                while (++lastRun < runLimit && srcIdx + lastRun < dataEnd && data[srcIdx] == data[srcIdx + lastRun]) {
                }
                srcIdx += lastRun;
                encoded[encIdx++] = GameScreen2.toByte(lastRun - 2);
                encoded[encIdx++] = data[srcIdx - 1];
            }
        } while (srcIdx < dataEnd);
        if ((modeFlags & 1) > 0) {
            // pack pairs of 4-bit codes into single bytes
            encoded[encIdx] = 0;
            // Entries are packed low nibble first, so readNibble returns them in order. Example:
            // entries 3 then 10 become byte 0xA3. The zero written before counting pads an odd
            // count.
            int pairs = (encIdx - encStart + 1) >> 1;
            int readPos = encStart;
            for (int groupIdx = 0; groupIdx < pairs; groupIdx++) {
                encoded[encStart] = (byte) (encoded[readPos + 1] << 4 | encoded[readPos] & 15);
                readPos += 2;
                encStart++;
            }
            encIdx = encStart;
        }
        return encIdx;
    }

    /**
     * Builds a sprite without the per-draw cache unless the modality turns it on.
     */
    static Sprite create(int index, int modality) {
        return create(index, modality, -1, -1);
    }

    /**
     * An sc below 80 turns on the per-draw cache (flags[2]). From 48 it prepares slotCount slots,
     * from 24 a quarter of them (at least 1), and below 24 none. A slotCount of -1 means a quarter
     * of the frame count. Example: 20 frames with sc 30 give 20>>2 = 5, then 5>>2 = 1 slot.
     */
    static Sprite create(int index, int modality, int sc, int slotCount) {
        return create(index, modality, sc, slotCount, null);
    }

    /**
     * Entries whose flag is -2 are returned empty, with nothing read. Otherwise readSprite loads
     * the data, applyCommands applies the modality bits as flips, and slots are prepared as the sc
     * rules select. Modality bit 32 also turns on the per-draw cache.
     */
    private static Sprite create(int index, int modality, int sc, int slotCount, byte[] extraData) {
        boolean quarterSlots;
        boolean allSlots;
        GameScreen2.collectGarbage();
        Sprite sprite = new Sprite();
        sprite.params[3] = (short) sc;
        sprite.params[1] = (short) modality;
        boolean atlasMode = (modality & 32) > 0;
        if (atlasMode) {
            sprite.flags[2] = true;
        }
        boolean disabled = GameScreen2.getEntryFlag(index) == -2;
        sprite.index = index;
        if (sc >= 0) {
            int effectiveSc = sc * unitScale;
            if (sc < 80) {
                sprite.flags[2] = true;
                if (sc >= 48) {
                    allSlots = true;
                    quarterSlots = false;
                } else if (sc >= 24) {
                    allSlots = false;
                    quarterSlots = true;
                } else {
                    quarterSlots = false;
                    allSlots = false;
                }
            } else {
                quarterSlots = false;
                allSlots = false;
            }
        } else {
            quarterSlots = false;
            allSlots = false;
        }
        // flags[4] is set for every sprite built here, so finish turns the decoded frames of
        // uncached sprites into Images.
        boolean useImages = true;
        if (useImages) {
            sprite.flags[4] = true;
        }
        if (!disabled) {
            sprite.readSprite();
            sprite.applyCommands(modality);
            if (slotCount == -1) {
                slotCount = sprite.getFrameCount() >> 2;
            }
            if (allSlots) {
                sprite.prepare(slotCount);
            }
            if (quarterSlots) {
                int quarter = slotCount >> 2;
                sprite.prepare(quarter < 1 ? 1 : quarter);
            }
            GameScreen2.collectGarbage();
            // Uncached sprites have already mapped their codes through the index table in
            // readSprite, so a table this sprite allocated can be released.
            if (!sprite.flags[2] && ownsIndexBuffer[sprite.index]) {
                indexBuffers[sprite.index] = null;
            }
        }
        return sprite;
    }

    static void appendData(int entry, byte[] src, int length) {
        appendData(entry, src, 0, length);
    }

    /**
     * Appends length bytes from src[srcStart] to the data of entry. Every call reallocates and
     * copies the existing bytes.
     */
    static void appendData(int entry, byte[] src, int srcStart, int length) {
        // dest is the old length, so the new bytes start right after the existing ones.
        int dest;
        if (spriteData[entry] != null) {
            dest = spriteData[entry].length;
            byte[] grown = new byte[dest + length];
            System.arraycopy(spriteData[entry], 0, grown, 0, dest);
            spriteData[entry] = grown;
        } else {
            spriteData[entry] = new byte[length];
            dest = 0;
        }
        int i5 = 0;
        while (i5 < length) {
            spriteData[entry][dest] = src[srcStart + i5];
            i5++;
            dest++;
        }
        GameScreen2.collectGarbage();
    }

    /**
     * Keeps the current unitScale.
     */
    static void load(String str) {
        load(str, -1);
    }

    /**
     * A non-negative scale replaces unitScale. Reads the per-palette entry counts that follow the
     * 6-byte header and the 4-byte entry table, then derives where each palette's colors start.
     */
    static void load(String str, int scale) {
        if (scale >= 0) {
            unitScale = scale;
        }
        GameScreen2.loadIndex(str);
        // Skips a 6-byte header and one 4-byte entry per index entry to reach the palette counts.
        GameScreen2.seekTo((GameScreen2.entryCount * 4) + 6);
        paletteCounts = new byte[GameScreen2.entryVersion];
        paletteOffsets = new short[GameScreen2.entryVersion];
        GameScreen2.decodeBytes(paletteCounts);
        // Palette colors follow the count bytes, one count byte per palette.
        int offset = (GameScreen2.entryCount << 2) + 6 + GameScreen2.entryVersion;
        for (int palette = 0; palette < GameScreen2.entryVersion; palette++) {
            // Stored counts are one above the value kept. A stored 0 wraps to 255, which getPalette
            // reads as 256 entries.
            paletteCounts[palette] = (byte) (paletteCounts[palette] - 1);
            paletteOffsets[palette] = (short) offset;
            // Each kept color is two bytes. Example: a stored count of 5 is kept as 4, so the next
            // palette starts 8 bytes later, and getPalette builds 5 entries with entry 0
            // transparent.
            offset += GameScreen2.toUnsigned(paletteCounts[palette]) << 1;
        }
        // Every per-entry table is rebuilt, so sprites created before this load keep stale
        // indexes.
        indexBuffers = new byte[GameScreen2.entryCount + extraSlots][];
        ownsIndexBuffer = new boolean[GameScreen2.entryCount + extraSlots];
        spriteData = new byte[GameScreen2.entryCount + extraSlots][];
        drawOffsets = new byte[GameScreen2.entryCount + extraSlots][];
        frameStarts = new int[GameScreen2.entryCount + extraSlots][];
        dataOffsets = new short[GameScreen2.entryCount + extraSlots];
        auxData = new byte[extraSlots][];
        GameScreen2.releaseStreamIfIdle();
        // A new index empties the palette cache, since palette numbers refer to the newly loaded
        // data.
        cachedPalettes = new int[16][];
        cacheInfo = new int[16][];
    }

    static void paintSprite(Graphics g, Sprite s, int x, int y, int aFlags) {
        s.paint(g, x, y, aFlags);
    }

    /**
     * Grows the command list by exactly one entry per call.
     */
    private void addCommand(short[] command) {
        int i;
        if (commands == null) {
            commands = new short[1][];
            i = 0;
        } else {
            i = commands.length;
            short[][] grown = new short[i + 1][];
            System.arraycopy(commands, 0, grown, 0, i);
            commands = grown;
            GameScreen2.collectGarbage();
        }
        commands[i] = command;
    }

    /**
     * Compares the 10-value key stored after the stamp at cache[stampPos] with key. Stored ints are
     * truncated to short, as they were written.
     */
    private boolean matchesKey(short[] key, int[] cache, int stampPos) {
        if (key == null || cache == null) {
            return false;
        }
        for (int i2 = 0; i2 < 10; i2++) {
            if (((short) cache[stampPos + 1 + i2]) != key[i2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the hint slot first and then scans all 16 slots. A hit refreshes that slot's stamp;
     * lastCacheIndex changes only when the scan finds the slot.
     */
    static int[] lookupCache(int slot, int palette, int red, int green, int blue, int alpha, int blendMode) {
        if (slot < 0 || !isCached(slot, palette, red, green, blue, alpha, blendMode)) {
            for (int i = 0; i < 16; i++) {
                if (isCached(i, palette, red, green, blue, alpha, blendMode)) {
                    lastCacheIndex = i;
                    cacheInfo[i][0] = nextStamp();
                    return cachedPalettes[i];
                }
            }
            return null;
        }
        cacheInfo[slot][0] = nextStamp();
        return cachedPalettes[slot];
    }

    private int[] resizeBuffer(int targetW, int targetH, int rw, int rh, int frame, int[] pixels, boolean srcSized) {
        int h = heightOf(frame);
        int w = widthOf(frame);
        if (targetW == -1) {
            targetW = (rw * w) >> 8;
        }
        if (targetH == -1) {
            targetH = (rh * h) >> 8;
        }
        if (targetW != w || targetH != h) {
            int[] res = new int[targetW * targetH];
        }
        return pixels;
    }

    static int[] getPalette(int palette, int red, int green, int blue, int alpha, int slot, int blendMode) {
        int[] pixels = lookupCache(slot, palette, red, green, blue, alpha, blendMode);
        if (pixels == null) {
            int pos;
            byte[] source;
            // When the data is not held in memory, the palette is read from the stream into its
            // own array starting at 0.
            if (!GameScreen2.inMemory) {
                pos = 0;
                source = null;
            } else {
                pos = paletteOffsets[palette];
                source = GameScreen2.inMemoryData;
            }
            if (source == null) {
                source = readPalette(palette);
                pos = 0;
            }
            int colorCount = GameScreen2.toUnsigned(paletteCounts[palette]) + 1;
            pixels = new int[colorCount];
            // Factors of 256 with no blend mode leave the colors unchanged, so the blend step is
            // skipped.
            boolean blend = !(red == 256 && green == 256 && blue == 256 && alpha == 256 && blendMode <= 0);
            // Code 0 is always transparent, which is why only colorCount - 1 stored colors are
            // read.
            pixels[0] = 0;
            for (int i = 1; i < colorCount; i++) {
                // Each stored color takes two bytes, low byte first.
                int low = GameScreen2.toUnsigned(source[pos++]);
                int packed = low + (GameScreen2.toUnsigned(source[pos++]) << 8);
                // 15-bit color to opaque 24-bit color
                int color = ((((packed >> 10) & 31) << 3) + 3) + (((((packed >> 5) & 31) << 3) + 3) << 8)
                        + ((((packed & 31) << 3) + 3) << 16) - 16777216;
                // Example: packed 0x001F puts 31 * 8 + 3 = 251 in the red byte and 3 in green and
                // blue. Subtracting 16777216 turns the empty top byte into alpha 255.
                if (blend) {
                    pixels[i] = blendPixel(color, blendMode, red, green, blue, alpha);
                } else {
                    pixels[i] = color;
                }
            }
            // replace an empty slot, otherwise the least recently used one
            int oldest = Integer.MAX_VALUE;
            int target = 0;
            for (int i = 0; i < 16; i++) {
                boolean pick;
                if (cacheInfo[i] == null) {
                    pick = true;
                    // An empty slot drops oldest to a value no stamp can beat, yet a later empty
                    // slot is still picked, so the last empty slot wins.
                    oldest = -2147483647;
                } else if (cacheInfo[i][0] < oldest) {
                    pick = true;
                    oldest = cacheInfo[i][0];
                } else {
                    pick = false;
                }
                target = pick ? i : target;
            }
            if (cacheInfo[target] == null) {
                cacheInfo[target] = new int[6];
            }
            cacheInfo[target][0] = nextStamp();
            // Stores the fields that isCached compares on later lookups.
            cacheInfo[target][5] = GameScreen2.toByte(palette);
            cacheInfo[target][1] = red;
            cacheInfo[target][2] = green;
            cacheInfo[target][3] = blue;
            // The key holds bit 16 of blendMode in its sign and alpha >> 3 in its low 7 bits.
            // Example: alpha 256 gives 32, so alphas 256 to 263 share one cache entry.
            byte key = (byte) (((blendMode & 16) != 0 ? -128 : 0) + ((alpha >> 3) & 127));
            cacheInfo[target][4] = key;
            cachedPalettes[target] = pixels;
            lastCacheIndex = target;
        }
        return pixels;
    }

    /**
     * Reports whether slot cacheIdx holds the palette for these factors. It uses the same key
     * packing as getPalette, and an out-of-range or empty slot never matches.
     */
    static boolean isCached(int cacheIdx, int palette, int red, int green, int blue, int alpha, int blendMode) {
        if (cachedPalettes == null || cachedPalettes.length <= cacheIdx) {
            return false;
        }
        int[] info = cacheInfo[cacheIdx];
        if (info == null || info[5] != palette || info[1] != red || info[2] != green || info[3] != blue) {
            return false;
        }
        byte key = (byte) (((blendMode & 16) != 0 ? -128 : 0) + ((alpha >> 3) & 127));
        return info[4] == key;
    }

    /**
     * Returns the next age stamp. When the counter reaches 127, every stored stamp is divided by 4
     * and the counter restarts at 32. Example: stamps 127 and 100 become 31 and 25, both below the
     * new 32, so newer entries still rank newer.
     */
    static byte nextStamp() {
        if (cacheStamp >= Byte.MAX_VALUE) {
            for (int i = 0; i < 16; i++) {
                if (cacheInfo[i] != null) {
                    cacheInfo[i][0] = cacheInfo[i][0] >> 2;
                }
            }
            cacheStamp = 32;
        } else {
            cacheStamp = (byte) (cacheStamp + 1);
        }
        return cacheStamp;
    }

    /**
     * Reads the given palette from the stream into a new array sized at three bytes per entry.
     */
    static byte[] readPalette(int palette) {
        GameScreen2.seekTo(paletteOffsets[palette]);
        byte[] colors = new byte[(GameScreen2.toUnsigned(paletteCounts[palette]) + 1) * 3];
        GameScreen2.decodeBytes(colors);
        GameScreen2.releaseStreamIfIdle();
        return colors;
    }

    private void allocSlots(int count, int len) {
        this.slotCache = new int[count][];
        for (int i = 0; i < count; i++) {
            // Sized as len pixels, one stamp, ten key values and one spare int.
            this.slotCache[i] = new int[len + 10 + 1];
            this.slotCache[i][len + 1] = -1;
        }
    }

    /**
     * Finds or claims the cache slot for drawing frame with drawFlags, or returns -1
     * when the sprite has no slots. A key match clears needsRedraw. Otherwise an unused slot, or
     * else the least recently used one, is taken and must be redrawn.
     */
    private int findSlot(int drawFlags, int frame) {
        int stampPos;
        needsRedraw = true;
        if (this.slotCache != null) {
            // The stamp sits right after the pixels, so stampPos equals the pixel length given to
            // allocSlots.
            stampPos = (this.slotCache[0].length - 1) - 10;
        } else {
            stampPos = 0;
        }
        if (this.params[4] != 0) {
            short[] key = buildKey(drawFlags, frame);
            // Image-slot mode stores the count as a negative number, so the absolute value is
            // used.
            int slotCount = this.params[4];
            if (slotCount < 0) {
                slotCount = 0 - slotCount;
            }
            // Per-sprite clock, stored as a short and advanced on every lookup.
            this.params[7] = (short) (this.params[7] + 1);
            int slot = -1;
            boolean remapAges = false;
            for (int i2 = 0; i2 < slotCount && slot == -1; i2++) {
                if (matchesKey(key, this.slotCache[i2], stampPos)) {
                    slot = i2;
                }
            }
            if (slot > -1) {
                needsRedraw = false;
            } else {
                needsRedraw = true;
                int maxAge = 0;
                int oldest = 0;
                for (int i3 = 0; i3 < slotCount && slot == -1; i3++) {
                    if (slot < 0) {
                        if (this.slotCache[i3][stampPos + 1] == -1) {
                            slot = i3;
                        } else {
                            // Age is the clock minus the slot's 15-bit stamp. A negative age means
                            // the clock has wrapped past the short range, so 65536 is added and
                            // all stamps are rescaled below. Example: clock -32760 with stamp
                            // 32700 gives -65460 + 65536 = 76.
                            int age = this.params[7] - (this.slotCache[i3][stampPos] & 32767);
                            if (age < 0) {
                                remapAges = true;
                                age += 65536;
                            }
                            if (age > maxAge) {
                                maxAge = age;
                                oldest = i3;
                            }
                        }
                    }
                }
                if (slot < 0) {
                    slot = oldest;
                }
            }
            // The chosen slot gets the current clock and the new key, so the next draw with the
            // same key finds it.
            this.slotCache[slot][stampPos] = this.params[7];
            for (int i4 = 0; i4 < 10; i4++) {
                this.slotCache[slot][stampPos + 1 + i4] = key[i4];
            }
            if (remapAges) {
                for (int i5 = 0; i5 < this.slotCache.length; i5++) {
                    // Quartering and masking every stamp keeps them within 15 bits after the clock
                    // wraps.
                    this.slotCache[i5][stampPos] = (short) ((this.slotCache[i5][stampPos] >> 2) & 16383);
                }
            }
            return slot;
        }
        return -1;
    }

    /**
     * Sizes every slot for the largest frame. Example: frames of 10x20 and 16x16 give slots of 256
     * pixels.
     */
    private void prepareFrames(int count) {
        int frames = getFrameCount();
        int maxPixels = 0;
        for (int m = 0; m < frames; m++) {
            int w = widthOf(m);
            int h = heightOf(m);
            if (maxPixels < w * h) {
                maxPixels = w * h;
            }
        }
        setSlotCache(count, maxPixels);
    }

    /**
     * Key layout: [0] alpha >> 2, [1] the low 16 bits of the frame's data start, [2] the draw
     * flags, [3] params[5], [4..9] the tint factors.
     */
    private short[] buildKey(int drawFlags, int frame) {
        int dataStart = this.frameStarts[this.index][frame];
        this.scratchShorts[0] = 0;
        this.scratchShorts[1] = (short) (dataStart & 65535);
        this.scratchShorts[2] = (short) drawFlags;
        this.scratchShorts[3] = this.params[5];
        if (this.tint != null) {
            this.scratchShorts[0] = (short) ((this.tint[3] >> 2) & 32767);
            // In matrix mode each factor packs bits across all 32 bits, so both halves go into the
            // key; plain factors are stored divided by 4.
            if ((this.params[1] & 16) > 0) {
                this.scratchShorts[4] = (short) this.tint[0];
                this.scratchShorts[5] = (short) (this.tint[0] >> 16);
                this.scratchShorts[6] = (short) this.tint[1];
                this.scratchShorts[7] = (short) (this.tint[1] >> 16);
                this.scratchShorts[8] = (short) this.tint[2];
                this.scratchShorts[9] = (short) (this.tint[2] >> 16);
            } else {
                this.scratchShorts[4] = (short) (this.tint[0] >> 2);
                this.scratchShorts[5] = (short) (this.tint[1] >> 2);
                this.scratchShorts[6] = (short) (this.tint[2] >> 2);
            }
        }
        return this.scratchShorts;
    }

    /**
     * Image mode: each of the count slots holds one Image, and the slot buffers keep only a stamp
     * and key.
     */
    private void allocImages(int count) {
        // A negative count marks Image slots, and findSlot takes its absolute value.
        this.params[4] = (short) (0 - count);
        this.images = new Image[count];
        allocSlots(count, 0);
        this.flags[1] = true;
    }

    private boolean hasExtraSlot() {
        // Counts the size entries readSprite stores: one pair or one pair per frame, plus the
        // overall pair. It is true only when sizes holds more than that.
        int entries = this.flags[0] ? 2 : this.params[0] << 1;
        if (this.flags[12]) {
            entries += 2;
        }
        return this.sizes.length > entries;
    }

    /**
     * Copies a pair taken from the mirrored end of sizes into this frame's pair. Example: with 6
     * entries and frame 0, sizes[0] gets sizes[5] and sizes[1] gets sizes[4].
     */
    private void mirrorSize(int frame) {
        int pos = this.flags[0] ? 0 : frame << 1;
        this.sizes[pos] = this.sizes[this.sizes.length - 1 - pos];
        this.sizes[pos + 1] = this.sizes[this.sizes.length - 2 - pos];
    }

    /**
     * Returns the shared scratch buffer, replacing it only when len exceeds its current size.
     */
    private static int[] ensureScratch(int len) {
        boolean needMore = false;
        if (scratchBuffer == null) {
            needMore = true;
        } else if (scratchSize < len) {
            needMore = true;
        }
        if (needMore) {
            scratchBuffer = new int[len];
            scratchSize = len;
        }
        return scratchBuffer;
    }

    /**
     * With a shared size every frame reports pair 0.
     */
    private int widthOf(int index) {
        return this.flags[0] ? this.sizes[0] : this.sizes[(index << 1)];
    }

    private int heightOf(int index) {
        return this.flags[0] ? this.sizes[1] : this.sizes[(index << 1) + 1];
    }

    /**
     * Reads this entry's header from the stream, then its index table, draw offsets, frame sizes
     * and frame starts. The frame data is then used in place, copied, or re-encoded into mode 1.
     * Without the per-draw cache every frame is then decoded to ARGB in pixelBuffers.
     */
    void readSprite() {
        byte[] working;
        int entryStart = GameScreen2.entryOffsets[this.index];
        GameScreen2.seekTo(GameScreen2.entryOffsets[this.index]);
        int header = GameScreen2.readUnsignedShort();
        // Header bits: low 4 give depth, where below 8 means 4-bit codes; 16 one offset; 32
        // per-frame offsets; 64 wide offsets; 128 mark data; 256 and 512 the compression mode;
        // 1024 per-frame sizes; 2048 an overall box size.
        int depth = header & 15;
        boolean perFrameSizes = (header & 1024) > 0;
        boolean markData = (header & 128) > 0;
        boolean perFrameOffsets = (header & 32) > 0;
        boolean oneOffset = (header & 16) > 0;
        boolean wideOffsets = (header & 64) > 0;
        int compression = (header & 768) >> 8;
        boolean overallSize = (header & 2048) > 0;
        this.params[2] = (short) compression;
        this.flags[0] = !perFrameSizes;
        this.flags[7] = markData;
        this.flags[10] = perFrameOffsets;
        this.flags[11] = oneOffset;
        this.flags[6] = wideOffsets;
        this.flags[12] = overallSize;
        boolean indexed = depth < 8;
        if (indexed) {
            this.flags[8] = true;
            int indexSize = GameScreen2.readUnsignedByte();
            // A table already present for this entry is refilled but not owned, so create will not
            // release it.
            if (indexBuffers[this.index] == null) {
                indexBuffers[this.index] = new byte[indexSize];
                ownsIndexBuffer[this.index] = true;
            } else {
                ownsIndexBuffer[this.index] = false;
            }
            GameScreen2.decodeBytes(indexBuffers[this.index]);
        }
        int numFrames = GameScreen2.readUnsignedShort();
        this.params[0] = (short) numFrames;
        int offsetCount = 0;
        if (perFrameOffsets) {
            offsetCount = numFrames;
        }
        if (oneOffset) {
            offsetCount = 1;
        }
        if (offsetCount > 0) {
            // Wide offsets take three bytes each, and plain ones take two.
            int offsetBytes = wideOffsets ? offsetCount * 3 : offsetCount << 1;
            drawOffsets[this.index] = new byte[offsetBytes];
            GameScreen2.decodeBytes(drawOffsets[this.index]);
        }
        int offset = 0;
        this.frameStarts[this.index] = new int[numFrames];
        if (!perFrameSizes) {
            // all frames share one size: re-encode them into a single buffer
            this.flags[0] = true;
            this.sizes = new short[2];
            short[] sizeBytes = new short[3];
            GameScreen2.decodeShorts(sizeBytes);
            // Sizes are 12-bit: a low byte plus one nibble of the third byte. Example: bytes 0x40,
            // 0x20, 0x12 give width 64 + 512 = 576 and height 32 + 256 = 288.
            this.sizes[0] = (short) (sizeBytes[0] + ((sizeBytes[2] & 15) << 8));
            this.sizes[1] = (short) (((sizeBytes[2] & 240) << 4) + sizeBytes[1]);
            spriteData[this.index] = null;
            byte[] source = GameScreen2.inMemoryData;
            // The data is read in place when it is held in memory, or otherwise copied from the
            // stream up to the entry's end.
            int sourceOffset = GameScreen2.dataPosition;
            if (!GameScreen2.inMemory) {
                source = new byte[getDataEnd() - GameScreen2.dataPosition];
                GameScreen2.decodeBytes(source);
                sourceOffset = 0;
            }
            int wxh = this.sizes[0] * this.sizes[1];
            int wxhxNF = wxh * numFrames;
            byte[] fullWrite = new byte[wxhxNF + 1];
            // All frames are stored as one block of wxh * numFrames values, so they are decoded
            // together and split afterwards.
            int endOffset = decodeFrame(source, wxhxNF, fullWrite, sourceOffset, 0, null, null, indexed ? 1 : 0, this.params[2]);
            byte[] compressedWrite = new byte[((wxh >> 1) * 3) + 8];
            int totalLen = 0;
            for (int i = 0; i < numFrames; i++) {
                // Each frame is re-encoded on its own in mode 1, so frameStarts can point to the
                // start of every frame.
                int size = encodeFrame(fullWrite, compressedWrite, wxh * i, 0, wxh, indexed ? 1 : 0, 1);
                this.frameStarts[this.index][i] = totalLen;
                totalLen += size;
                appendData(this.index, compressedWrite, size);
                // One mark block per frame follows the whole pixel block. Each block runs from
                // endOffset through the first 0xFF byte after it, so the bytes 5, 3, 0xFF make a
                // block of 3, copied right after that frame's encoded data.
                if (this.flags[7]) {
                    int markSize = 0;
                    do {
                        markSize++;
                    } while (source[markSize + endOffset] != -1);
                    markSize++;
                    appendData(this.index, source, endOffset, markSize);
                    endOffset += markSize;
                }
            }
            working = spriteData[this.index];
            // The data now has the encodeFrame format, and flags[9] routes paint to spriteData.
            this.params[2] = 1;
            this.flags[9] = true;
        } else {
            int overallW;
            int overallH;
            if (overallSize) {
                int lowX = GameScreen2.readUnsignedByte();
                int lowY = GameScreen2.readUnsignedByte();
                int high = GameScreen2.readUnsignedByte();
                this.sizes = new short[(numFrames << 1) + 2];
                // The overall box size uses the same 12-bit packing as frame sizes.
                overallW = lowX + ((high & 15) << 8);
                overallH = lowY + ((high & 240) << 4);
            } else {
                this.sizes = new short[numFrames << 1];
                overallW = 0;
                overallH = 0;
            }
            this.flags[0] = false;
            short[] frameEntry = new short[5];
            int position = 0;
            int j = 0;
            int i2 = 0;
            while (i2 < numFrames) {
                GameScreen2.decodeShorts(frameEntry);
                this.sizes[j] = (short) (frameEntry[0] + ((frameEntry[2] & 15) << 8));
                this.sizes[j + 1] = (short) (frameEntry[1] + ((frameEntry[2] & 240) << 4));
                // Each frame entry carries a 16-bit delta that is added before storing. Example:
                // deltas 0, 120 and 80 give starts 0, 120 and 200.
                position += frameEntry[3] + (frameEntry[4] << 8);
                this.frameStarts[this.index][i2] = position;
                i2++;
                j += 2;
            }
            if (overallSize) {
                this.sizes[j] = (short) overallW;
                j++;
                this.sizes[j] = (short) overallH;
            }
            this.dataOffsets[this.index] = (short) (GameScreen2.dataPosition - entryStart);
            // In-memory data is decoded in place, starting at the entry's data section.
            if (GameScreen2.inMemory && !this.flags[9]) {
                offset = entryStart + this.dataOffsets[this.index];
                working = GameScreen2.inMemoryData;
            } else if (spriteData[this.index] == null) {
                working = new byte[getDataEnd() - GameScreen2.dataPosition];
                GameScreen2.decodeBytes(working);
                // With the per-draw cache the copy is kept. Raw (mode 0) frames are re-encoded one
                // by one into mode 1, and frames of zero size are skipped.
                if (this.flags[2]) {
                    spriteData[this.index] = working;
                    if (this.params[2] == 0) {
                        spriteData[this.index] = null;
                        int totalLen2 = 0;
                        for (int i4 = 0; i4 < numFrames; i4++) {
                            int wxh2 = this.sizes[i4 << 1] * this.sizes[(i4 << 1) + 1];
                            if (wxh2 != 0) {
                                byte[] fullWrite2 = new byte[wxh2 + 1];
                                int endOffset2 = decodeFrame(working, wxh2, fullWrite2, this.frameStarts[this.index][i4], 0, null, null, indexed ? 1 : 0, this.params[2]);
                                byte[] compressedWrite2 = new byte[((wxh2 >> 1) * 3) + 8];
                                int size2 = encodeFrame(fullWrite2, compressedWrite2, 0, 0, wxh2, indexed ? 1 : 0, 1);
                                this.frameStarts[this.index][i4] = totalLen2;
                                totalLen2 += size2;
                                appendData(this.index, compressedWrite2, size2);
                                if (this.flags[7]) {
                                    int markSize2 = 0;
                                    do {
                                        markSize2++;
                                    } while (working[markSize2 + endOffset2] != -1);
                                    markSize2++;
                                    appendData(this.index, working, endOffset2, markSize2);
                                    endOffset2 += markSize2;
                                }
                            }
                        }
                        working = spriteData[this.index];
                        this.params[2] = 1;
                    }
                }
            } else {
                working = spriteData[this.index];
            }
        }
        GameScreen2.releaseStreamIfIdle();
        if (!this.flags[2]) {
            this.pixelBuffers = new int[numFrames][];
            // Uncached frames use the untinted palette. Its slot becomes the hint in params[6].
            int[] palette = getPalette(false);
            if (lastCacheIndex >= 0) {
                this.params[6] = (short) lastCacheIndex;
            }
            for (int i6 = 0; i6 < numFrames; i6++) {
                int wdth = widthOf(i6);
                int hght = heightOf(i6);
                int wxh3 = wdth * hght;
                int pos = offset + this.frameStarts[this.index][i6];
                if (wxh3 > 0) {
                    this.pixelBuffers[i6] = new int[wxh3];
                    // decodeFrame returns the position after the frame, which is where that
                    // frame's mark block begins.
                    pos = decodeFrame(working, wxh3, null, pos, 0, null, this.pixelBuffers[i6], indexed ? 1 : 0, this.params[2]);
                }
                if (this.flags[8]) {
                    int pixel = 0;
                    for (int y = 0; y < hght; y++) {
                        for (int x = 0; x < wdth; x++) {
                            // Indexed sprites map every 4-bit code through the entry's table to a
                            // palette index.
                            this.pixelBuffers[i6][pixel] = GameScreen2.toUnsigned(indexBuffers[this.index][this.pixelBuffers[i6][pixel]]);
                            pixel++;
                        }
                    }
                }
                // Mark counts alternate, starting with unmarked pixels, and a zero count toggles
                // again. Example: counts 3 then 2 leave pixels 0..2 unmarked and mark 3..4.
                boolean marked = true;
                int run = 0;
                int pixel = 0;
                for (int y2 = 0; y2 < hght; y2++) {
                    for (int x2 = 0; x2 < wdth; x2++) {
                        int code = this.pixelBuffers[i6][pixel];
                        this.pixelBuffers[i6][pixel] = palette[code];
                        if (this.flags[7] && run != 255) {
                            // alternating runs of marked and unmarked pixels
                            do {
                                if (run < 1) {
                                    marked = !marked;
                                    run = GameScreen2.toUnsigned(working[pos]);
                                    pos++;
                                }
                            } while (run < 1);
                            run--;
                            if (marked) {
                                // Clearing bit 24 keeps marked pixels out of transformAll, so they
                                // keep their base color when the sprite is tinted.
                                this.pixelBuffers[i6][pixel] &= 0xfeffffff;
                            }
                        }
                        pixel++;
                    }
                }
            }
        }
    }

    /**
     * Only cached sprites get slots here, and they get pixel slots rather than Image slots.
     */
    void prepare(int count) {
        if (this.flags[2]) {
            allocate(count, false);
        }
    }

    /**
     * With the per-draw cache the factors are kept for paint, and matrix mode, once on, stays set
     * in params[1]. Without the cache the decoded pixels are recolored at once, so repeated calls
     * compound.
     */
    void setTint(int red, int green, int blue, int alpha, int modality) {
        boolean matrix = (modality & 16) > 0;
        if ((this.params[1] & 16) > 0) {
            matrix = true;
        }
        if (this.flags[2]) {
            if (matrix) {
                this.params[1] |= 16;
            }
            this.tint = new int[4];
            this.tint[0] = red;
            this.tint[1] = green;
            this.tint[2] = blue;
            this.tint[3] = alpha;
            return;
        }
        transformAll(red, green, blue, alpha);
    }

    /**
     * Drops the stored per-draw factors, so the next setTint starts from the untinted frames.
     */
    void resetColors() {
        this.tint = null;
    }

    /**
     * Works in place on a w*h buffer. Bit 256 clears the pixels where row + column is odd, bit 1
     * reverses every row, and bit 2 reverses the row order.
     */
    void applyFlips(int flips, int frame, int[] buffer) {
        int h = heightOf(frame);
        int w = widthOf(frame);
        boolean flipX = (flips & 1) > 0;
        boolean flipY = (flips & 2) > 0;
        if ((flips & 256) > 0) {
            int i = 0;
            for (int j = 0; j < h; j++) {
                for (int k = 0; k < w; k++) {
                    if (((j + k) & 1) == 1) {
                        buffer[i] = 0;
                    }
                    i++;
                }
            }
        }
        if (flipX) {
            int hW = w >> 1;
            int rowStart = 0;
            for (int j2 = 0; j2 < h; j2++) {
                int left = rowStart;
                int right = rowStart + w - 1;
                for (int k2 = 0; k2 < hW; k2++) {
                    int temp = buffer[left];
                    buffer[left] = buffer[right];
                    buffer[right] = temp;
                    left++;
                    right--;
                }
                rowStart += w;
            }
        }
        if (flipY) {
            // Row j swaps with row h - 1 - j one column at a time, and the middle row of an odd
            // height stays put.
            int lastRow = (h - 1) * w;
            for (int k3 = 0; k3 < w; k3++) {
                int rowOffset = 0;
                for (int j3 = 0; j3 < h >> 1; j3++) {
                    int temp = buffer[rowOffset + k3];
                    buffer[rowOffset + k3] = buffer[(k3 + lastRow) - rowOffset];
                    buffer[(k3 + lastRow) - rowOffset] = temp;
                    rowOffset += w;
                }
            }
        }
    }

    /**
     * true gives one Image per slot, and false gives pixel slots sized for the largest frame.
     */
    void allocate(int count, boolean useImages) {
        if (useImages) {
            allocImages(count);
        } else {
            prepareFrames(count);
        }
    }

    /**
     * The arrays themselves are assigned, so both sprites then read and write the same slots and
     * Images.
     */
    void copyFrom(Sprite sprite) {
        this.params[4] = sprite.params[4];
        this.slotCache = sprite.slotCache;
        this.images = sprite.images;
    }

    void paint(Graphics g, int x, int y, int aFlags) {
        paint(g, x, y, 0, aFlags);
    }

    /**
     * Steps: anchor the box, add the stored draw offset (adjusted for mirroring), skip the sprite
     * if it lies outside the clip bounds, then take the pixels from a cache slot, a prebuilt Image
     * or a decoded buffer. Frames of zero size draw nothing.
     */
    void paint(Graphics g, int x, int y, int frame, int aFlags) {
        int w = widthOf(frame);
        if (w * heightOf(frame) == 0) {
            return;
        }
        mark(0);
        mark(10);
        int boxWidth = getWidth(frame);
        int boxHeight = getHeight(frame);
        // Anchor bits: 1024 centers and 2048 right-aligns horizontally; 512 centers and 4096
        // bottom-aligns vertically. The box is the overall size when one is stored.
        if ((aFlags & 7680) > 0) {
            if ((aFlags & 1024) > 0) {
                x -= boxWidth >> 1;
            } else if ((aFlags & 2048) > 0) {
                x -= boxWidth;
            }
            if ((aFlags & 512) > 0) {
                y -= boxHeight >> 1;
            } else if ((aFlags & 4096) > 0) {
                y -= boxHeight;
            }
        }
        int offsetEntry = -1;
        if (this.flags[11]) {
            offsetEntry = 0;
        }
        if (this.flags[10]) {
            offsetEntry = frame;
        }
        // Bit 1 << 30 suppresses the stored offset.
        if (((1073741824 & aFlags) == 0) && offsetEntry >= 0) {
            int dx;
            int dy;
            if (this.flags[6]) {
                // 12-bit signed offsets packed in three bytes
                int pos = offsetEntry * 3;
                int lowX = GameScreen2.toUnsigned(drawOffsets[this.index][pos]);
                int lowY = GameScreen2.toUnsigned(drawOffsets[this.index][pos + 1]);
                int high = GameScreen2.toUnsigned(drawOffsets[this.index][pos + 2]);
                int rawX = lowX + ((high & 15) << 8);
                int rawY = lowY + ((high & 240) << 4);
                // Example: a raw value of 4090 becomes 4090 - 4096 = -6.
                dx = rawX > 2047 ? rawX - 4096 : rawX;
                dy = rawY > 2047 ? rawY - 4096 : rawY;
            } else {
                int pos = offsetEntry << 1;
                // Plain offsets are signed bytes.
                dx = drawOffsets[this.index][pos];
                dy = drawOffsets[this.index][pos + 1];
            }
            boolean mirrorX = false;
            boolean mirrorY = false;
            boolean swap = false;
            // Mirroring comes from draw bits 1, 2, 4 and 8 and the same modality bits, each
            // toggling the current state. Bit 8 flips both axes, and a swap also toggles the
            // vertical mirror.
            if ((aFlags & 4) > 0) {
                swap = true;
            }
            if ((aFlags & 1) > 0) {
                mirrorX = true;
            }
            if ((aFlags & 2) > 0) {
                mirrorY = true;
            }
            if ((aFlags & 8) > 0) {
                mirrorX = !mirrorX;
                mirrorY = !mirrorY;
            }
            short modality = this.params[1];
            if ((modality & 4) > 0) {
                swap = !swap;
            }
            if ((modality & 1) > 0) {
                mirrorX = !mirrorX;
            }
            if ((modality & 2) > 0) {
                mirrorY = !mirrorY;
            }
            if ((modality & 8) > 0) {
                mirrorX = !mirrorX;
                mirrorY = !mirrorY;
            }
            if (swap) {
                mirrorY = !mirrorY;
            }
            if (this.flags[12]) {
                if (mirrorX) {
                    // With a box, a mirrored offset is measured from the far edge. Example: box
                    // 32, frame 10, dx 4 gives 18. Without a box it gives 0 - 10 - 4 = -14.
                    dx = boxWidth - widthOf(frame) - dx;
                }
                if (mirrorY) {
                    dy = boxHeight - heightOf(frame) - dy;
                }
            } else {
                if (mirrorX) {
                    dx = 0 - widthOf(frame) - dx;
                }
                if (mirrorY) {
                    dy = 0 - heightOf(frame) - dy;
                }
            }
            if (swap) {
                int temp = dx;
                dx = dy;
                dy = temp;
            }
            y += dy;
            x += dx;
        }
        // Bit 32768 skips the clip test; otherwise the box has to overlap the clip rectangle.
        if ((32768 & aFlags) != 0 || (boxWidth + x > clipLeft && y + boxHeight > clipTop && x < clipRight && y < clipBottom)) {
            mark(20);
            int[] pixels;
            boolean drawImage;
            Image image;
            if (this.flags[2]) {
                mark(30);
                int drawFlags = aFlags;
                if (this.flags[1]) {
                    // Image slots drop the low four flip bits from the key, because drawRegion
                    // applies that transform instead.
                    drawFlags = aFlags & (-16);
                }
                int slot = findSlot(drawFlags, frame);
                mark(40);
                int pixelCount;
                if (slot == -1) {
                    mark(50);
                    // A sprite without slots decodes into the shared scratch buffer on every draw.
                    if (hasExtraSlot()) {
                        mirrorSize(frame);
                    }
                    needsRedraw = true;
                    pixelCount = widthOf(frame) * heightOf(frame);
                    pixels = ensureScratch(pixelCount);
                    drawImage = false;
                } else if (this.flags[1]) {
                    mark(60);
                    drawImage = true;
                    pixels = null;
                    pixelCount = -1;
                } else {
                    mark(70);
                    // The slot itself is the decode target; its stamp and key sit past the pixel
                    // count, which drawRGB never reads.
                    pixels = this.slotCache[slot];
                    drawImage = false;
                    pixelCount = -1;
                }
                mark(80);
                if (needsRedraw) {
                    mark(90);
                    if (hasExtraSlot()) {
                        mirrorSize(frame);
                    }
                    if (drawImage) {
                        pixels = ensureScratch(widthOf(frame) * heightOf(frame));
                    }
                    boolean indexed = false;
                    mark(100);
                    if (this.flags[8]) {
                        mark(110);
                        // Indexed sprites whose table has been released are not drawn.
                        if (indexBuffers[this.index] == null) {
                            return;
                        }
                        indexed = true;
                        mark(120);
                    }
                    if (pixelCount == -1) {
                        pixelCount = widthOf(frame) * heightOf(frame);
                    }
                    byte[] working;
                    int start;
                    // Decoding reads spriteData when the data was copied or re-encoded, or else in
                    // place in inMemoryData at entry start + data offset + frame start.
                    if ((!GameScreen2.inMemory && !this.flags[13]) || this.flags[9]) {
                        mark(150);
                        if (spriteData[this.index] == null) {
                            return;
                        }
                        mark(160);
                        working = spriteData[this.index];
                        start = this.frameStarts[this.index][frame];
                    } else {
                        working = GameScreen2.inMemoryData;
                        int frameStart = GameScreen2.entryOffsets[this.index];
                        mark(130);
                        start = frameStart + (this.frameStarts[this.index][frame] + this.dataOffsets[this.index]);
                    }
                    // end points at the frame's mark block.
                    int end = decodeFrame(working, pixelCount, null, start, 0, null, pixels, indexed ? 1 : 0, this.params[2]);
                    mark(170);
                    int[] newPalette = getPalette(true);
                    if (lastCacheIndex >= 0) {
                        this.params[6] = (short) lastCacheIndex;
                    }
                    int[] unlitRecolor = null;
                    // Marked pixels take the untinted palette, so they keep their base color under
                    // a tint.
                    if (this.flags[7]) {
                        unlitRecolor = getPalette(false);
                        if (lastCacheIndex >= 0) {
                            this.params[11] = (short) lastCacheIndex;
                        }
                    }
                    mark(180);
                    int frameWidth = widthOf(frame);
                    int frameHeight = heightOf(frame);
                    mark(190);
                    boolean marked = true;
                    if (this.flags[8]) {
                        int pixel = 0;
                        for (int row = 0; row < frameHeight; row++) {
                            for (int col = 0; col < frameWidth; col++) {
                                mark(200);
                                int code = pixels[pixel];
                                mark(201);
                                pixels[pixel] = GameScreen2.toUnsigned(indexBuffers[this.index][code]);
                                mark(202);
                                mark(203);
                                pixel++;
                                mark(204);
                            }
                        }
                    }
                    int run = 0;
                    int pixel = 0;
                    for (int row = 0; row < frameHeight; row++) {
                        for (int col = 0; col < frameWidth; col++) {
                            mark(210);
                            int code = pixels[pixel];
                            pixels[pixel] = newPalette[code];
                            if (this.flags[7] && run != 255) {
                                do {
                                    if (run < 1) {
                                        marked = !marked;
                                        run = GameScreen2.toUnsigned(working[end]);
                                        end++;
                                    }
                                } while (run < 1);
                                run--;
                                if (marked) {
                                    pixels[pixel] = unlitRecolor[code];
                                }
                            }
                            pixel++;
                        }
                    }
                    mark(220);
                    if (this.commands != null) {
                        for (int j = 0; j < this.commands.length; j++) {
                            mark(230);
                            short[] command = this.commands[j];
                            if (command != null) {
                                // Kind-1 commands reapply their flips for the target frame or for
                                // every frame (16384).
                                if (command[0] == 1) {
                                    mark(240);
                                    short target = command[1];
                                    if (target == 16384 || target == frame) {
                                        mark(250);
                                        applyFlips(command[2], frame, pixels);
                                    }
                                } else if (command[0] == 3) {
                                    mark(280);
                                    short target = command[1];
                                    if (target == 16384 || target == frame) {
                                        mark(290);
                                        short rw = command[2];
                                        short rh = command[3];
                                        mirrorSize(frame);
                                        pixels = resizeBuffer(-1, -1, rw, rh, frame, pixels, true);
                                    }
                                }
                            }
                        }
                    }
                    // The draw-flag flips come last. In Image-slot mode their low bits are already
                    // cleared.
                    applyFlips(drawFlags, frame, pixels);
                    if (drawImage) {
                        mark(300);
                        // The Image stays in the slot and is reused while its key still matches.
                        this.images[slot] = Image.createRGBImage(pixels, widthOf(frame), heightOf(frame), true);
                    }
                }
                if (drawImage) {
                    image = this.images[slot];
                } else {
                    image = null;
                }
                mark(310);
            } else if (this.flags[4] && ((1073741824 & aFlags) == 0)) {
                mark(320);
                image = this.images[frame];
                pixels = null;
                drawImage = true;
            } else {
                mark(330);
                // Bits 1 and 2 select a transformed copy through params[8..10]. Example: aFlags 1
                // uses buffer params[8] + frame, and the plain frame is used when that buffer is
                // empty.
                int variant = ((aFlags & 3) != 0 ? this.params[(aFlags & 3) + 7] : 0) + frame;
                if (variant < this.pixelBuffers.length) {
                    if (this.pixelBuffers[variant] != null) {
                        pixels = this.pixelBuffers[variant];
                    } else {
                        pixels = this.pixelBuffers[frame];
                    }
                } else {
                    pixels = null;
                }
                drawImage = false;
                image = null;
            }
            if (drawImage) {
                mark(350);
                if (image != null) {
                    int transform = FLIP_ORDER[aFlags & 15];
                    mark(371);
                    if (image == null) {
                        mark(372);
                    }
                    g.drawRegion(image, 0, 0, widthOf(frame), heightOf(frame), transform, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (pixels != null) {
                mark(380);
                // widthOf(frame) serves as the scan length, since each decoded frame is stored row
                // by row.
                g.drawRGB(pixels, 0, widthOf(frame), x, y, w, heightOf(frame), true);
            }
        }
    }

    /**
     * Returns colors for this sprite's palette: untinted with all factors at 256, or tinted with
     * the tint factors, where bit 16 of the modality selects matrix mixing. lastCacheIndex is
     * reset first so callers can tell whether the scan found a slot.
     */
    int[] getPalette(boolean tinted) {
        lastCacheIndex = -1;
        // Untinted requests use the hint in params[11] and tinted ones the hint in params[6].
        int slot = this.params[11];
        int red = 256;
        int green = 256;
        int blue = 256;
        int alpha = 256;
        int blendMode = 0;
        if (tinted) {
            slot = this.params[6];
            if (this.tint != null) {
                red = this.tint[0];
                green = this.tint[1];
                blue = this.tint[2];
                alpha = this.tint[3];
                slot = this.params[6];
                blendMode = this.params[1] & 16;
            }
        }
        // The palette number for this entry comes from entryFlagBytes.
        return getPalette(GameScreen2.entryFlagBytes[this.index], red, green, blue, alpha, slot, blendMode);
    }

    /**
     * Returns a new array with every row reversed.
     */
    int[] mirrorRows(int[] buffer, int w, int h) {
        int[] flipped = new int[w * h];
        int rowStart = 0;
        for (int y = 0; y < h; y++) {
            int src = rowStart;
            int dst = (rowStart + w) - 1;
            for (int z = 0; z < w; z++) {
                flipped[dst] = buffer[src];
                dst--;
                src++;
            }
            rowStart += w;
        }
        return flipped;
    }

    /**
     * Only uncached sprites are changed here. When Images are built, kind-5 commands are dropped
     * and each frame becomes an Image whose pixels are released; frames of zero size get null.
     * Otherwise every visible pixel gets bit 24, and transformed copies are appended as the
     * modality selects.
     */
    void finish() {
        int frames;
        this.flags[5] = true;
        if (!this.flags[2]) {
            if (this.flags[4]) {
                if (this.commands != null) {
                    for (int i = 0; i < this.commands.length; i++) {
                        if (this.commands[i] != null && this.commands[i][0] == 5) {
                            this.commands[i] = null;
                        }
                    }
                }
            } else if (!this.flags[2]) {
                frames = this.params[0];
                for (int i2 = 0; i2 < frames; i2++) {
                    for (int j = 0; j < this.pixelBuffers[i2].length; j++) {
                        if (this.pixelBuffers[i2][j] != 0) {
                            this.pixelBuffers[i2][j] |= 16777216;
                        }
                    }
                }
                short modality = this.params[1];
                if (!this.flags[4]) {
                    int bufferCount = frames;
                    // Each selected copy starts one frame count after the previous. Example: 5
                    // frames with bit 8192 set params[8] to 5; the 24576 test also passes, so
                    // params[10] = 10, for 15 buffers.
                    if ((8192 & modality) > 0 || this.params[8] == -1) {
                        this.params[8] = (short) frames;
                        bufferCount = (short) (bufferCount + frames);
                    }
                    if ((16384 & modality) > 0 || this.params[9] == -1) {
                        this.params[9] = (short) bufferCount;
                        bufferCount = (short) (bufferCount + frames);
                    }
                    if ((24576 & modality) > 0 || this.params[10] == -1) {
                        this.params[10] = (short) bufferCount;
                        bufferCount = (short) (bufferCount + frames);
                    }
                    int[][] grown = new int[bufferCount][];
                    for (int i3 = 0; i3 < frames; i3++) {
                        grown[i3] = this.pixelBuffers[i3];
                    }
                    this.pixelBuffers = grown;
                    for (int i4 = 0; i4 < frames; i4++) {
                        applyEffects(i4, modality);
                    }
                    if (this.commands != null) {
                        for (int i5 = 0; i5 < this.commands.length; i5++) {
                            if (this.commands[i5] != null && this.commands[i5][0] == 5) {
                                // Kind-5 commands carry a frame in [1] and effect bits in [2].
                                applyEffects(this.commands[i5][1], this.commands[i5][2]);
                                this.commands[i5] = null;
                            }
                        }
                    }
                }
            }
            if (this.flags[4]) {
                frames = getFrameCount();
                this.images = new Image[frames];
                for (int i6 = 0; i6 < frames; i6++) {
                    int hf = heightOf(i6);
                    int wf = widthOf(i6);
                    Image image = null;
                    if (wf > 0 && hf > 0) {
                        image = Image.createRGBImage(this.pixelBuffers[i6], wf, hf, true);
                        this.pixelBuffers[i6] = null;
                        GameScreen2.collectGarbage();
                    }
                    this.images[i6] = image;
                }
                this.pixelBuffers = null;
                GameScreen2.collectGarbage();
            }
        }
    }

    /**
     * Applies the modality's flip bits to every frame.
     */
    void applyCommands(int flips) {
        addCommandRange(flips, 16384);
    }

    /**
     * A count of 0 turns the per-draw cache off and frees it. Otherwise it allocates count slots of
     * slotSize pixels each.
     */
    void setSlotCache(int count, int slotSize) {
        if (count == 0) {
            this.slotCache = null;
            this.params[4] = 0;
            this.images = null;
            GameScreen2.collectGarbage();
            return;
        }
        this.params[4] = (short) count;
        allocSlots(count, slotSize);
    }

    /**
     * Recolors, in place, only the pixels with bit 24 set, using params[1] as the blend flags.
     */
    void transformAll(int red, int green, int blue, int alpha) {
        int frames = getFrameCount();
        for (int i = 0; i < frames; i++) {
            if (this.pixelBuffers[i] != null) {
                for (int j = 0; j < this.pixelBuffers[i].length; j++) {
                    if ((this.pixelBuffers[i][j] & 16777216) != 0) {
                        this.pixelBuffers[i][j] = blendPixel(this.pixelBuffers[i][j], this.params[1], red, green, blue, alpha);
                    }
                }
            }
        }
    }

    void drawFrame(Graphics g, int x, int y, int frame, int aFlags) {
        paint(g, x, y, frame, aFlags);
    }

    /**
     * Returns a new array with the rows in reverse order.
     */
    int[] flipY(int[] buffer, int w, int h) {
        int size = w * h;
        int[] flipped = new int[size];
        int dstRow = size - w;
        int srcRow = 0;
        for (int y = 0; y < h; y++) {
            int z = 0;
            int dst = dstRow;
            int src = srcRow;
            while (z < w) {
                flipped[dst] = buffer[src];
                z++;
                dst++;
                src++;
            }
            dstRow -= w;
            srcRow += w;
        }
        return flipped;
    }

    void clearCommands() {
        this.commands = null;
    }

    void mark(int point) {
    }

    /**
     * Bit 8192 stores a row-mirrored copy, bit 16384 a vertically flipped copy, and either bit a
     * copy flipped both ways, each at its offset from params[8..10].
     */
    void applyEffects(int frame, int effect) {
        int wd = widthOf(frame);
        int hg = heightOf(frame);
        if ((effect & 8192) > 0) {
            this.pixelBuffers[frame + this.params[8]] = mirrorRows(this.pixelBuffers[frame], wd, hg);
        }
        if ((effect & 16384) > 0) {
            this.pixelBuffers[frame + this.params[9]] = flipY(this.pixelBuffers[frame], wd, hg);
        }
        if ((effect & 24576) > 0) {
            this.pixelBuffers[frame + this.params[10]] = flipY(mirrorRows(this.pixelBuffers[frame], wd, hg), wd, hg);
        }
    }

    /**
     * With the per-draw cache the flips are stored as a kind-1 command and applied at every
     * decode; otherwise pixelBuffers are flipped now. A frame of 16384 means all frames.
     */
    void addCommandRange(int flips, int frame) {
        int start = 0;
        if (this.flags[2]) {
            addCommand(new short[]{1, (short) frame, (short) flips});
        } else {
            if (frame == 16384) {
                frame = getFrameCount() - 1;
            } else {
                start = frame;
            }
            for (int i = start; i <= frame; i++) {
                applyFlips(flips, i, this.pixelBuffers[i]);
            }
        }
    }

    int getHeight() {
        return getHeight(0);
    }

    int getWidth(int frame) {
        // The overall box pair sits right after the per-frame pairs.
        if (this.flags[12]) {
            return this.sizes[this.params[0] << 1];
        }
        return widthOf(frame);
    }

    int getFrameCount() {
        return this.params[0];
    }

    int getHeight(int frame) {
        if (this.flags[12]) {
            return this.sizes[(this.params[0] << 1) + 1];
        }
        return heightOf(frame);
    }

    int getDataEnd() {
        // An entry ends where the next one starts, and the last entry ends at dataLength.
        return this.index >= GameScreen2.entryCount - 1 ? GameScreen2.dataLength : GameScreen2.entryOffsets[this.index + 1];
    }
}
