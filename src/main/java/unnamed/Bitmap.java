/*
 * Wraps a MIDP Image so callers create, decode and draw into images through one type. Instances
 * come only from the static factories.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Image image;

    public static Bitmap createBlank(int width, int height) {
        return new Bitmap(ResourceCache.getInstance().createBlackImage(width, height));
    }

    public static Bitmap createSized(int width, int height, int color) {
        return new Bitmap(ResourceCache.getInstance().createImage(width, height, color));
    }

    /**
     * Decodes with Image.createImage, which gives an immutable image, so getGraphics on the result
     * throws.
     */
    public static Bitmap fromBytes(byte[] data, int offset, int length) {
        return new Bitmap(Image.createImage(data, offset, length));
    }

    private Bitmap(Image resource) {
        this.image = resource;
    }

    public final Graphics getGraphics() {
        return this.image.getGraphics();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final int getWidth() {
        return this.image.getWidth();
    }
}
