/*
 * Wraps an LCDUI Image: the factory builds one from ARGB pixels, while the public constructor
 * leaves the image null.
 */
import javax.microedition.lcdui.Image;

public final class RgbImage {
    public static RgbImage createFromRgb(int[] argbData, int width, int height, boolean processAlpha) {
        return new RgbImage(Image.createRGBImage(argbData, width, height, processAlpha));
    }

    Image image;

    private RgbImage(Image image) {
        this.image = image;
    }

    public RgbImage() {}
}
