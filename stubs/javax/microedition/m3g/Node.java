// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnable = true;

    void copied() {
        super.copied();
        this.parent = null;
    }

    public void setRenderingEnable(boolean enable) {
        this.renderingEnable = enable;
    }
}
