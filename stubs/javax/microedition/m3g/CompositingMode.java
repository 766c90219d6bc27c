// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    float depthOffsetUnits;

    public CompositingMode() {
    }

    public float getDepthOffsetUnits() {
        return this.depthOffsetUnits;
    }
}
