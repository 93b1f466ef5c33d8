import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** MicroEmulator's headless phone running M, with Camera's thread held so a test drives the frames */
public abstract class Phone {
  static {
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "M"});
    M.midlet.pauseApp();
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      M.camera.tick(40);
    }
  }

  /** what the canvas shows, as RGB pixels */
  static int[] screen() {
    Image image = Image.createImage(240, 320);
    M.camera.paint(image.getGraphics());
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    return rgb;
  }
}
