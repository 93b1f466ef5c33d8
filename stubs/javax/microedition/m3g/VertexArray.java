/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

/**
 * This stub keeps components as shorts whatever componentSize says and checks no argument, unlike
 * M3G, which rejects component counts outside 2 to 4 and sizes other than 1 or 2.
 */
public class VertexArray extends Object3D {
    private final int componentCount;
    private short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    public void get(int firstVertex, int numVertices, short[] dst) {
        System.arraycopy(values, firstVertex * componentCount, dst, 0, numVertices * componentCount);
    }

    public int getVertexCount() {
        return values.length / componentCount;
    }

    public int getComponentCount() {
        return componentCount;
    }

    protected Object clone() throws CloneNotSupportedException {
        VertexArray v = (VertexArray) super.clone();
        v.values = (short[]) values.clone();
        return v;
    }
}
