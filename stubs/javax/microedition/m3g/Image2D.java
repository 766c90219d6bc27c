// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    int format;
    int width;
    int height;
    // Null for a mutable image: nothing is ever drawn into it.
    byte[] pixels;

    // A mutable image.
    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    // An image that copies its pixels; 99 is RGB (3 bytes a pixel), 100 is RGBA (4 bytes).
    public Image2D(int format, int width, int height, byte[] image) {
        this(format, width, height);
        this.pixels = new byte[width * height * (format == 100 ? 4 : 3)];
        System.arraycopy(image, 0, this.pixels, 0, this.pixels.length);
    }
}
