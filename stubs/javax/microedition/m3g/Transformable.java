/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] scale = {1, 1, 1};
    /** orientation as a rotation matrix */
    private Transform orientation = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    /**
     * A zero axis with a nonzero angle leaves identity here; M3G throws.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = new Transform();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        r.postMultiply(orientation);
        orientation = r;
    }

    /** the composite of translation, orientation and scale */
    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(translation[0], translation[1], translation[2]);
        t.postMultiply(orientation);
        t.postScale(scale[0], scale[1], scale[2]);
    }

    protected Object clone() throws CloneNotSupportedException {
        Transformable t = (Transformable) super.clone();
        t.orientation = new Transform(orientation);
        return t;
    }
}
