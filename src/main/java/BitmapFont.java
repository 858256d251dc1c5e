/*
 * Renders text with a bitmap font whose glyph metrics are read from a packed resource and whose
 * glyphs are drawn as frames of a Sprite. Text travels as byte arrays with a four-byte header
 * (wrap width and line count) followed by one byte per character: codes below 128 select ASCII
 * glyphs, and higher codes select extended glyphs or composite entries built from two component
 * glyphs. Strings reach that form through encodeString, and stored records through loadRecords,
 * which reads from the shared static stream set by setDataSource. wrapText inserts soft breaks,
 * and layoutText clips, positions and draws lines, packing width, height and overflow flags into
 * its result. The font must be loaded before the renderer is set up, because colour handling
 * depends on the loaded mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

   /**
    * Shared by all instances and reset before every lookup in loadRecords, so record offsets count
    * from the stream's reset point.
    */
   private static DataInputStream dataStream = null;

   /**
    * Subtracted from each requested id before the id indexes the four-byte offset table.
    */
   private static int dataOffset = 0;

   /**
    * Two chars per composite entry: the even slot holds the character's two-byte UTF-8 form, and
    * the odd slot packs its two component codes, high byte first.
    */
   private char[] charTable = null;

   /**
    * Advance per unsigned text byte, baseOffset included, filled at load for codes from 32 upward;
    * codes with no glyph get 0.
    */
   public byte[] charWidths;

   private int defaultColor = 16777215;

   private int lastChar = 0;

   private Image[] images = null;

   private Random random = new Random();

   /**
    * Count of ASCII glyphs starting at code 32; extended glyph k sits at glyph index firstChar +
    * k.
    */
   private int firstChar;

   private int extendedCharCount;

   private int glyphCount;

   private int charCount;

   /**
    * The first glyphCount entries are glyph widths; the next charCount entries are composite
    * widths computed in loadFont.
    */
   private byte[] glyphWidths;

   /**
    * Vertical offset added to y when a glyph is drawn.
    */
   private byte[] glyphOffsets;

   /**
    * Added to every glyph width to form its advance.
    */
   private int baseOffset;

   private int lineHeight;

   private int extraLineSpacing;

   private int letterSpacing;

   /**
    * Cached copy of the clip last read by saveClip; clipRect intersects against these bounds.
    */
   private int clipX;

   private int clipY;

   private int clipWidth;

   private int clipHeight;

   private int clipRight;

   private int clipBottom;

   public Sprite renderer;

   /**
    * ARGB value built by setTextColors when mode is not 1.
    */
   int color = 16777215;

   /**
    * Top three bits of a font header byte; glyphs are drawn only when it is 1, and it stays -1 if
    * loading fails.
    */
   int mode = -1;

   private int scrollOffset = 0;

   /**
    * Palette 32 takes the prepare branch of initRenderer, and a colour of -1 leaves the tint
    * unset.
    */
   public BitmapFont(int fontId, int spriteId) {
      this.initWithPalette(fontId, spriteId, -1, 32, null);
   }

   /**
    * Returns the glyph's width without baseOffset or spacing; any exception, such as an index past
    * the tables, yields 0, so the pen does not move.
    */
   private int drawChar(Graphics g, int glyph, int x, int y) {
      byte width;
      try {
         width = this.glyphWidths[glyph];
         if(this.mode == 1) {
            this.renderer.drawFrame(g, x, y + this.glyphOffsets[glyph], glyph, 0);
         }
      } catch (Exception e) {
         width = 0;
      }
      return width;
   }

   // Returns the text width in bits 10..19, the height (or the box height) in the low bits and overflow flags above.
   private final int layoutText(Graphics g, byte[] text, int x, int y, int width, int height, int scrollY, int anchor, boolean reserved, boolean jitter) {
      int length = text.length;
      int lineStep = this.lineHeight + this.extraLineSpacing;
      int result;
      // Header-only or shorter text draws nothing.
      if(4 >= length) {
         result = 0;
      } else {
         if(anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
         }
         // Bottom and baseline anchors lift the block by its full height, and vcenter lifts it by
         // half.
         if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= this.getTextHeight(text);
         } else if((anchor & Graphics.VCENTER) != 0) {
            y -= this.getTextHeight(text) >> 1;
         }
         // scrollY moves the lines up while the box stays at y.
         int lineY = y - scrollY;
         // Caches the caller's clip so that clipRect intersects the box with it.
         this.saveClip(g);
         int lineX;
         // With a box width, the horizontal anchor positions the box; otherwise the current clip
         // width stands in for it, and the clip is narrowed only when a height is given.
         if(width > 0) {
            if((anchor & Graphics.RIGHT) != 0) {
               lineX = x - width;
            } else if((anchor & Graphics.HCENTER) != 0) {
               lineX = x - (width >> 1);
            } else {
               lineX = x;
            }
            if(height > 0) {
               this.clipRect(g, lineX, y, width, height);
            } else {
               this.clipRect(g, lineX, y, width, this.clipHeight);
            }
         } else {
            if((anchor & Graphics.RIGHT) != 0) {
               lineX = x - this.clipWidth;
            } else if((anchor & Graphics.HCENTER) != 0) {
               lineX = x - (this.clipWidth >> 1);
            } else {
               lineX = x;
            }
            if(height > 0) {
               this.clipRect(g, lineX, y, this.clipWidth, height);
            }
         }
         // Records the narrowed clip in the cached fields.
         this.saveClip(g);
         int flags;
         int pos;
         if(height > 0) {
            // If even the first line's glyph height cannot fit inside the box, only the
            // hidden-above flag (bit 21) is returned.
            if(lineY >= y + height - (lineStep - this.extraLineSpacing)) {
               return 2097152;
            }
            flags = 0;
            pos = 4;
            // skip the lines scrolled above the box
            while(lineY <= y - lineStep) {
               flags |= 2097152;
               int next;
               // Advances pos to just past the next line break.
               while(true) {
                  next = pos + 1;
                  int ch = text[pos] & 255;
                  if(next >= length || ch == 13 || ch == 10) {
                     break;
                  }
                  pos = next;
               }
               if(next >= length) {
                  return 2097152;
               }
               lineY += lineStep;
               pos = next;
            }
            // A partly visible top line also sets bit 21.
            if(lineY < y) {
               flags |= 2097152;
            }
         } else {
            flags = 0;
            pos = 4;
         }
         int offsetY = 0;
         int maxWidth = 0;
         // For right or centred anchors, the first pass over a line only measures it, and the same
         // byte is then revisited to draw.
         boolean lineStart = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;

         while(pos < length) {
            // Jitter picks a fresh vertical offset for every byte.
            if(jitter) {
               offsetY = this.randomJitter();
            }
            int ch = text[pos] & 255;
            if(!lineStart && ch >= 32) {
               if(ch == 32) {
                  // Spaces advance by glyph 0's width without drawing.
                  lineX += this.glyphWidths[0] + (this.baseOffset + this.letterSpacing);
               } else if(ch < 128) {
                  lineX += this.drawChar(g, ch - 32, lineX, lineY + offsetY) + (this.baseOffset + this.letterSpacing);
               } else {
                  // Bytes from 128 select extended glyph ch - 128, stored at index firstChar + (ch
                  // - 128).
                  ch -= 128;
                  if(ch < this.extendedCharCount) {
                     lineX += this.drawChar(g, ch + this.firstChar, lineX, lineY + offsetY) + (this.baseOffset + this.letterSpacing);
                  } else {
                     // composite character: draw both component glyphs centred on the combined width
                     int composite = ch - this.extendedCharCount;

                     for(int shift = 8; shift >= 0; shift -= 8) {
                        // Takes the high component first, then the low one; component bytes below
                        // 32 are skipped.
                        int part = this.charTable[(composite << 1) + 1] >> shift & 255;
                        if(part >= 32) {
                           if(part < 128) {
                              part -= 32;
                           } else {
                              // Component codes from 128 map to extended glyphs, e.g. 130 with
                              // firstChar 95 becomes glyph 97.
                              part -= 128 - this.firstChar;
                           }

                           if(part < this.glyphCount) {
                              // Centres the component: with composite width 8 and component width
                              // 4, it is drawn 2 pixels right of lineX.
                              this.drawChar(g, part, (this.glyphWidths[this.glyphCount + composite] - this.glyphWidths[part] >> 1) + lineX, lineY);
                           }
                        }
                     }

                     lineX += this.glyphWidths[composite + this.glyphCount] + (this.baseOffset + this.letterSpacing);
                  }
               }
            } else if(lineStart || ch == 10 || ch == 13) {
               // Lines without a left anchor are measured ahead to place their start;
               // left-anchored lines only record how far the pen went.
               if((anchor & Graphics.LEFT) == 0) {
                  int lineWidth;
                  int scan;
                  if(ch < 32) {
                     lineWidth = 0;
                     scan = pos;
                  } else {
                     // At line start the current byte belongs to the line and is counted; at a
                     // break it is not.
                     lineWidth = this.charWidths[text[pos] & 255] + this.letterSpacing;
                     scan = pos;
                  }

                  while(++scan < length && text[scan] != 10 && text[scan] != 13) {
                     lineWidth += this.charWidths[text[scan] & 255] + this.letterSpacing;
                  }

                  // Drops the trailing spacing after the last character: widths 5 and 6 with
                  // baseOffset 1 and letterSpacing 1 give 15 - 2 = 13, exactly where the second
                  // glyph ends.
                  int trimmedWidth = lineWidth - (this.baseOffset + this.letterSpacing);
                  if(trimmedWidth > maxWidth) {
                     maxWidth = trimmedWidth;
                  }

                  if((anchor & Graphics.RIGHT) != 0) {
                     lineX = x - trimmedWidth;
                  } else if((anchor & Graphics.HCENTER) != 0) {
                     lineX = x - (trimmedWidth >> 1);
                  } else {
                     lineX = x;
                  }
               } else {
                  // Measured after the pen has passed the last character, so it includes that
                  // character's trailing spacing.
                  int drawnWidth = lineX - x;
                  if(drawnWidth > maxWidth) {
                     maxWidth = drawnWidth;
                  }

                  lineX = x;
               }

               // The first line was only measured, so this continues without ++pos: its first byte
               // is drawn next and lineY stays put.
               if(lineStart) {
                  lineStart = false;
                  continue;
               }

               lineY += lineStep;
               // Once the next line would start at or below the box bottom, bit 22 marks overflow,
               // and the box height and requested width are returned in place of measured values.
               if(height > 0 && lineY >= y + height) {
                  return 4194304 | flags | height | width << 10;
               }
            }
            ++pos;
         }

         int textWidth;
         // Left-anchored text has not yet recorded its last line, so the pen position competes
         // with maxWidth here.
         if((anchor & Graphics.LEFT) == 0 || (textWidth = lineX - x) <= maxWidth) {
            textWidth = maxWidth;
         }

         // Height runs from y to one line step below the last line's top; when that passes the box
         // bottom, it is replaced by the box height with bit 22.
         result = height > 0 && lineY + lineStep > y + height ? textWidth << 10 | (flags | 4194304 | height) : textWidth << 10 | (flags | lineY + lineStep - y);
      }
      return result;
   }

   /**
    * Turns text bytes back into characters: bytes below 128 map directly, and the others look up a
    * composite entry and unpack its UTF-8 code, e.g. 0xC3A9 gives (0x0300 >> 2) | 0x29 = 233.
    */
   private String decodeString(byte[] text, int offset, int count) {
      char[] chars = new char[count];

      for(int i = 0; i < count; ++i) {
         if((text[offset + i] & 255) < 128) {
            chars[i] = (char)(text[offset + i] & 127);
         } else {
            chars[i] = this.charTable[(text[offset + i] ^ -128) - this.extendedCharCount << 1];
            chars[i] = (char)((chars[i] & '\u1f00') >> 2 | chars[i] & 63);
         }
      }

      return new String(chars);
   }

   /**
    * Must be called before loadRecords or loadEntry, which return null while no stream is set.
    */
   public static void setDataSource(DataInputStream stream, int offset) {
      dataStream = stream;
      dataOffset = offset;
   }

   /**
    * Reads header fields in stream order, then the composite table, glyph widths and glyph
    * offsets; composite widths and charWidths are derived last, so getCharAdvance runs only after
    * glyphWidths is filled.
    */
   private void loadFont(InputStream in) throws IOException {
      int tableIndex = 0;
      // The first two header bytes are skipped.
      in.read();
      in.read();
      this.mode = (in.read() & 255) >> 5;
      this.baseOffset = in.read();
      this.lineHeight = in.read();
      this.firstChar = in.read();
      this.extendedCharCount = in.read();
      // Glyph indices 0..firstChar-1 are ASCII from code 32, followed by extendedCharCount
      // extended glyphs.
      this.glyphCount = this.firstChar + this.extendedCharCount;
      this.charCount = in.read();
      this.charTable = new char[this.charCount << 1];
      byte[] pairs = new byte[this.charCount << 2];
      in.read(pairs);
      this.glyphWidths = new byte[this.glyphCount + this.charCount];
      in.read(this.glyphWidths, 0, this.glyphCount);
      this.glyphOffsets = new byte[this.glyphCount];
      in.read(this.glyphOffsets, 0, this.glyphCount);
      int widthIndex = this.glyphCount;

      // each entry: 16-bit character code followed by the two component characters
      for(int byteIndex = 0; tableIndex < this.charCount << 1; ++widthIndex) {
         char code = (char)(((pairs[byteIndex++] & 255) << 8 | pairs[byteIndex++] & 255) & '\uffff');
         byte first = pairs[byteIndex++];
         byte second = pairs[byteIndex++];
         // A composite is as wide as its wider component; baseOffset is removed because drawing
         // adds it back, as it does for any glyph.
         this.glyphWidths[widthIndex] = (byte)(Math.max(this.getCharAdvance(first), this.getCharAdvance(second)) - this.baseOffset & 255);
         this.charTable[tableIndex++] = code;
         this.charTable[tableIndex++] = (char)(((first & 255) << 8 | second & 255) & '\uffff');
      }

      // Indexed by unsigned text byte; codes below 32 stay 0.
      this.charWidths = new byte[255];

      // Covers ASCII, extended and composite codes, where code 128 + extendedCharCount + c is
      // composite c.
      for(int ch = 32; ch < this.extendedCharCount + 128 + this.charCount; ++ch) {
         this.charWidths[ch] = (byte)(this.getCharAdvance((byte)ch) & 255);
      }

   }

   /**
    * Caches the graphics clip with its right and bottom edges for clipRect.
    */
   private void saveClip(Graphics g) {
      this.clipX = g.getClipX();
      this.clipY = g.getClipY();
      this.clipWidth = g.getClipWidth();
      this.clipHeight = g.getClipHeight();
      this.clipRight = this.clipX + this.clipWidth;
      this.clipBottom = this.clipY + this.clipHeight;
   }

   /**
    * Returns the absolute value modulo 3 minus one, so remainders 0, 1 and 2 give -1, 0 and 1.
    */
   private int randomJitter() {
      int value = this.random.nextInt();
      if(value < 0) {
         value = -value;
      }

      return value % 3 - 1;
   }

   /**
    * Intersects the rectangle with the cached clip, applies it only when the intersection is
    * non-empty and reports whether anything remains; saveClip must run first, or stale bounds are
    * used.
    */
   private boolean clipRect(Graphics g, int x, int y, int width, int height) {
      boolean visible = true;
      int right = x + width;
      if(x < this.clipX) {
         x = this.clipX;
      }

      if(right > this.clipRight) {
         right = this.clipRight;
      }

      if(right > x) {
         int bottom = y + height;
         if(y < this.clipY) {
            y = this.clipY;
         }

         if(bottom > this.clipBottom) {
            bottom = this.clipBottom;
         }

         if(bottom > y) {
            g.setClip(x, y, right - x, bottom - y);
            visible = true;
         } else {
            visible = false;
         }
      } else {
         visible = false;
      }

      return visible;
   }

   private void loadFromResource(int resourceId) {
      try {
         // The font is parsed from the slice of the returned array given by GameScreen2.entryStart
         // and entryLength.
         byte[] data = GameScreen2.readEntry(resourceId);
         this.loadFont(new ByteArrayInputStream(data, GameScreen2.entryStart, GameScreen2.entryLength));
      } catch (Exception e) {
         ;
      }

   }

   public int getLineHeight() {
      return this.lineHeight + this.extraLineSpacing;
   }

   /**
    * Control bytes 0..31 and ASCII codes past the glyph range advance 0; bytes from 128 index
    * (byte & 127) + firstChar, which reaches the composite widths after the extended glyphs.
    */
   int getCharAdvance(byte ch) {
      return ch >= 0 && ch < 32?0:((ch & -128) == 0?(ch - 32 >= this.firstChar?0:this.glyphWidths[ch - 32] + this.baseOffset):this.glyphWidths[(ch ^ -128) + this.firstChar] + this.baseOffset);
   }

   public int drawTextById(Graphics g, int textId, int x, int y, int anchor) {
      return this.drawTextByIdJittered(g, textId, x, y, anchor, false);
   }

   /**
    * Loads the record and returns the width field of the draw result, or 0 when no record is
    * found.
    */
   public int drawTextByIdJittered(Graphics g, int textId, int x, int y, int anchor, boolean jitter) {
      int width = 0;
      byte[] text = this.loadEntry(textId);
      if(text != null && text.length >= 4) {
         width = (this.drawBytesWithFlag(g, text, x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023;
      }

      return width;
   }

   public int drawString(Graphics g, String s, int x, int y, int anchor) {
      return this.drawStringJittered(g, s, x, y, anchor, false);
   }

   public int drawStringAligned(Graphics g, String s, int x, int y, int width, int anchor) {
      return this.drawWrappedString(g, s, x, y, width, anchor, false);
   }

   /**
    * Wraps the encoded copy to the box width and draws it clipped to that width with no height
    * limit; returns the full packed result, not just the width.
    */
   public int drawWrappedString(Graphics g, String s, int x, int y, int width, int anchor, boolean jitter) {
      int result;
      if(s != null && s.length() != 0) {
         byte[] text = this.encodeString(s);
         this.wrapText(text, width);
         result = this.drawBytesWithFlag(g, text, x, y, width, -1, 0, anchor, jitter);
      } else {
         result = 0;
      }

      return result;
   }

   /**
    * Draws unwrapped with no box, so placement follows the current clip, and returns the measured
    * width.
    */
   public int drawStringJittered(Graphics g, String s, int x, int y, int anchor, boolean jitter) {
      int width;
      if(s != null && s.length() != 0) {
         byte[] text = this.encodeString(s);
         width = (this.drawBytesWithFlag(g, text, x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023;
      } else {
         width = 0;
      }

      return width;
   }

   int drawBytes(Graphics g, byte[] text, int x, int y, int width, int height, int scrollY, int anchor) {
      return this.drawBytesWithFlag(g, text, x, y, width, height, scrollY, anchor, false);
   }

   /**
    * Null text draws nothing and returns 0.
    */
   public int drawBytesWithFlag(Graphics g, byte[] text, int x, int y, int width, int height, int scrollY, int anchor, boolean jitter) {
      return text == null?0:this.layoutText(g, text, x, y, width, height, scrollY, anchor, false, jitter);
   }

   // Header bytes 0-1 hold the width the text was last wrapped to, byte 2 the resulting line count.
   public int wrapText(byte[] text, int maxWidth) {
      int lineCount;
      if(text != null && text.length > 4) {
         int length = text.length;
         int wrappedWidth = ((text[0] & 127) << 8) + (text[1] & 255);
         // At the same width as the cached wrap, the stored line count is reused and the bytes are
         // left alone; a fresh zero header with maxWidth 0 also lands here.
         if(wrappedWidth == maxWidth) {
            lineCount = text[2] & 255;
         } else {
            if(wrappedWidth != 0) {
               // undo the previous wrapping
               int i = 4;

               do {
                  // Soft breaks are written as byte 13 over a space, so every 13 becomes a space
                  // again, while byte 10 hard breaks are kept.
                  if(text[i] == 13) {
                     text[i] = 32;
                  }
               } while(++i < length);
            }

            // breakPos holds the last space where a break is allowed; comparing it with lineEnd,
            // the end of the previous line, keeps an old candidate from being reused.
            int breakPos = 0;
            int lineEnd = 0;
            int pos = 4;
            lineCount = 0;

            while(pos < length) {
               int lineWidth = 0;

               // Example with advances of 5 per letter, 3 for a space and maxWidth 20: in "ab cd"
               // the space becomes a candidate, "d" pushes the width to 23, and the space becomes
               // byte 13, giving two lines.
               while(lineWidth < maxWidth && pos < length && text[pos] != 10) {
                  lineWidth += this.charWidths[text[pos] & 255] + this.letterSpacing;
                  // A space followed by '.' never becomes a break.
                  if(text[pos] == 32 && pos + 1 < text.length && text[pos + 1] != 46) {
                     if(lineWidth >= maxWidth) {
                        // When the width runs out at a space followed by one of these marks, the
                        // inner loop ends without taking this space, so the break falls back to an
                        // earlier candidate.
                        if(pos + 1 < length && "!?;:@/-".indexOf(text[pos + 1]) != -1) {
                           ++pos;
                           continue;
                        }

                        breakPos = pos;
                        break;
                     }

                     if(++pos < length) {
                        // A space is a candidate only if the next byte is not one of these marks,
                        // which keeps the mark on the same line as the word before it.
                        if("!?;:@/-".indexOf(text[pos]) == -1) {
                           breakPos = pos - 1;
                        }
                        continue;
                     }
                  }

                  ++pos;
               }

               // Without a usable candidate (a long word, a hard break or the end of text), no
               // byte changes and the next line starts after pos.
               if(lineWidth >= maxWidth && breakPos > lineEnd) {
                  text[breakPos] = 13;
                  lineEnd = breakPos;
               } else {
                  lineEnd = pos;
               }

               pos = lineEnd + 1;
               ++lineCount;
            }

            // Caches the width and line count so that a repeat call with the same width returns
            // early; widths must fit 15 bits, since the read masks the high byte with 127.
            text[0] = (byte)((maxWidth >> 8) & 255);
            text[1] = (byte)(maxWidth & 255);
            text[2] = (byte)(lineCount & 255);
         }
      } else {
         lineCount = 0;
      }

      return lineCount;
   }

   /**
    * The four header bytes are skipped.
    */
   public String decodeText(byte[] text) {
      return this.decodeString(text, 4, text.length - 4);
   }

   /**
    * Uses the same colour for both ends of the tint, at full alpha.
    */
   void setColor(int color) {
      this.setTextColors(color, color, 255, false);
   }

   void setColors(int topColor, int bottomColor, int alpha) {
      this.setTextColors(topColor, bottomColor, 255, false);
   }

   /**
    * The font must load first so that mode is set when initRenderer applies a colour.
    */
   void initWithPalette(int fontId, int spriteId, int color, int palette, BitmapFont source) {
      this.loadFromResource(fontId);
      this.initRenderer(spriteId, color, palette, source);
   }

   void initRenderer(int spriteId, int color, int palette, BitmapFont source) {
      // Palette -1 skips palette setup; otherwise the palette is copied from the source's renderer
      // or prepared from the palette value.
      if(palette == -1) {
         this.renderer = Sprite.create(spriteId, 80);
      } else {
         this.renderer = Sprite.create(spriteId, 48);
         if(source != null) {
            this.renderer.copyFrom(source.renderer);
         } else {
            this.renderer.prepare(palette);
         }
      }

      // A colour of -1 leaves colours untouched; any colour is applied before finish().
      if(color != -1) {
         this.setColor(color);
      }

      this.renderer.finish();
   }

   /**
    * Bit 24 of the top colour requests inversion; in mode 1 each channel is scaled to five bits as
    * (c + 1) >> 3, e.g. 200 becomes 25, and passed to the renderer as a tint.
    */
   void setTextColors(int topColor, int bottomColor, int alpha, boolean reserved) {
      topColor = this.fixColor(topColor);
      bottomColor = this.fixColor(bottomColor);
      int topRed = (topColor >> 16) & 255;
      int topGreen = (topColor >> 8) & 255;
      int topBlue = topColor & 255;
      boolean inverted = false;
      if((topColor & 16777216) > 0) {
         inverted = true;
      }

      int bottomRed = (bottomColor >> 16) & 255;
      int bottomGreen = (bottomColor >> 8) & 255;
      int bottomBlue = bottomColor & 255;
      if(this.mode == 1) {
         ++topRed;
         ++topGreen;
         ++topBlue;
         topRed >>= 3;
         topGreen >>= 3;
         topBlue >>= 3;
         ++bottomRed;
         ++bottomGreen;
         ++bottomBlue;
         bottomRed >>= 3;
         bottomGreen >>= 3;
         bottomBlue >>= 3;
         int invertFlag = inverted?16777216:0;
         this.renderer.resetColors();
         this.renderer.setTint(invertFlag + (topRed << 16) + (topGreen << 8) + topBlue, (bottomRed << 16) + (bottomGreen << 8) + bottomBlue, 0, alpha, 16);
      } else {
         // Example: 0x102030 inverted becomes 0xEFDFCF.
         if(inverted) {
            topGreen = 255 - topGreen;
            topRed = 255 - topRed;
            topBlue = 255 - topBlue;
         }

         this.color = topBlue + (topGreen << 8) + (topRed << 16) + (alpha << 24);
      }

   }

   /**
    * Builds header-plus-bytes text whose zero header marks it as never wrapped; characters with no
    * glyph or matching entry stay byte 0, which layout skips.
    */
   public byte[] encodeString(String s) {
      byte[] text = null;
      if(s == null) {
         text = null;
      } else {
         int length = s.length();
         char[] chars = new char[length];
         text = new byte[length + 4];
         s.getChars(0, length, chars, 0);

         for(int i = 0; i < length; ++i) {
            if(chars[i] >= 128) {
               // Packs the character into its two-byte UTF-8 form, e.g. U+00E9 becomes 0xC3A9, to
               // match the codes in charTable.
               chars[i] = (char)(('\uc080' | chars[i] << 2 & '\u1f00' | chars[i] & 63) & '\uffff');

               for(int t = 0; t < this.charCount << 1; t += 2) {
                  if(chars[i] == this.charTable[t]) {
                     // Entry t/2 becomes byte 128 + extendedCharCount + t/2 once cast, e.g. entry
                     // 2 with 10 extended glyphs gives 140.
                     text[i + 4] = (byte)((t >> 1) - 128 + this.extendedCharCount);
                     break;
                  }
               }
            } else if(chars[i] < this.firstChar + 32) {
               text[i + 4] = (byte)(chars[i] & 127);
            }
         }
      }

      return text;
   }

   /**
    * Concatenates records behind a zero four-byte header, each optionally followed by the body of
    * a suffix text; each record is stored as a two-byte length followed by bytes in which
    * non-ASCII characters take two bytes.
    */
   public byte[] loadRecords(int[] ids, byte[][] suffixes) {
      byte[] result;
      if(dataStream == null) {
         result = null;
      } else {
         int[] sizes = new int[ids.length];
         int[] offsets = new int[ids.length];
         int total = 4;
         if(suffixes != null && suffixes.length > 0) {
            for(int i = 0; i < suffixes.length && i < ids.length; ++i) {
               if(suffixes[i] != null) {
                  // Suffixes carry their own four-byte header, which is not copied.
                  total += suffixes[i].length - 4;
               }
            }
         }

         int written = 4;

         int index;
         try {
            for(index = 0; index < ids.length; ++index) {
               // Modifies the caller's array in place.
               ids[index] -= dataOffset;
               dataStream.reset();
               dataStream.skip(ids[index] << 2);
               offsets[index] = dataStream.readInt() + 2;
               dataStream.skip(offsets[index]);
               sizes[index] = dataStream.readChar();
               // Absolute start of the record bytes: with id 3 and a stored offset of 100, the
               // size is read at 118 and the data starts at 100 + 12 + 8 = 120.
               offsets[index] += (ids[index] << 2) + 2 + 4;
               total += sizes[index];
            }

            result = new byte[total];
         } catch (IOException e) {
            result = null;
         }

         if(result != null) {
            try {
               for(index = 0; index < ids.length; ++index) {
                  dataStream.reset();
                  dataStream.skip(offsets[index]);

                  int read;
                  // read may return fewer bytes than asked, so it loops until the record is
                  // complete.
                  for(read = 0; read < sizes[index]; read += dataStream.read(result, read + written, sizes[index] - read)) {
                     ;
                  }

                  written += read;
                  if(suffixes != null && index < suffixes.length && suffixes[index] != null && suffixes[index].length > 0) {
                     System.arraycopy(suffixes[index], 4, result, written, suffixes[index].length - 4);
                     written += suffixes[index].length - 4;
                  }
               }
            } catch (IOException e) {
               ;
            }
         }

         // A short read leaves written below total, and the whole result is discarded.
         if(written < total || result == null) {
            result = null;
         } else {
            // convert two-byte character codes into single-byte table indices
            int writePos = 4;
            int readPos = 4;

            while(readPos < total) {
               // Bytes with the high bit clear are ASCII and copied as they are; the others begin
               // a two-byte code that is swapped for its composite index, or dropped when no entry
               // matches.
               if((result[readPos] & -128) == 0) {
                  result[writePos++] = result[readPos++];
                  continue;
               }

               char code = (char)(result[readPos++] << 8 & '\uff00');
               code = (char)(code | result[readPos++] & 255);

               for(int t = 0; t < this.charCount << 1; t += 2) {
                  if(code == this.charTable[t]) {
                     result[writePos++] = (byte)((t >> 1) - 128 + this.extendedCharCount);
                     break;
                  }
               }
            }

            // Two-byte codes shrink to one byte, so the array is trimmed to the bytes kept.
            if(writePos < total) {
               byte[] trimmed = new byte[writePos];
               System.arraycopy(result, 0, trimmed, 0, writePos);
               result = trimmed;
            }
         }
      }

      return result;
   }

   /**
    * Negative values keep only their low 24 RGB bits, e.g. 0xFF112233 becomes 0x112233;
    * non-negative values, including those with bit 24 set, pass through.
    */
   int fixColor(int color) {
      boolean hasFlag = false;
      if(color < 0) {
         color = (((color >> 16) & 255) << 16) + ((((color >> 8) & 255) << 8) + (color & 255));
         if(hasFlag) {
            color += 16777216;
         }
      }

      return color;
   }

   /**
    * Each byte 10 or 13 adds a line, and the last line's extra spacing is not counted: line height
    * 10, spacing 2 and one break give 12 + 12 - 2 = 22.
    */
   public int getTextHeight(byte[] text) {
      int height = this.lineHeight + this.extraLineSpacing;
      int length = text.length;
      int result;
      if(4 >= length) {
         result = 0;
      } else {
         for(int i = 4; i < length; ++i) {
            if(text[i] == 10 || text[i] == 13) {
               height += this.lineHeight + this.extraLineSpacing;
            }
         }

         result = height - this.extraLineSpacing;
      }
      return result;
   }

   public byte[] loadEntry(int id) {
      // A fresh array is passed, so the id subtraction in loadRecords does not touch the caller's
      // value.
      return this.loadRecords(new int[]{id}, null);
   }

   /**
    * Returns the new line step.
    */
   public int setLineSpacing(int spacing) {
      this.extraLineSpacing = spacing;
      return this.lineHeight + spacing;
   }

   public void setLetterSpacing(int spacing) {
      this.letterSpacing = spacing;
   }
}
