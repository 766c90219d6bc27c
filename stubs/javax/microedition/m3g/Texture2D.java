// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    Image2D image;

    public void setImage(Image2D image) {
        this.image = image;
    }
}
