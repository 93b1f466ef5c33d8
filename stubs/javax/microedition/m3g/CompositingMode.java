/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    /**
     * Any mode is kept here. M3G throws on unknown modes.
     */
    public void setBlending(int mode) {
        blending = mode;
    }
}
