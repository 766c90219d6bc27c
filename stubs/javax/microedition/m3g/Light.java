// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    // 129 is DIRECTIONAL, the default mode; 128 is AMBIENT.
    int mode = 129;
    float intensity = 1.0F;

    public Light() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
