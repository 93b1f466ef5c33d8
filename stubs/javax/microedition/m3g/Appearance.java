/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[2];
    private Material material;
    private CompositingMode compositingMode;

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    protected Object clone() throws CloneNotSupportedException {
        Appearance a = (Appearance) super.clone();
        a.textures = (Texture2D[]) textures.clone();
        return a;
    }
}
