/*
 * Loads a sprite sheet with a table of source rectangles, builds sets of downscaled frame images
 * from it and draws the one that best fits a height. load must run before buildScaledFrames, which
 * reads the rectangle table, the sheet pixels and the shared scaledPixels buffer. release drops
 * those afterwards, while built frames stay usable for drawFrame and the size getters.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageSet {
    /**
     * One Image array per set; index 0 is full size and later entries shrink when step is
     * positive.
     */
    Image[][] frames;
    /**
     * Four shorts per rectangle (x, y, width, height), so rectangle r starts at r << 2.
     */
    private short[] frameRects;
    private int[] pixels;
    private int sheetWidth;
    /**
     * Scratch output reused for every frame that is built.
     */
    private int[] scaledPixels;

    public ImageSet() {
        this.frames = new Image[20][];
    }

    public ImageSet(final int count) {
        this.frames = new Image[count][];
    }

    public final int getFrameCount(final int set) {
        return this.frames[set].length;
    }

    public final int getFrameHeight(final int set, final int frame) {
        return this.frames[set][frame].getHeight();
    }

    public final int getFrameWidth(final int set, final int frame) {
        return this.frames[set][frame].getWidth();
    }

    public final void load(final int resourceId) {
        try {
            final DataInputStream stream = Resources.openStream(resourceId);
            final int imageId = Resources.readImageId(stream);
            final int rectCount = stream.readUnsignedByte();
            int largest = 0;
            this.frameRects = new short[rectCount << 2];
            for (int i = 0; i < rectCount; ++i) {
                this.frameRects[i << 2] = stream.readShort();
                this.frameRects[(i << 2) + 1] = stream.readShort();
                this.frameRects[(i << 2) + 2] = stream.readShort();
                this.frameRects[(i << 2) + 3] = stream.readShort();
                // Keeps the largest-area rectangle, e.g. 32×16 (512) beats 20×20 (400), so the
                // scratch buffer fits any full-size frame.
                if (this.frameRects[(i << 2) + 2] * this.frameRects[(i << 2) + 3] > this.frameRects[(largest << 2) + 2] * this.frameRects[(largest << 2) + 3]) {
                    largest = i;
                }
            }
            stream.close();
            final Image sheet = Resources.loadImage(imageId);
            this.pixels = new int[sheet.getWidth() * sheet.getHeight()];
            this.sheetWidth = sheet.getWidth();
            sheet.getRGB(this.pixels, 0, this.sheetWidth, 0, 0, sheet.getWidth(), sheet.getHeight());
            // buffer sized for the largest frame rectangle
            this.scaledPixels = new int[this.frameRects[(largest << 2) + 2] * this.frameRects[(largest << 2) + 3]];
        } catch (Throwable t) {
            // The call itself throws the caught Throwable unchanged, checked ones included; the
            // throw keyword only satisfies the compiler.
            throw ImageSet.<RuntimeException>sneakyThrow(t);
        }
    }

    public final void release() {
        this.frameRects = null;
        this.pixels = null;
        this.scaledPixels = null;
    }

    public final void buildScaledFrames(final int set, final int rect, final int count, final int step) {
        final int srcX = this.frameRects[rect << 2];
        final int srcY = this.frameRects[(rect << 2) + 1];
        final int srcWidth = this.frameRects[(rect << 2) + 2];
        final int srcHeight = this.frameRects[(rect << 2) + 3];
        this.frames[set] = new Image[count];
        for (int i = 0; i < count; ++i) {
            // 16.15 fixed point scale factor
            final int scale = 1073741824 / (32768 + i * step);
            int width = this.frameRects[(rect << 2) + 2] * scale >> 15;
            int height;
            // Sizes are at least one pixel, so the step divisions below never divide by zero.
            if ((height = this.frameRects[(rect << 2) + 3] * scale >> 15) == 0) {
                height = 1;
            }
            if (width == 0) {
                width = 1;
            }
            // Adjacent scales that round to the same size share one Image.
            if (i > 0 && this.frames[set][i - 1].getWidth() == width && this.frames[set][i - 1].getHeight() == height) {
                this.frames[set][i] = this.frames[set][i - 1];
            }
            else {
                final int[] source = this.pixels;
                final int stride = this.sheetWidth;
                final int[] target = this.scaledPixels;
                final int stepX = (srcWidth << 15) / width;
                final int stepY = (srcHeight << 15) / height;
                // Nearest-neighbour sampling at pixel centres: coordinates start half a step into
                // the rectangle and advance by source size / output size in 15-bit fixed point.
                final int startX = (stepX >> 1) + (srcX << 15);
                int posY = (stepY >> 1) + (srcY << 15);
                int offset = 0;
                for (int row = 0; row < height; ++row) {
                    final int rowStart = (posY >> 15) * stride;
                    int posX = startX;
                    for (int col = 0; col < width; ++col) {
                        target[offset + col] = source[rowStart + (posX >> 15)];
                        posX += stepX;
                    }
                    posY += stepY;
                    offset += width;
                }
                this.frames[set][i] = Image.createRGBImage(this.scaledPixels, width, height, true);
            }
        }
    }

    public final void drawFrame(final int set, final int maxHeight, final int x, final int y, final int anchor) {
        if (maxHeight <= 0) {
            return;
        }
        final Image[] images = this.frames[set];
        int index;
        // Stops at the highest index whose height is at least maxHeight, else at 0; when heights
        // fall with the index, that is the smallest frame tall enough.
        for (index = images.length - 1; index > 0 && images[index].getHeight() < maxHeight; --index) {}
        Resources.graphics.drawImage(images[index], x, y, anchor);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
