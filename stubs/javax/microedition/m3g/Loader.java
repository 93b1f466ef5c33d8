/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resource and gives a World holding one Mesh: a flat textured square of 16 units
 * across, whatever the file holds past its M3G identifier.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n'};

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        try {
            // Only the M3G identifier is accepted. M3G's Loader also reads PNG files, giving an
            // Image2D.
            for (int i = 0; i < IDENTIFIER.length; i++) {
                if (in.read() != (IDENTIFIER[i] & 0xFF)) {
                    throw new IOException("not an M3G file: " + name);
                }
            }
        } finally {
            in.close();
        }
        VertexArray square = new VertexArray(4, 3, 2);
        square.set(0, 4, new short[] {-8, 0, -8, 8, 0, -8, -8, 0, 8, 8, 0, 8});
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(square, 1, null);
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1)));
        appearance.setMaterial(new Material());
        appearance.setCompositingMode(new CompositingMode());
        World world = new World();
        world.addChild(new Mesh(vertices, new IndexBuffer[] {new IndexBuffer(new int[] {0, 1, 2, 3})}, new Appearance[] {appearance}));
        return new Object3D[] {world};
    }
}
