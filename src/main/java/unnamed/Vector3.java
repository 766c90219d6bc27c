/*
 * Mutable three-component float vector whose operations change it in place: normalize, a dot
 * product, and a cross product that overwrites this vector.
 */
package unnamed;

public final class Vector3 {
    public float x;
    public float y;
    public float z;

    Vector3() {
        this.x = 0.0F;
        this.y = 0.0F;
        this.z = 0.0F;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(int x, int y, int z) {
        // Integers are read as fixed-point with 12 fractional bits: the factor is 1/4096, so 4096
        // becomes 1.0 and 2048 becomes 0.5.
        this.x = x * 0.00024414062F;
        this.y = y * 0.00024414062F;
        this.z = z * 0.00024414062F;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A zero-length vector divides by zero and leaves NaN in each component.
     */
    public final void normalize() {
        float len = (float) Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
        this.x /= len;
        this.y /= len;
        this.z /= len;
    }

    public final float dot(Vector3 v) {
        return v.x * this.x + v.y * this.y + v.z * this.z;
    }

    /**
     * Temporaries keep the old components until all three are computed, so the result is this × v.
     */
    public final void cross(Vector3 v) {
        float cx = this.y * v.z - this.z * v.y;
        float cy = this.z * v.x - this.x * v.z;
        float cz = this.x * v.y - this.y * v.x;
        this.x = cx;
        this.y = cy;
        this.z = cz;
    }
}
