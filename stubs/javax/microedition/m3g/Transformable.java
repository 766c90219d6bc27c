// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = new float[]{0.0F, 0.0F, 0.0F};
    // Orientation as a unit quaternion x, y, z, w.
    float[] orientation = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    float[] scale = new float[]{1.0F, 1.0F, 1.0F};

    void copied() {
        super.copied();
        this.translation = (float[])this.translation.clone();
        this.orientation = (float[])this.orientation.clone();
        this.scale = (float[])this.scale.clone();
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(this.translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.translation[0] = tx;
        this.translation[1] = ty;
        this.translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.translation[0] += tx;
        this.translation[1] += ty;
        this.translation[2] += tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation(angle, ax, ay, az, this.orientation);
    }

    // The new rotation is applied before the current one: R' = Rnew * R.
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[4];
        rotation(angle, ax, ay, az, r);
        float[] q = this.orientation;
        float x = r[3] * q[0] + r[0] * q[3] + r[1] * q[2] - r[2] * q[1];
        float y = r[3] * q[1] - r[0] * q[2] + r[1] * q[3] + r[2] * q[0];
        float z = r[3] * q[2] + r[0] * q[1] - r[1] * q[0] + r[2] * q[3];
        float w = r[3] * q[3] - r[0] * q[0] - r[1] * q[1] - r[2] * q[2];
        q[0] = x;
        q[1] = y;
        q[2] = z;
        q[3] = w;
    }

    public void setScale(float sx, float sy, float sz) {
        this.scale[0] = sx;
        this.scale[1] = sy;
        this.scale[2] = sz;
    }

    // Quaternion of a turn by angle degrees about the axis; a zero angle or axis gives no turn.
    private static void rotation(float angle, float ax, float ay, float az, float[] q) {
        float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0F || length == 0.0F) {
            q[0] = 0.0F;
            q[1] = 0.0F;
            q[2] = 0.0F;
            q[3] = 1.0F;
        } else {
            double half = Math.toRadians(angle) / 2.0;
            float s = (float)Math.sin(half) / length;
            q[0] = ax * s;
            q[1] = ay * s;
            q[2] = az * s;
            q[3] = (float)Math.cos(half);
        }
    }
}
