// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private Loader() {
    }

    // The scene files are blank placeholders, so every load gives the same blank scene whatever
    // the bytes: one World holding one SkinnedMesh with one Appearance.
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Appearance appearance = new Appearance();
        appearance.polygonMode = new PolygonMode();
        appearance.compositingMode = new CompositingMode();
        World world = new World();
        world.addChild(new SkinnedMesh(appearance));
        return new Object3D[]{world};
    }
}
