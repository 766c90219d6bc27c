// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    SkinnedMesh(Appearance appearance) {
        super(appearance);
    }
}
