// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy;
    float aspectRatio;
    float near;
    float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
