/*
 * Resolves numbered resources: id n opens "/n.bin" as a data stream or loads "/n.png" as an image.
 * graphics is shared drawing state that callers set before frames are drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game's resource files and the graphics that frames are drawn on
public final class Resources {

    /**
     * Set by MainCanvas.paint and by tests before any drawFrame call.
     */
    public static Graphics graphics;

    public static DataInputStream openStream(final int id) {
        return new DataInputStream(Resources.class.getResourceAsStream("/" + id + ".bin"));
    }

    public static int readImageId(final DataInputStream stream) throws IOException {
        return stream.readUnsignedByte();
    }

    public static Image loadImage(final int id) throws IOException {
        return Image.createImage("/" + id + ".png");
    }
}
