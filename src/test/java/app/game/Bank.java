/*
 * Builds a font bank byte by byte in a ByteArrayOutputStream and hands it to BitmapFont.load, so
 * tests can describe a font by its tables. Calls must follow the order the reader expects: glyph
 * sizes, the further tables, palettes, then pixels. Each method appends and returns this, so the
 * calls chain.
 */
package app.game;

import java.io.ByteArrayOutputStream;

/**
 * Writes a bank in the layout BitmapFont.parse reads (16-bit counts little-endian).
 */
final class Bank {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bank() {
        // Six zero bytes lead the data, and load is given offset 0, so every table starts six
        // bytes in.
        out.write(new byte[6], 0, 6);
    }

    Bank bytes(int... b) {
        for (int i = 0; i < b.length; i++) out.write(b[i]);
        return this;
    }

    Bank word(int w) {
        // Writes the low byte first, so 0x1234 becomes 0x34 then 0x12; bits above 16 are dropped.
        return bytes(w & 0xFF, w >> 8 & 0xFF);
    }

    /** A table: its record count, then the records' bytes. */
    Bank table(int count, int... b) {
        // The count is written as given and never checked against b, so the caller keeps the two
        // in step.
        return word(count).bytes(b);
    }

    /** Glyph sizes as {w, h, w, h, ...}. */
    Bank glyphs(int... sizes) {
        return table(sizes.length / 2, sizes);
    }

    /** Palettes of 16-bit colours (colourFormat 4444, 1555 or 565). */
    Bank palettes16(int format, int[][] palettes) {
        // palettes[0] gives the colour count for every palette, so the array must not be empty and
        // all palettes must be the same length.
        word(format).bytes(palettes.length, palettes[0].length);
        for (int p = 0; p < palettes.length; p++)
            for (int i = 0; i < palettes[p].length; i++) word(palettes[p][i]);
        return this;
    }

    /** Palettes of 32-bit ARGB colours. */
    Bank palettes32(int[][] palettes) {
        word(-30584).bytes(palettes.length, palettes[0].length);
        for (int p = 0; p < palettes.length; p++)
            for (int i = 0; i < palettes[p].length; i++) word(palettes[p][i]).word(palettes[p][i] >>> 16);
        return this;
    }

    /** The pixel format, then each glyph's length-prefixed pixel block. */
    Bank pixels(int format, int[]... blocks) {
        word(format);
        for (int i = 0; i < blocks.length; i++) table(blocks[i].length, blocks[i]);
        return this;
    }

    BitmapFont font() {
        BitmapFont f = new BitmapFont();
        byte[] data = out.toByteArray();
        f.load(data, 0);
        return f;
    }
}
