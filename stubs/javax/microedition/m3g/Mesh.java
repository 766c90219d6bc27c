// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    // One appearance per submesh; a copy shares the appearances, as M3G copies only nodes.
    Appearance[] appearances;

    Mesh(Appearance appearance) {
        this.appearances = new Appearance[]{appearance};
    }

    void copied() {
        super.copied();
        this.appearances = (Appearance[])this.appearances.clone();
    }

    public Appearance getAppearance(int index) {
        return this.appearances[index];
    }
}
