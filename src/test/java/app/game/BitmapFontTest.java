/*
 * Builds small fonts with Bank, draws them with drawSubGlyph onto a fresh 8x4 image and reads
 * pixels back with getRGB. The tests check animation frames, flips, palettes, each pixel and
 * palette format, and a font with no glyphs. Each drawing check calls blank first, so pixels from
 * an earlier draw never reach the next check.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A bank's animation frame and text drawn into an image whose pixels are read. */
public class BitmapFontTest {
    /**
     * Opaque colours named by letter, so expected rows read like the glyph. With palette {K, R, G,
     * B}, index 0 shows as K.
     */
    static final int W = 0xFFFFFFFF, K = 0xFF404040, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;
    static final int Y = 0xFFFFFF00, C = 0xFF00FFFF, M = 0xFFFF00FF;

    Image image;
    Graphics g;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.halt();
    }

    @Before
    public void blank() {
        // A new mutable MIDP image starts white, which is why untouched pixels equal W.
        image = Image.createImage(8, 4);
        g = image.getGraphics();
    }

    int[] row(int y, int from, int n) {
        int[] px = new int[n];
        // Reads n pixels of row y starting at column from, using a scan length of n.
        image.getRGB(px, 0, n, from, y, n, 1);
        return px;
    }

    /** A 2x2 glyph {1, 2 / 3, 0} as char 0; animation 0 shows it 3 ticks, then mirrored 1 tick. */
    static Bank bank() {
        return new Bank().glyphs(2, 2)
                .table(1, 0, 0, 0, 0)
                .table(0)
                .table(1, 1, 0, 0, 0, 0)
                .table(2, 0, 3, 0, 0, 0, 0, 1, 0, 0, 1)
                .table(1, 2, 0, 0, 0);
    }

    static BitmapFont twoPalettes() {
        return bank().palettes32(new int[][] {{K, R, G, B}, {K, Y, C, M}}).pixels(22018, new int[] {1, 2, 3, 0}).font();
    }

    @Test
    public void drawsAnAnimationFrameWithFlipsAndPalette() {
        BitmapFont f = twoPalettes();
        // Drawn at x 2, y 0 with palette 0, indices 1 and 2 land on columns 2 and 3 as R and G.
        // Indices 3 and 0 land below them as B and K.
        f.drawSubGlyph(g, 0, 0, 2, 0, 0, 0, 0);
        assertArrayEquals(new int[] {W, W, R, G, W, W}, row(0, 0, 6));
        assertArrayEquals(new int[] {W, W, B, K, W, W}, row(1, 0, 6));

        blank();
        // mirrored: the anchor is the right edge
        f.drawSubGlyph(g, 0, 0, 2, 0, 1, 0, 0);
        assertArrayEquals(new int[] {G, R, W, W}, row(0, 0, 4));
        assertArrayEquals(new int[] {K, B, W, W}, row(1, 0, 4));

        blank();
        // palette 1, flipped upside down from the bottom edge
        f.currentPalette = 1;
        // Anchored at y 3, the glyph fills rows 1 and 2 with its bottom row {3, 0} on top. Palette
        // 1 therefore gives M, K above Y, C.
        f.drawSubGlyph(g, 0, 0, 0, 3, 2, 0, 0);
        assertArrayEquals(new int[] {M, K}, row(1, 0, 2));
        assertArrayEquals(new int[] {Y, C}, row(2, 0, 2));

        blank();
        // frame 1 is stored mirrored: a mirrored draw shows it upright
        f.currentPalette = 0;
        f.drawSubGlyph(g, 0, 1, 2, 0, 1, 0, 0);
        assertArrayEquals(new int[] {W, W, R, G}, row(0, 0, 4));

        blank();
        // drawn through cached images, a glyph whose pixels are unloaded is not drawn
        f.preferImages = true;
        f.unloadPixels();
        f.drawSubGlyph(g, 0, 0, 2, 0, 0, 0, 0);
        assertArrayEquals(new int[] {W, W, W, W}, row(0, 0, 4));
    }

    @Test
    public void decodesEachPixelFormat() {
        // For 5632, the bytes 0x12 and 0x30 give indices 1, 2, 3, 0, which show as R, G, B, K. For
        // 25840, byte 0x09 has low bits 1 and the rest 2, so R is drawn three times, and 0x02 then
        // gives G.
        Object[][] cases = {
                {22018, new int[] {1, 2, 3, 0}, new int[] {R, G, B, K}},
                {5632, new int[] {0x12, 0x30}, new int[] {R, G, B, K}},
                {1024, new int[] {0x6C}, new int[] {R, G, B, K}},
                {512, new int[] {0x90}, new int[] {R, K, K, R}},
                // the index takes the low 2 bits (4 colours), the rest counts repeats
                {25840, new int[] {0x09, 0x02}, new int[] {R, R, R, G}},
                // above 127: a run of the next index; else one index
                {10225, new int[] {0x83, 3, 0}, new int[] {B, B, B, K}},
                // above 127: literal indices follow; else a run of the next index
                {22258, new int[] {0x82, 1, 2, 2, 3}, new int[] {R, G, B, B}},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case gets a fresh font with palette {K, R, G, B}, so the expected colours name
            // the indices 0 to 3 that the format must yield.
            BitmapFont f = bank().palettes32(new int[][] {{K, R, G, B}}).pixels((Integer) cases[i][0], (int[]) cases[i][1]).font();
            blank();
            f.drawSubGlyph(g, 0, 0, 0, 0, 0, 0, 0);
            int[] want = (int[]) cases[i][2];
            // The glyph's two rows are joined in row order to compare with want.
            assertArrayEquals("format " + cases[i][0], want, new int[] {row(0, 0, 2)[0], row(0, 0, 2)[1], row(1, 0, 2)[0], row(1, 0, 2)[1]});
        }
    }

    @Test
    public void decodesEachPaletteFormatWithItsTransparentColour() {
        Object[][] cases = {
                // 4444: each nibble doubled
                {17476, new int[] {0x0FFF, 0xF8C3}, new int[] {0x00FFFFFF, 0xFF88CC33}},
                // 1555: the top bit is opacity, 5-bit channels shifted up by 3
                {21781, new int[] {0x7FFF, 0xFC00}, new int[] {0x00F8F8F8, 0xFFF80000}},
                // 565: magenta is transparent
                {25861, new int[] {0xF81F, 0x07E0}, new int[] {0x00F800F8, 0xFF00FC00}},
        };
        for (int i = 0; i < cases.length; i++) {
            // The same palette is given twice and palettes[1] is checked, so the test covers
            // decoding of the second palette as well as the first.
            BitmapFont f = bank().palettes16((Integer) cases[i][0], new int[][] {(int[]) cases[i][1], (int[]) cases[i][1]}).pixels(22018, new int[] {1, 0, 0, 1}).font();
            assertArrayEquals("format " + cases[i][0], (int[]) cases[i][2], f.palettes[1]);
            // Each case holds a colour with zero alpha, so hasTransparency must be set.
            assertTrue(f.hasTransparency);
        }
        // Both colours are fully opaque, so no transparency is flagged. Drawn at x 4, the glyph's
        // row {1, 0} gives 0xFF123456 then 0xFF000000.
        BitmapFont f = bank().palettes32(new int[][] {{0xFF000000, 0xFF123456}}).pixels(22018, new int[] {1, 0, 0, 1}).font();
        assertFalse(f.hasTransparency);
        f.drawSubGlyph(g, 0, 0, 4, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0xFF123456, 0xFF000000}, row(0, 4, 2));
    }

    @Test
    public void aFontWithoutGlyphsKeepsItsAnimationsAndHasNoPixels() {
        // No palettes or pixels follow the tables, so palettes and pixelData stay null while the
        // animation table of two records still loads.
        BitmapFont f = new Bank().glyphs().table(0).table(0).table(0)
                .table(2, 0, 3, 0, 0, 0, 0, 4, 0, 0, 0).table(1, 2, 0, 0, 0).font();
        assertEquals(2, f.getSubGlyphCount(0));
        assertEquals(7, f.getCharWidth(0));
        assertNull(f.palettes);
        assertNull(f.pixelData);
        // With no pixels loaded, cacheImages creates no cache.
        f.cacheImages(0, 0, -1, -1);
        assertNull(f.imageCache);
    }
}
