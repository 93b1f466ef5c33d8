/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private final float[] scaleBias = {1, 0, 0, 0};

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        scaleBias[0] = scale;
        for (int i = 0; i < 3; i++) {
            scaleBias[i + 1] = bias == null ? 0 : bias[i];
        }
    }

    /** returns the positions and writes the scale to [0] and the bias to [1..3] */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            System.arraycopy(this.scaleBias, 0, scaleBias, 0, 4);
        }
        return positions;
    }

    public int getVertexCount() {
        return positions == null ? 0 : positions.getVertexCount();
    }

    protected Object clone() throws CloneNotSupportedException {
        VertexBuffer v = (VertexBuffer) super.clone();
        // Positions are copied here; an M3G duplicate shares its VertexArray.
        if (positions != null) {
            v.positions = (VertexArray) positions.duplicate();
        }
        return v;
    }
}
