import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** MicroEmulator's headless phone running M, with Camera's thread held so a test drives the frames */
public abstract class Phone {
  static {
    // This starts MIDlet M on a 240x320 headless device.
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "M"});
    settle();
    // Pausing halts Camera's own thread, so only frames() moves the game.
    M.midlet.pauseApp();
    // A fixed seed makes every run roll the same.
    Sprite2.random = new Random(7);
  }

  /** lets the phone deliver its pending events */
  static void settle() {
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** builds scenes until scene k is up */
  static void scene(int k) {
    do {
      M.camera.nextScene();
    } while (M.camera.scene != k);
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      // Each frame advances the clock 40 ms.
      M.camera.tick(40);
    }
  }

  static int key(int gameAction) {
    return M.camera.getKeyCode(gameAction);
  }

  static void press(int keyCode) {
    M.camera.keyPressed(keyCode);
    M.camera.keyReleased(keyCode);
  }

  /** every roll of the dice comes out as value */
  static void roll(final int value) {
    // Only nextInt() is fixed. nextInt(int) and the other methods still draw random values.
    Sprite2.random = new Random() {
      public int nextInt() {
        return value;
      }
    };
  }

  /** what the canvas shows, as RGB pixels */
  static int[] screen() {
    Image image = Image.createImage(240, 320);
    M.camera.paint(image.getGraphics());
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    return rgb;
  }

  /** {count, min x, min y, max x, max y} of the pixels of colour rgb in the view */
  static int[] find(int[] screen, int rgb) {
    int[] box = {0, 240, 320, -1, -1};
    // Only the top 300 rows, the view, are scanned. The counters lie below.
    for (int i = 0; i < 240 * 300; i++) {
      if ((screen[i] & 0xFFFFFF) == rgb) {
        box[0]++;
        box[1] = Math.min(box[1], i % 240);
        box[2] = Math.min(box[2], i / 240);
        box[3] = Math.max(box[3], i % 240);
        box[4] = Math.max(box[4], i / 240);
      }
    }
    return box;
  }
}
