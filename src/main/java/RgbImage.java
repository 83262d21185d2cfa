import javax.microedition.lcdui.Image;

public final class RgbImage {
    public static RgbImage createFromRgb(int[] argbData, int width, int height, boolean processAlpha) {
        // 先创建 Image 对象
        Image img = Image.createRGBImage(argbData, width, height, processAlpha);
        // 再创建自定义的 RgbImage 对象
        RgbImage rgbImage = new RgbImage(img);
        return rgbImage;
    }

    Image image;

    private RgbImage(Image image) {
        this.image = image;
    }

    public RgbImage() {}
}
