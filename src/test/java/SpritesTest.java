/*
 * Checks the frames built at start-up for image 0 and which frame drawFrame chooses for a given
 * height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class SpritesTest {

    static ImageSet sprites;

    @BeforeClass
    public static void start() {
        Emulator.start();
        sprites = GameApp.instance.imageSet;
    }

    @Test
    public void framesShrinkFromTheLargestRectAndARepeatedSizeReusesTheFrameBefore() {
        int[] heights = new int[sprites.getFrameCount(0)];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = sprites.getFrameHeight(0, i);
            assertEquals(heights[i], sprites.getFrameWidth(0, i));
        }
        // Each frame is square. The sizes shrink from the largest rect's 32; the last two are both
        // 4, so frame 7 is the same object as frame 6.
        assertArrayEquals(new int[] { 32, 16, 10, 8, 6, 5, 4, 4 }, heights);
        assertSame(sprites.frames[0][6], sprites.frames[0][7]);
    }

    // the height of what drawFrame draws for a height on a blank image
    private static int drawnHeight(int height) {
        // The new mutable image starts white. The count stops at the first white pixel down column
        // 0.
        Image target = Image.createImage(40, 40);
        Resources.graphics = target.getGraphics();
        sprites.drawFrame(0, height, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] column = new int[40];
        target.getRGB(column, 0, 1, 0, 0, 1, 40);
        int drawn = 0;
        while (drawn < 40 && (column[drawn] & 0xFFFFFF) != 0xFFFFFF) {
            drawn++;
        }
        return drawn;
    }

    @Test
    public void drawFrameDrawsTheSmallestFrameAtLeastAsTallAsTheHeight() {
        // A height of 40 gets the largest frame (32), 12 gets 16, 1 gets the smallest (4), and 0
        // draws nothing.
        assertEquals(32, drawnHeight(40));
        assertEquals(32, drawnHeight(32));
        assertEquals(16, drawnHeight(12));
        assertEquals(5, drawnHeight(5));
        assertEquals(4, drawnHeight(1));
        assertEquals(0, drawnHeight(0));
    }
}
