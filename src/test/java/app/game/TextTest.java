/*
 * Builds a small bitmap font from Bank data, with one glyph for 'A', one for every digit and one
 * for space, then measures text and draws it into an 8x6 image whose pixel rows are read back and
 * compared. Measuring and drawing share BitmapFont's static int and string arguments and its
 * palette state, which the ^ codes read and change. Glyph pixels are all index 1, so each drawn
 * glyph shows as a solid block in the second color of the current palette, and untouched pixels
 * stay white. Glyphs are 2 pixels high, so wrapped lines start at rows 0, 2 and 4.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text measured, wrapped and drawn with its ^ codes. */
public class TextTest {
    /**
     * Colors as getRGB returns them in ARGB: W is the white of a new mutable image, R and G are
     * the second entries of palettes 0 and 1.
     */
    static final int W = 0xFFFFFFFF, K = 0xFF404040, R = 0xFFFF0000, G = 0xFF00FF00;
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    BitmapFont font;
    Image image;
    Graphics g;

    @BeforeClass
    public static void device() throws Exception {
        // Halting first leaves no frame loop running while these tests draw.
        Emulator.halt();
    }

    /** 'A' is 3x2, the digits 2x2, space 2 wide; other bytes fall back to space. */
    @Before
    public void font() {
        font = new Bank().glyphs(3, 2, 2, 2, 2, 2)
                .table(3, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0)
                .table(0).table(0).table(0).table(0)
                .palettes32(new int[][] {{K, R}, {K, G}})
                .pixels(22018, new int[] {1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1}, new int[] {0, 0, 0, 0})
                .font();
        byte[] lookup = new byte[128];
        // 'A' maps to glyph 0, digits to glyph 1 and space to glyph 2; every other byte maps to
        // -1, which has no glyph and is measured as a space.
        for (int i = 0; i < 128; i++) lookup[i] = i == 'A' ? 0 : i >= '0' && i <= '9' ? 1 : i == ' ' ? (byte) 2 : -1;
        font.charLookup = lookup;
        font.encodingMode = 0;
        font.init();
        image = Image.createImage(8, 6);
        g = image.getGraphics();
    }

    /**
     * One pixel row of the image as 8 ARGB ints, compared against the expected colors.
     */
    int[] row(int y) {
        int[] px = new int[8];
        image.getRGB(px, 0, 8, 0, y, 8, 1);
        return px;
    }

    int width(String s) {
        return font.measureString(s.getBytes());
    }

    @Test
    public void drawsTextWithANumberInAnotherPalette() {
        BitmapFont.setIntArg(7, 0);
        assertEquals(5, width("A^1^d"));
        assertEquals(7, font.drawText(g, "A^1^d".getBytes(), 0, 0, TOP_LEFT));
        // Row 0 holds the A in palette 0's R at x 0 to 2, a one-pixel gap, then the digit in
        // palette 1's G at x 4 and 5.
        assertArrayEquals(new int[] {R, R, R, W, G, G, W, W}, row(0));
    }

    @Test
    public void measuresCharactersSpacesAndCodes() {
        // The wrap test's drawn rows show each A 3 wide with a one-pixel gap after it, so "AA" is
        // 3 + 1 + 3 = 7, and "A A " is 3 + 1 + 2 + 1 + 3 = 10 once the last space adds nothing.
        assertEquals(7, width("AA"));
        // a last space adds nothing; a byte without a glyph is a space
        assertEquals(10, width("A A "));
        assertEquals(10, width("A.A"));
        // ^d takes the int arguments in order; measuring leaves them to be read again
        BitmapFont.setIntArg(407, 0);
        BitmapFont.setIntArg(0, 1);
        assertEquals(9, width("^d^d"));
        assertEquals(9, width("^d^d"));
        // ^s: -1 is the MIDlet's version (1.0.0 from the JAD), else a text id; ^b is text 27
        BitmapFont.setStringArg(-1, 0);
        assertEquals(13, width("^s"));
        BitmapFont.setStringArg(27, 0);
        assertEquals(font.measureString(Game.getText(27)) - 1, width("^s"));
        assertEquals(font.measureString(Game.getText(27)) - 1, width("^b"));
        // ^0-^9 change the palette only while drawing
        assertEquals(width("AA"), width("A^3A"));
        // Measuring "A^3A" left the palette at 0.
        assertEquals(0, font.currentPalette);
    }

    @Test
    public void anchorsAlignOnTheMeasuredWidth() {
        // "A" is 3 wide: RIGHT at x 8 fills x 5 to 7, HCENTER at x 4 starts at 4 - 3/2 = 3, and
        // BOTTOM at y 6 puts the 2-pixel glyph on rows 4 and 5.
        font.drawText(g, "A".getBytes(), 8, 0, Graphics.RIGHT | Graphics.TOP);
        font.drawText(g, "A".getBytes(), 4, 2, Graphics.HCENTER | Graphics.TOP);
        font.drawText(g, "A".getBytes(), 0, 6, Graphics.LEFT | Graphics.BOTTOM);
        assertArrayEquals(new int[] {W, W, W, W, W, R, R, R}, row(0));
        assertArrayEquals(new int[] {W, W, W, R, R, R, W, W}, row(2));
        assertArrayEquals(new int[] {R, R, R, W, W, W, W, W}, row(4));
    }

    @Test
    public void wrapsAtSpacesOrAtNewlines() {
        // Bit 0x1000000 in the anchor turns on wrapping at spaces.
        int wrap = 0x1000000 | TOP_LEFT;
        // At width 14 two words would need 3 + 1 + 3 + 1 + 2 + 1 + 3 + 1 + 3 = 18 pixels, so each
        // "AA" gets its own line, on rows 0, 2 and 4.
        assertEquals(3, font.drawWrapped(g, "AA AA AA".getBytes(), 0, 0, wrap, 14, 0, 0));
        int[] line = {R, R, R, W, R, R, R, W};
        assertArrayEquals(line, row(0));
        assertArrayEquals(line, row(2));
        assertArrayEquals(line, row(4));
        // a word without a space is not split
        assertEquals(1, font.wrapLines("AAAAA".getBytes(), 0, 4, 5, BitmapFont.lineBreaks));
        // without the wrap bit only newlines break; lineCount 1 from line 1 draws that line alone
        g.setColor(W);
        g.fillRect(0, 0, 8, 6);
        assertEquals(1, font.drawWrapped(g, "AA AA\nA".getBytes(), 0, 0, TOP_LEFT, 14, 1, 1));
        assertArrayEquals(new int[] {R, R, R, W, W, W, W, W}, row(0));
        // Only one line was drawn, at y 0, so row 2 stays white.
        assertArrayEquals(new int[] {W, W, W, W, W, W, W, W}, row(2));
        // anchored at the bottom, the last line ends at y
        g.fillRect(0, 0, 8, 6);
        // Two lines of height 2 ending at y 4 put the first on rows 0 and 1 and the second on rows
        // 2 and 3.
        assertEquals(2, font.drawWrapped(g, "AA\nA".getBytes(), 0, 4, Graphics.BOTTOM | Graphics.LEFT, 14, 0, 0));
        assertArrayEquals(line, row(0));
        assertArrayEquals(new int[] {R, R, R, W, W, W, W, W}, row(2));
    }
}
