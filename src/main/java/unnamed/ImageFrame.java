package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image slot. image is null while nothing is loaded; ScreenRenderer.loadImage fills all three
 * fields.
 */
final class ImageFrame {
    Image image;
    int frameWidth;
    int frameHeight;

    ImageFrame(ScreenRenderer renderer) {}
}
