/*
 * Loads a packed bitmap font from a byte array, then draws and measures text with it. parse reads
 * little-endian tables: glyph sizes, 4-byte frames that place glyphs or nested characters,
 * character and sub-glyph records, palettes, and compressed pixels. init must run after parse,
 * once charLookup and encodingMode are set. Drawing goes text, then character, then frame, then
 * glyph, and each level XORs its own flip bits into the flags. Glyphs are decoded into the shared
 * static pixelBuffer and either drawn as RGB or turned into Images kept per palette in imageCache.
 * '^' codes in text switch palette or splice in strings and numbers supplied through the static
 * argument arrays.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class BitmapFont
{
  /**
   * Number of glyph bitmaps; it sizes glyphWidths, glyphHeights, rowOffsets and every imageCache
   * row.
   */
  int glyphCount;
  /**
   * Four bytes per character, either read by parse or built by buildFrames; getFrameValue reads
   * the third byte as the advance width when encodingMode is 1.
   */
  byte[] frameData;
  /**
   * Four bytes per frame: the low 8 bits of a glyph index, signed x and y offsets, and an
   * attribute byte. Its top two bits extend the index, bit 0x10 marks a nested character, and its
   * low four bits toggle flip flags.
   */
  byte[] frames;
  /**
   * For each character, how many consecutive frames it draws, starting at its charGlyphStart
   * entry.
   */
  byte[] charCodes;
  short[] charGlyphStart;
  /**
   * Running total of each character record's last byte; it has one extra entry, so entry n+1 minus
   * entry n is character n's value.
   */
  short[] charOffsets;
  /**
   * Five bytes per entry: low byte of the glyph index, a width, signed x and y offsets, and an
   * attribute byte laid out like a frame's.
   */
  byte[] subGlyphs;
  byte[] subGlyphCounts;
  short[] subGlyphStart;
  /**
   * Sixteen slots are allocated, but only the first paletteCount are filled with ARGB values.
   */
  int[][] palettes;
  int paletteCount;
  int currentPalette;
  /**
   * Set when any palette entry is not fully opaque; drawGlyph passes it to drawRGB as the alpha
   * flag.
   */
  boolean hasTransparency;
  short pixelFormat;
  /**
   * indexMask and indexShift are only read when decoding pixel format 25840.
   */
  int indexMask;
  int indexShift;
  /**
   * Pixel blocks of all glyphs, concatenated without their length prefixes; glyph g's block starts
   * at rowOffsets[g].
   */
  byte[] pixelData;
  short[] rowOffsets;
  /**
   * Indexed [palette][glyph]. A null row or entry means that Image has not been built yet.
   */
  Image[][] imageCache;
  /**
   * When this is true and no cached Image exists, drawGlyph builds and caches one instead of
   * drawing raw RGB.
   */
  protected boolean preferImages;
  
  final void load(byte[] data, int offset) {
    parse(data, offset);
  }
  
  final void parse(byte[] data, int pos) {
    // Any exception, such as reading past the end of a short array, is printed, and the fields
    // filled so far stay as they are.
    try {
      System.gc();
      
      // skip the header
      pos++;
      pos++;
      pos++;
      pos++;
      pos++;
      pos++;
      // Counts are 16-bit little-endian: the bytes 0x34 and 0x01 give 0x134, which is 308.
      glyphCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      if (glyphCount > 0) {
        glyphWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        for (int j = 0; j < glyphCount; j++) {
          glyphWidths[j] = data[pos++];
          glyphHeights[j] = data[pos++];
        } 
      } 
      
      int i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      if (i > 0) {
        frames = new byte[i << 2];
        System.arraycopy(data, pos, frames, 0, frames.length);
        pos += frames.length;
      } 
      
      i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      if (i > 0) {
        frameData = new byte[i << 2];
        System.arraycopy(data, pos, frameData, 0, frameData.length);
        pos += frameData.length;
      } 
      
      // Each character record is 5 bytes: a frame count, a skipped byte, a 16-bit first-frame
      // index, and a signed byte added into charOffsets.
      i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

      if (i > 0) {
        charCodes = new byte[i];
        charGlyphStart = new short[i];
        short s = 0;
        charOffsets = new short[i + 1];
        charOffsets[0] = 0;
        for (int j = 0; j < i; j++) {
          charCodes[j] = data[pos++];
          pos++;
          charGlyphStart[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
          s += data[pos++];
          charOffsets[j + 1] = s;
        } 
      } 
      
      i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      if (i > 0) {
        subGlyphs = new byte[i * 5];
        System.arraycopy(data, pos, subGlyphs, 0, subGlyphs.length);
        pos += subGlyphs.length;
      } 
      
      // Each sub-glyph group record is 4 bytes: an entry count, a skipped byte and a 16-bit index
      // of the first entry.
      i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      if (i > 0) {
        subGlyphCounts = new byte[i];
        subGlyphStart = new short[i];
        for (int j = 0; j < i; j++) {
          subGlyphCounts[j] = data[pos++];
          pos++;
          subGlyphStart[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        } 
      } 
      
      // A font without glyph bitmaps stops here, with no palettes or pixel data.
      if (glyphCount <= 0) {
        System.gc();
        
        return;
      } 
      
      short colorFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      this.paletteCount = data[pos++] & 0xFF;
      // Colours per palette. The count is stored in one byte, so 0 stands for 256.
      int j = data[pos++] & 0xFF;
      if (j == 0) j = 256;
      
      this.palettes = new int[16][];
      for (int k = 0; k < this.paletteCount; k++) {
        this.palettes[k] = new int[j];
        if (colorFormat == -30584) {
          // 32-bit ARGB
          for (int b = 0; b < j; b++) {
            int m = data[pos++] & 0xFF;
            m += (data[pos++] & 0xFF) << 8;
            m += (data[pos++] & 0xFF) << 16;
            m += (data[pos++] & 0xFF) << 24;
            if ((m & 0xFF000000) != -16777216) {
              this.hasTransparency = true;
            }
            this.palettes[k][b] = m;
          } 
          continue;
        } 
        if (colorFormat == 17476) {
          // 16-bit ARGB 4444
          for (int b = 0; b < j; b++) {
            int m = data[pos++] & 0xFF;
            m += (data[pos++] & 0xFF) << 8;
            if ((m & 0xF000) != 61440) {
              this.hasTransparency = true;
            }
            // Each 4-bit channel is copied into both nibbles of its byte, so 0xF00F becomes
            // 0xFF0000FF.
            this.palettes[k][b] = (m & 0xF000) << 16 | (m & 0xF000) << 12 | (m & 0xF00) << 12 | (m & 0xF00) << 8 | (m & 0xF0) << 8 | (m & 0xF0) << 4 | (m & 0xF) << 4 | m & 0xF;
          } 
          continue;
        } 
        if (colorFormat == 21781) {
          // 16-bit ARGB 1555
          for (int b = 0; b < j; b++) {
            int m = data[pos++] & 0xFF;
            m += (data[pos++] & 0xFF) << 8;
            // The top bit chooses opaque or fully transparent. Each 5-bit channel moves to the top
            // of its byte, so 0xFFFF becomes 0xFFF8F8F8.
            int n = -16777216;
            if ((m & 0x8000) != 32768) {
              n = 0;
              this.hasTransparency = true;
            } 
            this.palettes[k][b] = n | (m & 0x7C00) << 9 | (m & 0x3E0) << 6 | (m & 0x1F) << 3;
          } 
          continue;
        } 
        if (colorFormat == 25861) {
          // 16-bit RGB 565, magenta is transparent
          for (int b = 0; b < j; b++) {
            int m = data[pos++] & 0xFF;
            m += (data[pos++] & 0xFF) << 8;
            int n = -16777216;
            if (m == 63519) {
              n = 0;
              this.hasTransparency = true;
            } 
            // The 5-, 6- and 5-bit channels move to the top of their bytes, and the low bits stay
            // zero.
            this.palettes[k][b] = n | (m & 0xF800) << 8 | (m & 0x7E0) << 5 | (m & 0x1F) << 3;
          } 
        } 
      } 

      
      this.pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (this.pixelFormat == 25840) {
        // Counts the bits needed for an index below j. With 16 colours, bits starts at 15 and the
        // loop runs four times, giving indexMask 15 and indexShift 4.
        int bits = j - 1;
        this.indexMask = 1;
        this.indexShift = 0;
        while (bits != 0) {
          bits >>= 1;
          this.indexMask <<= 1;
          this.indexShift++;
        } 
        this.indexMask--;
      } 
      // The first pass only follows each glyph's 16-bit length prefix, to find the offsets and the
      // total size so pixelData is allocated once. The second pass copies each block without its
      // prefix.
      if (glyphCount > 0) {
        this.rowOffsets = new short[glyphCount];
        int k = 0;
        int scan = pos;
        for (int b = 0; b < glyphCount; b++) {
          int m = data[scan++] & 0xFF;
          m += (data[scan++] & 0xFF) << 8;
          // Offsets are stored as short and read back with 0xFFFF, so they cover up to 65535
          // bytes.
          this.rowOffsets[b] = (short)k;
          scan += m;
          k += m;
        } 
        this.pixelData = new byte[k];
        for (int b = 0; b < glyphCount; b++) {
          int m = data[pos++] & 0xFF;
          m += (data[pos++] & 0xFF) << 8;
          System.arraycopy(data, pos, this.pixelData, this.rowOffsets[b] & 0xFFFF, m);
          pos += m;
        } 
      } 
      
      System.gc();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }

  /**
   * Once this runs, decodeGlyph returns null, so only glyphs already in imageCache can still be
   * drawn.
   */
  final void unloadPixels() {
    this.pixelData = null;
    this.rowOffsets = null;
    System.gc();
  }

  /**
   * Builds Images for glyphs first to last of one palette; last of -1 means the final glyph. A
   * sourcePalette of 0 or more copies that palette's Image references instead, so both palettes
   * share the same objects.
   */
  final void cacheImages(int palette, int first, int last, int sourcePalette) 
  {
    if (this.glyphCount == 0)
      return; 
    if (last == -1) {
      last = this.glyphCount - 1;
    }
    if (this.imageCache == null) {
      this.imageCache = new Image[this.paletteCount][];
    }
    if (this.imageCache[palette] == null) {
      this.imageCache[palette] = new Image[this.glyphCount];
    }
    
    if (sourcePalette >= 0) {
      for (int i = first; i <= last; i++) {
        this.imageCache[palette][i] = this.imageCache[sourcePalette][i];
      }
      return;
    } 
    // decodeGlyph reads palettes[currentPalette], so the target palette is switched in for the
    // loop and restored afterwards.
    int i = this.currentPalette;
    this.currentPalette = palette;
    for (int j = first; j <= last; j++) {
      int k = this.glyphWidths[j] & 0xFF;
      int m = this.glyphHeights[j] & 0xFF;
      if (k > 0 && m > 0) {
        // Glyphs are cached unflipped; drawGlyph applies flips through drawRegion transforms.
        int[] pixels; if ((pixels = decodeGlyph(j, 0)) != null) {
          boolean alpha = false;
          // createRGBImage is asked to process alpha only when at least one pixel is not fully
          // opaque.
          int n = k * m;
          for (int b = 0; b < n; b++) {
            if ((pixels[b] & 0xFF000000) != -16777216) {
              alpha = true;
              break;
            } 
          } 
          this.imageCache[palette][j] = Image.createRGBImage(pixels, k, m, alpha);
        } 
      } 
    } 
    this.currentPalette = i;
  }
  
  public final void clearCache() {
    clearCacheRange(0, -1);
  }
  
  /**
   * Nulls entries from through to-1 in every palette row; a to of -1 means the end of the row.
   * Only the call (0, -1) also drops the rows and the cache array itself.
   */
  public final void clearCacheRange(int from, int to) {
    boolean clearAll = from == 0 && to == -1;
    if (this.imageCache != null) {
      for (int b = 0; b < this.imageCache.length; b++) {
        if (this.imageCache[b] != null) {
          int j = (to == -1) ? this.imageCache[b].length : to;
          for (int k = from; k < j; k++) {
            this.imageCache[b][k] = null;
          }
          if (clearAll)
            this.imageCache[b] = null; 
        } 
      }  
      if (clearAll)
        this.imageCache = (Image[][])null; 
    }
  }
  
  final int getSubGlyphWidth(int sub, int index) {
    return this.subGlyphs[(this.subGlyphStart[sub] + index) * 5 + 1] & 0xFF;
  }
  
  final int getSubGlyphCount(int sub) {
    return this.subGlyphCounts[sub] & 0xFF;
  }
  
  /**
   * Sums the width bytes of every entry in sub-glyph group sub; an empty group gives 0.
   */
  final int getCharWidth(int sub) {
    int i = getSubGlyphCount(sub);
    int width = 0;
    for (int j = 0; j < i; j++) {
      width += getSubGlyphWidth(sub, j);
    }
    return width;
  }
  
  private int getCharCode(int index) {
    return this.charCodes[index] & 0xFF;
  }
  private int getGlyphWidth(int glyph) {
    return this.glyphWidths[glyph] & 0xFF;
  }
  private int getGlyphHeight(int glyph) {
    return this.glyphHeights[glyph] & 0xFF;
  }
  private int getFrameValue(int index) {
    return this.frameData[index * 4 + 2] & 0xFF;
  }
  final void computeSubGlyphBox(int[] box, int sub, int index, int x, int y, int flags, int anchorX, int anchorY) {
    // The glyph index has 10 bits: attribute bits 0xC0, shifted left by two, become bits 8 and 9,
    // so low byte 5 with attribute 0x40 gives 0x105.
    int base = (this.subGlyphStart[sub] + index) * 5;
    int glyph = this.subGlyphs[base] & 0xFF;
    glyph |= (this.subGlyphs[base + 4] & 0xC0) << 2;
    // The anchor moves by the entry's offset, added under a flip and subtracted otherwise.
    int offsetX = (flags & 0x1) != 0 ? anchorX + this.subGlyphs[base + 2] : anchorX - this.subGlyphs[base + 2];
    int offsetY = (flags & 0x2) != 0 ? anchorY + this.subGlyphs[base + 3] : anchorY - this.subGlyphs[base + 3];
    computeCharBox(box, glyph, x, y, flags ^ this.subGlyphs[base + 4] & 0xF, offsetX, offsetY);
  }
  /**
   * Works in 8.8 fixed point: it takes the union of the character's frame boxes and places it so
   * the anchor lands at x,y. box is scratch space for each frame, but the running bounds live in
   * locals, so nested calls that overwrite box do not disturb them.
   */
  final void computeCharBox(int[] box, int ch, int x, int y, int flags, int anchorX, int anchorY) {
    int i = 65280;
    int j = 65280;
    int k = -65280;
    int m = -65280;
    int count = this.charCodes[ch] & 0xFF;
    for (int f = 0; f < count; f++) {
      computeFrameBox(box, ch, f, x, y, flags, anchorX, anchorY);
      if (box[0] < i) i = box[0]; 
      if (box[1] < j) j = box[1]; 
      if (box[2] > k) k = box[2]; 
      if (box[3] > m) m = box[3]; 
    } 
    // Example: frames spanning 0 to 1280 (0 to 5 pixels), no flip and anchor 0 give width 1280 and
    // a box from x to x+1280.
    int width = k - i;
    int height = m - j;
    int offsetX = anchorX << 8;
    int offsetY = anchorY << 8;
    // Under a horizontal flip the offset gains the right edge instead of losing the left one,
    // which mirrors the box around x minus the anchor.
    if ((flags & 0x1) != 0) {
      offsetX += i + width;
    } else {
      offsetX -= i;
    } 
    if ((flags & 0x2) != 0) {
      offsetY += j + height;
    } else {
      offsetY -= j;
    } 
    box[0] = x - offsetX;
    box[1] = y - offsetY;
    box[2] = box[0] + width;
    box[3] = box[1] + height;
  }
  
  private void computeFrameBox(int[] box, int ch, int frame, int x, int y, int flags, int anchorX, int anchorY) {
    // Because + binds tighter than <<, this is (first frame + frame) * 4.
    int i = this.charGlyphStart[ch] + frame << 2;
    int attr = this.frames[i + 3] & 0xFF;
    int glyph = this.frames[i] & 0xFF;
    glyph |= (attr & 0xC0) << 2;
    // The signed byte offsets are scaled to 8.8 to match the box units.
    int j = this.frames[i + 1] << 8;
    int k = this.frames[i + 2] << 8;
    // A nested character's box is computed at the origin with the combined flip flags, then
    // shifted by this frame's offset.
    if ((attr & 0x10) != 0) {
      computeCharBox(box, glyph, 0, 0, flags ^ attr & 0xF, anchorX, anchorY);
      box[0] = x + j + box[0];
      box[1] = y + k + box[1];
      box[2] = x + j + box[2];
      box[3] = y + k + box[3];
    } else {
      setBox(box, glyph, x + j, y + k);
    } 
  }
  
  /**
   * Stores a glyph's rectangle at x,y, with its width and height scaled to 8.8.
   */
  private void setBox(int[] box, int glyph, int x, int y) {
    box[0] = x;
    box[1] = y;
    box[2] = x + ((this.glyphWidths[glyph] & 0xFF) << 8);
    box[3] = y + ((this.glyphHeights[glyph] & 0xFF) << 8);
  }
  
  /**
   * Flag 0x20 leaves the anchor without the entry's offsets.
   */
  final void drawSubGlyph(Graphics graphics, int sub, int index, int x, int y, int flags, int anchorX, int anchorY) {
    int b = (this.subGlyphStart[sub] + index) * 5;
    int glyph = this.subGlyphs[b] & 0xFF;
    glyph |= (this.subGlyphs[b + 4] & 0xC0) << 2;
    if ((flags & 0x20) == 0) {
      if ((flags & 0x1) != 0) {
        anchorX += this.subGlyphs[b + 2];
      } else {
        anchorX -= this.subGlyphs[b + 2];
      } 
      if ((flags & 0x2) != 0) {
        anchorY += this.subGlyphs[b + 3];
      } else {
        anchorY -= this.subGlyphs[b + 3];
      } 
    } 
    // The anchor is subtracted from the pen position here and also passed down unchanged.
    drawChar(graphics, glyph, x - anchorX, y - anchorY, flags ^ this.subGlyphs[b + 4] & 0xF, anchorX, anchorY);
  }
  /**
   * Draws all of character ch's frames from the same pen position; only the frames' own offsets
   * separate them.
   */
  final void drawChar(Graphics graphics, int ch, int x, int y, int flags, int anchorX, int anchorY) {
    int count = this.charCodes[ch] & 0xFF;
    for (int f = 0; f < count; f++) {
      drawFrame(graphics, ch, f, x, y, flags, anchorX, anchorY);
    }
  }
  
  private void drawFrame(Graphics graphics, int ch, int frame, int x, int y, int flags, int anchorX, int anchorY) {
    int i = this.charGlyphStart[ch] + frame << 2;
    int attr = this.frames[i + 3] & 0xFF;
    int glyph = this.frames[i] & 0xFF;
    glyph |= (attr & 0xC0) << 2;
    // With flag 0x20, the x and y offsets come from character 0's frame with the same number,
    // while the glyph and attributes still come from ch.
    if ((flags & 0x20) != 0) {
      i = this.charGlyphStart[0] + frame << 2;
    } 
    // Under a flip the offset is subtracted, and further down a plain glyph's size is subtracted
    // too. With dx 3 and width 4, a flipped glyph covers x-7 to x-3 instead of x+3 to x+7.
    if ((flags & 0x1) != 0) {
      x -= this.frames[i + 1];
    } else {
      x += this.frames[i + 1];
    } 
    if ((flags & 0x2) != 0) {
      y -= this.frames[i + 2];
    } else {
      y += this.frames[i + 2];
    } 
    if ((attr & 0x10) != 0) {
      drawChar(graphics, glyph, x, y, flags ^ attr & 0xF, anchorX, anchorY);
    } else {
      if ((flags & 0x1) != 0) x -= this.glyphWidths[glyph] & 0xFF; 
      if ((flags & 0x2) != 0) y -= this.glyphHeights[glyph] & 0xFF; 
      drawGlyph(graphics, glyph, x, y, flags ^ attr & 0xF);
    } 
  }
  
  final void drawGlyph(Graphics graphics, int glyph, int x, int y, int flags) {
    int i = this.glyphWidths[glyph] & 0xFF;
    int j = this.glyphHeights[glyph] & 0xFF;
    if (i <= 0 || j <= 0)
      return; 
    Image image = null;
    // A cached Image for the current palette is used in preference to decoding.
    if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
      image = this.imageCache[this.currentPalette][glyph];
    }
    if (image == null) {
      if (!this.preferImages) {
        int[] pixels; if ((pixels = decodeGlyph(glyph, flags)) == null)
          return; 
        if (i + x <= 0 || j + y <= 0)
          return; 
        // Negative x or y is clipped by starting later in pixelBuffer and shrinking the area,
        // while the scanlength k keeps the full width. Width 8 at x=-3 gives offset 3 and width 5,
        // drawn at x=0.
        int offset = 0;
        int k = i;
        if (y < 0) {
          offset -= y * i;
          j += y;
          y = 0;
        } 
        if (x < 0) {
          offset -= x;
          i += x;
          x = 0;
        } 
        graphics.drawRGB(pixels, offset, k, x, y, i, j, this.hasTransparency);
        return;
      } 
      // Images built here are unflipped, so the flags are applied below as a drawRegion transform.
      cacheImages(this.currentPalette, glyph, glyph, -1);
      image = this.imageCache[this.currentPalette][glyph];
      if (image == null)
        return; 
    } 
    int width = image.getWidth();
    int height = image.getHeight();
    // Transforms 3, 2 and 1 are the Sprite rotate-180, mirror and mirror-rotate-180 transforms,
    // which give both flips, horizontal only and vertical only. Anchor 0 counts as top-left.
    if ((flags & 0x1) != 0) {
      if ((flags & 0x2) != 0) {
        graphics.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
        return;
      } 
      graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
      return;
    } 
    if ((flags & 0x2) != 0) {
      graphics.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
      return;
    } 
    graphics.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
  }
  
  /**
   * Returns the shared static pixelBuffer, which every call overwrites, so callers must use the
   * pixels before decoding again; width times height has to fit in its 10240 entries. Returns null
   * after unloadPixels or when the current palette slot is empty.
   */
  private int[] decodeGlyph(int glyph, int flags) {
    if (this.pixelData == null || 
      null == this.rowOffsets) return null;

    int width = this.glyphWidths[glyph] & 0xFF;
    int height = this.glyphHeights[glyph] & 0xFF;
    
    int[] palette;
    if ((palette = this.palettes[this.currentPalette]) == null)
      return null;
    byte[] source = this.pixelData;
    int src = this.rowOffsets[glyph] & 0xFFFF;
    int dst = 0;
    int total = width * height;
    if (this.pixelFormat == 25840) {
      // low bits index the palette, high bits hold the extra repeat count
      while (dst < total) {
        int v = source[src++] & 0xFF;
        int color = palette[v & this.indexMask];
        // The loop condition run-- >= 0 writes one pixel more than the count: byte 0x32 with
        // indexShift 4 writes palette[2] four times.
        for (int run = v >> this.indexShift; run-- >= 0;) {
          pixelBuffer[dst++] = color;
        }
      } 
    } else if (this.pixelFormat == 10225) {
      // A byte above 127 is a run of (byte - 128) copies of the next byte's colour; any other byte
      // is a single pixel's palette index.
      while (dst < total) {
        int v = source[src++] & 0xFF;
        if (v > 127) {
          int color = palette[source[src++] & 0xFF];
          v -= 128;
          while (v-- > 0) pixelBuffer[dst++] = color; 
          continue;
        } 
        pixelBuffer[dst++] = palette[v];
      } 
    } else if (this.pixelFormat == 22258) {
      // The reverse scheme: a byte above 127 starts (byte - 128) literal indices, and any other
      // byte repeats the next index that many times.
      while (dst < total) {
        int v = source[src++] & 0xFF;
        if (v > 127) {
          for (v -= 128; 
            v-- > 0;) {
            pixelBuffer[dst++] = palette[source[src++] & 0xFF];
          } 
        } else {
          int color = palette[source[src++] & 0xFF];
          for (; v-- > 0;) pixelBuffer[dst++] = color; 
        } 
      } 
    } else if (this.pixelFormat == 5632) {
      // Packed formats take the high bits first and consume whole bytes, so a total that is not a
      // multiple of the pixels per byte writes a few entries past total. Those entries lie outside
      // the area later flipped or drawn.
      while (dst < total) {
        pixelBuffer[dst++] = palette[source[src] >> 4 & 0xF];
        pixelBuffer[dst++] = palette[source[src] & 0xF];
        src++;
      } 
    } else if (this.pixelFormat == 1024) {
      while (dst < total) {
        pixelBuffer[dst++] = palette[source[src] >> 6 & 0x3];
        pixelBuffer[dst++] = palette[source[src] >> 4 & 0x3];
        pixelBuffer[dst++] = palette[source[src] >> 2 & 0x3];
        pixelBuffer[dst++] = palette[source[src] & 0x3];
        src++;
      } 
    } else if (this.pixelFormat == 512) {
      while (dst < total) {
        pixelBuffer[dst++] = palette[source[src] >> 7 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 6 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 5 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 4 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 3 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 2 & 0x1];
        pixelBuffer[dst++] = palette[source[src] >> 1 & 0x1];
        pixelBuffer[dst++] = palette[source[src] & 0x1];
        src++;
      } 
    } else if (this.pixelFormat == 22018) {
      while (dst < total) {
        pixelBuffer[dst++] = palette[source[src++] & 0xFF];
      }
    } 
    // Bit 0x1 mirrors every row by swapping columns toward the middle; bit 0x2 below swaps whole
    // rows from the top and bottom inwards.
    if ((flags & 0x1) != 0) {
      for (int left = 0, right = width - 1; 
        left < right; left++, right--) {
        for (int row = 0; row < total; row += width) {
          int i = pixelBuffer[row + left];
          pixelBuffer[row + left] = pixelBuffer[row + right];
          pixelBuffer[row + right] = i;
        } 
      } 
    }
    if ((flags & 0x2) != 0) {
      int top = 0;
      int bottom = (height - 1) * width;
      while (top < bottom) {
        for (int b = 0; b < width; b++) {
          int i = pixelBuffer[top + b];
          pixelBuffer[top + b] = pixelBuffer[bottom + b];
          pixelBuffer[bottom + b] = i;
        } 
        top += width;
        bottom -= width;
      } 
    } 
    return pixelBuffer;
  }
  
  /**
   * Builds a single glyph's Image for palette unless it already exists, using the same palette
   * swap and alpha check as cacheImages.
   */
  private void cacheGlyph(int palette, int glyph) {
    if (this.glyphCount == 0)
      return; 
    if (this.imageCache == null) {
      this.imageCache = new Image[this.paletteCount][];
    }
    if (this.imageCache[palette] == null)
      this.imageCache[palette] = new Image[this.glyphCount]; 
    if (this.imageCache[palette][glyph] != null)
      return; 
    int i = this.glyphWidths[glyph] & 0xFF;
    int j = this.glyphHeights[glyph] & 0xFF;
    if (i <= 0 || j <= 0)
      return; 
    int k = this.currentPalette;
    this.currentPalette = palette;
    int[] pixels = decodeGlyph(glyph, 0);
    this.currentPalette = k;
    if (pixels == null)
      return; 
    boolean alpha = false;
    int m = i * j;
    for (int b = 0; b < m; b++) {
      if ((pixels[b] & 0xFF000000) != -16777216) {
        alpha = true;
        break;
      } 
    } 
    this.imageCache[palette][glyph] = Image.createRGBImage(pixels, i, j, alpha);
  }
  /**
   * Walks character ch's frames the same way drawChar does and recurses into nested characters, so
   * every glyph the character can draw gets an Image for palette.
   */
  final void cacheChar(int palette, int ch) {
    int i = getCharCode(ch);
    for (int b = 0; b < i; b++) {
      int j = this.charGlyphStart[ch] + b << 2;
      int k = this.frames[j] & 0xFF;
      int m = this.frames[j + 3] & 0xFF;
      k |= (m & 0xC0) << 2;
      if ((m & 0x10) != 0) {
        cacheChar(palette, k);
      } else {
        cacheGlyph(palette, k);
      } 
    } 
  }
  
  /**
   * Caches each character that sub-glyph group sub refers to, taking the 10-bit index from each
   * 5-byte entry.
   */
  final void cacheSubGlyphs(int palette, int sub) {
    int i = getSubGlyphCount(sub);
    for (int b = 0; b < i; b++) {
      int base = (this.subGlyphStart[sub] + b) * 5;
      int j = this.subGlyphs[base + 0] & 0xFF;
      j |= (this.subGlyphs[base + 4] & 0xC0) << 2;
      cacheChar(palette, j);
    } 
  }
  /**
   * Shared by all fonts; decodeGlyph returns it, so a decode result stays valid only until the
   * next decode.
   */
  static int[] pixelBuffer = new int[10240];
  byte[] glyphWidths;
  byte[] glyphHeights;
  /**
   * When this is 1, text bytes map through charLookup to characters drawn with drawChar and
   * advanced by frameData; otherwise they map to single glyphs through getGlyphIndex.
   */
  int encodingMode;
  /**
   * Indexed by byte value; a negative entry makes lookups fall back to the space entry.
   */
  byte[] charLookup;
  static byte[] scratchBuffer;
  /**
   * Slots filled by setIntArg and read in order by '^d' codes; stringArgs plays the same role for
   * '^s'.
   */
  static int[] intArgs;
  static int[] stringArgs;
  static int intArgIndex;
  static int stringArgIndex;
  int spaceWidth;
  int lineHeight;
  int letterSpacing;
  static byte noGlyph = -1;

  /**
   * Must run after parse, once charLookup and encodingMode are set, because it reads glyph 0's
   * height and the space character's entry.
   */
  final void init() {
    this.letterSpacing = 1;
    this.lineHeight = getLineHeight();
    scratchBuffer = new byte[10];
    intArgs = new int[6];
    stringArgs = new int[4];
    if (this.encodingMode == 1) {
      // buildFrames keeps any frameData that parse already loaded.
      buildFrames();
    }
    readSpaceWidth();
  }
  private void readSpaceWidth() {
    this.spaceWidth = (this.encodingMode == 1) ? getFrameValue(lookupCharByte(32)) : getGlyphWidth(lookupCharIndex(32));
  }

  /**
   * If the last byte is 0, the length runs to the first 0, so {65,66,0,0} gives 2. Otherwise the
   * whole array counts, including any 0 inside it.
   */
  static int cStringLength(byte[] bytes) {
    int i = 0;
    if (bytes.length == 0) return 0; 
    if (bytes[bytes.length - 1] == 0) {
      while (i < bytes.length && bytes[i] != 0) i++; 
    } else {
      i = bytes.length;
    } 
    return i;
  }
  /**
   * Java bytes are signed, so values 128 to 255 arrive negative and are masked back. Codes outside
   * the table, or with a negative entry, use the space entry.
   */
  private int lookupCharIndex(int ch) {

    if (ch < 0) ch &= 255;

    ch = (ch >= 0 && ch < this.charLookup.length) ? ch : 32;

    return getGlyphIndex(this.charLookup[(this.charLookup[ch] < 0) ? 32 : ch]);
  }
  private int lookupCharByte(int ch) {
    if (ch < 0) ch &= 255;
    ch = (ch >= 0 && ch < this.charLookup.length) ? ch : 32;
    return this.charLookup[(this.charLookup[ch] < 0) ? 32 : ch];
  }
  /**
   * A space uses spaceWidth, while a newline and '^' take no room. A lookup equal to noGlyph also
   * gives 0.
   */
  private int getCharAdvance(int ch) {
    if (ch == 32) return this.spaceWidth; 
    if (ch == 10) return 0; 
    if (ch == 94) return 0;
    if (this.encodingMode == 1) {
      int charIndex;
      if ((charIndex = lookupCharByte(ch)) == noGlyph) return 0;
      return getFrameValue(charIndex);
    }
    int glyph;
    if ((glyph = lookupCharIndex(ch)) == noGlyph) return 0;
    return getGlyphWidth(glyph);
  }
  final int getLineHeight() {
    return getGlyphHeight(0);
  }
  /**
   * Sums advance plus letterSpacing for every visible character and removes the last gap: widths 5
   * and 6 with spacing 1 give 6 + 7 - 1 = 12. Empty text gives -letterSpacing.
   */
  private int measureText(byte[] text, int start, int length) {
    int i = 0;
    int j = start + length;
    int savedStringIndex = stringArgIndex;
    int savedIntIndex = intArgIndex;
    int savedPalette = this.currentPalette;
    
    int k = start;
    while (k < j) {
      byte ch = text[k];
      k++;
      // Only a space in the final position is skipped, so a trailing space adds no width.
      if (ch == 32 && (k == j || k == start)) {
        continue;
      }

      int advance;
      if ((advance = getCharAdvance(ch)) > 0) i += advance + this.letterSpacing; 
      // '^' is followed by a code byte: a digit switches palette, and any other code is measured
      // as its expanded string.
      if (ch == 94) {
        byte code = text[k++];
        if (isFormatCode(code)) {
          i += measureString(formatArg(code)); 
        }
      } 
    } 
    // Measuring consumes arguments and may switch palette, so the state is restored; a following
    // draw then reads the same arguments.
    stringArgIndex = savedStringIndex;
    intArgIndex = savedIntIndex;
    this.currentPalette = savedPalette;
    
    return i - this.letterSpacing;
  }
  final int measureString(byte[] text) {
    return measureText(text, 0, cStringLength(text));
  }
  
  /**
   * Anchor bits follow the Graphics constants: RIGHT (8) or HCENTER (1) shift the line left by all
   * or half of its measured width, and BOTTOM (32) or VCENTER (2) shift it up by all or half of a
   * line height.
   */
  private int drawTextLine(Graphics graphics, byte[] text, int x, int y, int anchor, int start, int length) {
    int end = start + length;
    int i = x;
    int j = y;
    if ((anchor & 0x9) != 0) {
      int width;
      lastTextWidth = width = measureText(text, start, length);
      i -= ((anchor & 0x8) != 0) ? width : (width >> 1);
    }
    if ((anchor & 0x22) != 0) {
      int height = getLineHeight();
      j -= ((anchor & 0x20) != 0) ? height : (height >> 1); 
    }
    for (; start < end; start++) {
      byte ch = text[start];
      // A digit code changes currentPalette for the rest of the text, and the change remains after
      // return.
      if (ch == 94) {
        start++;
        byte code = text[start];
        if (!isFormatCode(code)) {
          continue;
        }
        // The expansion is drawn TOP|LEFT (20) at the pen, and the pen advances by the width that
        // call returns.
        i += drawText(graphics, formatArg(code), i, j, 20);
      } else {
        int advance;
        if (ch == 32) {
          advance = this.spaceWidth;
        } else {
          if ((advance = getCharAdvance(ch)) <= 0) {
            continue;
          }
          if (this.encodingMode == 1) {
            drawChar(graphics, lookupCharByte(ch), i, j, 0, 0, 0);
          } else {
            drawGlyph(graphics, lookupCharIndex(ch), i, j, 0);
          } 
        } 
        i += advance + this.letterSpacing;
      } 
    } 
    // Unlike measureText, this width includes the spacing after the last character.
    return i - x;
  }
  final int drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
    return drawTextLine(graphics, text, x, y, anchor, 0, cStringLength(text));
  }
  /**
   * Anchor bit 0x1000000 turns on word wrap at maxWidth; without it, lines split only at newlines.
   * It draws lines firstLine onward, or all remaining lines when lineCount is 0 or less, and
   * returns how many lines it drew.
   */
  final int drawWrapped(Graphics graphics, byte[] text, int x, int y, int anchor, int maxWidth, int firstLine, int lineCount) {
    int i = y;
    int length = cStringLength(text);
    int k = (anchor & 0x1000000) != 0 ? wrapLines(text, 0, length - 1, maxWidth, lineBreaks) : findChars(text, 0, length - 1, '\n', lineBreaks);
    int last = lineCount <= 0 ? k : (firstLine + lineCount);
    int j = last - firstLine;
    // With VCENTER and 3 lines of height 10, y moves up by (20 + 10) >> 1 = 15 and back down by 5.
    // drawTextLine then centres each line, so the lines centre on y-10, y and y+10.
    if ((anchor & 0x20) != 0) {
      i -= this.lineHeight * (j - 1);
    } else if ((anchor & 0x2) != 0 && j > 1) {
      i -= (this.lineHeight * (j - 1) + getLineHeight() >> 1);
      i += getLineHeight() >> 1;
    } 
    
    // Each line runs from the character after one break through the next break, so it includes its
    // closing space or newline.
    while (firstLine < last) {
      drawTextLine(graphics, text, x, i, anchor, lineBreaks[firstLine] + 1, lineBreaks[firstLine + 1] - lineBreaks[firstLine]);
      
      i += this.lineHeight;
      firstLine++;
    } 
    return j;
  }
  
  /**
   * Fills breaks with the index before each line's start, beginning at start-1, and returns the
   * line count. With every character 6 wide including spacing and maxWidth 20, "ab cd" reaches 24
   * at 'c' and breaks at the space (index 2); the new line then starts at 6, the width of "c".
   */
  final int wrapLines(byte[] text, int start, int end, int maxWidth, int[] breaks) {
    int lines = 0;
    breaks[0] = start - 1;
    int lineWidth = 0;
    int wordWidth = 0;
    int lastSpace = -1;
    int n = stringArgIndex;
    int i1 = intArgIndex;
    int i2 = this.currentPalette;
    
    for (int i3 = start; i3 < end; i3++) {
      byte b1 = text[i3];
      int i4 = getCharAdvance(b1) + this.letterSpacing;
      if (b1 == 94) {
        i3++;
        byte code = text[i3];
        if (isFormatCode(code)) {
          i4 = measureString(formatArg(code));
        }
      } 
      wordWidth += i4;
      lineWidth += i4;
      if (b1 == 32) {
        lastSpace = i3;
        wordWidth = 0;
      } 
      // A break needs a space seen on the current line, so a word wider than maxWidth is never
      // split.
      if (lineWidth >= maxWidth && lastSpace != -1) {
        lines++;
        breaks[lines] = lastSpace;
        lineWidth = wordWidth;
      } else {
        if (b1 != 10) {
          continue;
        } 
        wordWidth = 0;
        lines++;
        breaks[lines] = i3;
        lineWidth = 0;
      } 
      lastSpace = -1;
    } 
    // Restores the argument indices and palette that measuring the format codes consumed.
    stringArgIndex = n;
    intArgIndex = i1;
    this.currentPalette = i2;
    lines++;
    breaks[lines] = end;
    return lines;
  }

  /**
   * Uses the same break layout as wrapLines but splits only at de: for "a\nb" with e=2, r becomes
   * {-1,1,2} and the method returns 2.
   */
  private static int findChars(byte[] b, int s, int e, char de, int[] r) {
    int n = 0;
    r[0] = s - 1;
    for(int i=s; i<e; i++) if(b[i]==de) r[++n]=i;
    r[++n]=e;
    return n;
  }

  /**
   * If frame ii is a nested reference, its glyph byte names a character, and that character's
   * first frame supplies the glyph. Only the low 8 bits of the index are used.
   */
  private int getGlyphIndex(int ii) {
    return this.frames[((this.frames[(ii << 2) + 3] & 0x10) != 0) ? (this.charGlyphStart[this.frames[ii << 2] & 0xFF] << 2) : (ii << 2)] & 0xFF;
  }
  /**
   * Stores each character's box at the origin in whole pixels by dropping the 8 fraction bits;
   * getFrameValue later reads the right edge as the advance width.
   */
  private void buildFrames() {
    if (frameData != null) return;
    int count = charCount();
    frameData = new byte[count * 4];

    int p = 0;
    int[] tmp = new int[4];
    for(int i = 0; i < count; i++) {
      computeCharBox(tmp, i, 0, 0, 0, 0, 0);
      for(int k = 0;k < 4; k++) frameData[p++] = (byte)(tmp[k] >> 8);
    }
  }
  private int charCount() { return charCodes.length; }
  /**
   * Each call resets the read index, so set every argument before drawing the text that uses it;
   * '^d' codes then read slots 0, 1 and so on in order.
   */
  static void setIntArg(int value, int index) {
    intArgs[index] = value;
    intArgIndex = 0;
  }
  
  static void setStringArg(int value, int index) {
    stringArgs[index] = value;
    stringArgIndex = 0;
  }
  /**
   * Lowercase letters fold to uppercase. A digit sets currentPalette to its value and is not
   * expanded; any other code is expanded by formatArg.
   */
  private boolean isFormatCode(byte code) {
    if (code >= 97) { code -= 97; code += 65; }

    if (code >= 48 && code <= 57) {
      this.currentPalette = code - 48;
      return false;
    } 
    
    return true;
  }
  private byte[] formatArg(byte code) {
    switch (code) {
      case 83:
      case 115:
        // -1 stands for the MIDlet's own version
        byte[] text = stringArgs[stringArgIndex] == -1
            ? ((MIDlet)Game.midlet).getAppProperty("MIDlet-Version").getBytes()
            : Game.getText(stringArgs[stringArgIndex]);
        stringArgIndex++;
        return text;
      case 98:
      case 66:
        return Game.getText(27);
      case 100:
      case 68:
        // The digits are written into the shared scratchBuffer, so the returned array is
        // overwritten by the next '^d'.
        formatInt(intArgs[intArgIndex]);
        intArgIndex++;
        return scratchBuffer;
    } 
    
    return emptyBytes();
  }
  /**
   * Digits, then the minus sign of a negative value, are written least significant first, then
   * reversed in place and 0-terminated: -407 is written "704-", then reversed.
   */
  private static void formatInt(int value) {
    scratchBuffer[scratchBuffer.length - 1] = 0;
    byte b;
    // Zero is written directly, since the digit loop below writes nothing when the value is 0.
    if (value == 0) {
      scratchBuffer[0] = 48;
      scratchBuffer[1] = 0;
      return;
    } 
    boolean negative = value < 0;
    if (negative) value = -value;
    for (b = 0; value > 0; b++) {
      scratchBuffer[b] = (byte)(48 + value % 10);
      value /= 10;
    } 
    if (negative) scratchBuffer[b++] = 45;
    scratchBuffer[b] = 0;
    int i;
    i = b / 2;
    for (byte b1 = 0; b1 < i; 
      b1++, b--) {
      byte b2 = scratchBuffer[b - 1];
      scratchBuffer[b - 1] = scratchBuffer[b1];
      scratchBuffer[b1] = b2;
    } 
  }

  private static byte[] emptyBytes() {
    return null;
  }
  /**
   * Shared break table for drawWrapped, with room for 639 lines plus the leading entry.
   */
  static int[] lineBreaks = new int[640];
  /**
   * Set whenever drawTextLine measures a line for a right or centred anchor.
   */
  static int lastTextWidth = 0;
}
