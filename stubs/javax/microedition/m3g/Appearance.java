// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Texture2D[] textures = new Texture2D[1];
    int layer;

    public Appearance() {
    }

    void copied() {
        super.copied();
        this.textures = (Texture2D[])this.textures.clone();
    }

    public PolygonMode getPolygonMode() {
        return this.polygonMode;
    }

    public CompositingMode getCompositingMode() {
        return this.compositingMode;
    }

    public Texture2D getTexture(int index) {
        return this.textures[index];
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }
}
