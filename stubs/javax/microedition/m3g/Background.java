// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    Image2D image;

    public Background() {
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
