// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    // The bound Graphics or Image2D, null when none is bound.
    private Object target;
    private boolean depthBuffer;
    private int hints;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.viewportX = x;
        this.viewportY = y;
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    // Draws nothing: no renderer stands behind this API.
    public void render(World world) {
    }

    public void releaseTarget() {
        this.target = null;
    }
}
