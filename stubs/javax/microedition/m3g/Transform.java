/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

/** a 4 x 4 matrix, row major */
public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform t) {
        m = (float[]) t.m.clone();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += m[row * 4 + k] * t.m[k * 4 + col];
                }
                r[row * 4 + col] = s;
            }
        }
        m = r;
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /** rotation by angle degrees about the axis (ax, ay, az) */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle returns here without doing anything in this stub,
        // unlike M3G, which throws IllegalArgumentException in that case.
        if (angle == 0 || len == 0) {
            return;
        }
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        float x = ax / len, y = ay / len, z = az / len, t1 = 1 - c;
        Transform r = new Transform();
        r.m[0] = t1 * x * x + c;
        r.m[1] = t1 * x * y - s * z;
        r.m[2] = t1 * x * z + s * y;
        r.m[4] = t1 * x * y + s * z;
        r.m[5] = t1 * y * y + c;
        r.m[6] = t1 * y * z - s * x;
        r.m[8] = t1 * x * z - s * y;
        r.m[9] = t1 * y * z + s * x;
        r.m[10] = t1 * z * z + c;
        postMultiply(r);
    }

    /** transforms every vertex of in to 4 floats in out; w is 1 when W is set, else 0 */
    public void transform(VertexArray in, float[] out, boolean W) {
        int n = in.getVertexCount();
        int c = in.getComponentCount();
        short[] v = new short[n * c];
        in.get(0, n, v);
        for (int i = 0; i < n; i++) {
            float[] p = {v[i * c], c > 1 ? v[i * c + 1] : 0, c > 2 ? v[i * c + 2] : 0, W ? 1 : 0};
            for (int row = 0; row < 4; row++) {
                out[i * 4 + row] = m[row * 4] * p[0] + m[row * 4 + 1] * p[1] + m[row * 4 + 2] * p[2] + m[row * 4 + 3] * p[3];
            }
        }
    }
}
