/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int DIFFUSE = 1024;

    private int diffuse = 0xFFCCCCCC;

    /**
     * target is ignored, so every target shares the diffuse color, unlike M3G.
     */
    public int getColor(int target) {
        return diffuse;
    }

    public void setColor(int target, int argb) {
        diffuse = argb;
    }
}
