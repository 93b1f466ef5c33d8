/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Rebinding is silent here. M3G throws while a target is bound.
     */
    public void bindTarget(Object target) {
        this.target = target;
    }

    /** the stand-in draws nothing */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
