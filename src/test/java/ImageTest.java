import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The PNG builder (palette images from g<n> and p: size, RGB565 colours, index 0 transparent) and the turned
 * copies an image carries (transform codes 1-5 as the game draws them), read from the images the game built.
 */
public class ImageTest {
    static Object[] images;
    static short[] table;

    static Image image(int slot) {
        return (Image) images[slot];
    }

    static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /** The base image's pixels turned by one of the game's own transform codes. */
    static int[] turned(int[] src, int w, int h, int code) {
        // Codes 1 and 3 are quarter turns that swap width and height. Code 2 is a half turn, 4
        // mirrors left-right, and 5 mirrors top-bottom.
        boolean swap = code == 1 || code == 3 || code == 6 || code == 7;
        int dw = swap ? h : w, dh = swap ? w : h;
        // w * h equals dw * dh either way.
        int[] dst = new int[w * h];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                // Code 1 takes dst(x, y) from src(y, h - 1 - x), a clockwise turn. Code 3 takes it
                // from src(w - 1 - y, x), a counter-clockwise turn.
                int sx = code == 1 ? y : code == 3 ? w - 1 - y : code == 2 || code == 4 ? w - 1 - x : x;
                int sy = code == 1 ? h - 1 - x : code == 3 ? x : code == 2 || code == 5 ? h - 1 - y : y;
                dst[y * dw + x] = src[sy * w + sx];
            }
        }
        return dst;
    }

    @Test
    public void buildsPalettePngsAndTheirTurnedCopies() {
        Phone.toMainMenu(false);
        images = (Object[]) Phone.get("images");
        table = (short[]) Phone.get("shortTable");
        int[] chain = (int[]) Phone.get("imagesInd");

        Image background = image(table[1424 + 93]);
        assertEquals(240, background.getWidth());
        assertEquals(260, background.getHeight());
        Image corner = image(table[1424 + 67]);
        int[] argb = pixels(corner);
        // The corner is 6 × 6. Index 0 is the black outer line, 7 is (1, 1) on the white fill, and
        // 35 is (5, 5) on the grey border.
        assertEquals(0xff000000, argb[0]); // palette entry 1, black
        assertEquals(0xffffffff, argb[7]); // entry 2, white 0xFFFF
        assertEquals(0xffadaaad, argb[35]); // entry 3, grey 0xAD55 expanded
        int clear = 0, solid = 0;
        // The space has no image, so character c of font 0 is image 109 + c - 33; 'A' is 141.
        int[] glyph = pixels(image(table[1424 + 109 + 'A' - 33])); // a glyph: entry 0 is transparent
        for (int i = 0; i < glyph.length; i++) {
            clear += glyph[i] == 0 ? 1 : 0;
            solid += glyph[i] >>> 24 == 0xff ? 1 : 0;
        }
        // No pixel has partial alpha: each is either fully clear or fully opaque.
        assertEquals(glyph.length, clear + solid);
        assertTrue(clear > 0 && solid > 0);

        int[][] turns = {{67, 4, 5, 2}, {68, 2, 1, 3}}; // panel corner and edge, as drawPanel draws them
        for (int t = 0; t < turns.length; t++) {
            // The turned copies take the slots right after the base image.
            int base = table[1424 + turns[t][0]];
            Image image = image(base);
            int w = image.getWidth(), h = image.getHeight();
            for (int k = 1; k < turns[t].length; k++) {
                int code = turns[t][k];
                // chain[base + k - 1] holds the code of copy base + k.
                assertEquals(code, chain[base + k - 1]);
                Image copy = image(base + k);
                boolean swap = code == 1 || code == 3;
                assertEquals((swap ? h : w) + "x" + (swap ? w : h), copy.getWidth() + "x" + copy.getHeight());
                assertArrayEquals("image " + turns[t][0] + " transform " + code, turned(pixels(image), w, h, code), pixels(copy));
            }
            // The entry after the last copy's code is 15.
            assertEquals(15, chain[base + turns[t].length - 1]);
        }
    }
}
