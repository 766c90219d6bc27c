// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public class Transform {
    // A 4x4 matrix, row by row.
    private final float[] matrix = new float[16];

    public Transform() {
        this.setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            this.matrix[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.matrix, 0, this.matrix, 0, 16);
    }

    // This matrix becomes this * transform.
    public void postMultiply(Transform transform) {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += this.matrix[row * 4 + k] * transform.matrix[k * 4 + column];
                }
                product[row * 4 + column] = sum;
            }
        }
        System.arraycopy(product, 0, this.matrix, 0, 16);
    }
}
