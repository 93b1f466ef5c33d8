/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: it holds the scene and does the arithmetic, and draws nothing. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    private final int width;
    private final int height;

    public Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    /**
     * Sizes go unchecked here; M3G throws on a width or height below one.
     */
    public Image2D(int format, int width, int height) {
        this.width = width;
        this.height = height;
    }
}
