// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        this.activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
