/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

/** vertex indices of one submesh, as triangle strips */
public class IndexBuffer extends Object3D {
    private int[] indices;

    /**
     * M3G's IndexBuffer is abstract; triangle strips come from its TriangleStripArray subclass.
     */
    public IndexBuffer(int[] indices) {
        this.indices = indices;
    }
}
