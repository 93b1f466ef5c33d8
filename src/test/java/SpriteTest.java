/*
 * Checks sprite models: bounds from their data, recolouring, drawing by heading, one-shot
 * sequences, palette images shared between sprites and freed with the last user, and forced
 * release of sprites past the palette slots.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest extends Phone {
  static final int PLAYER_BLUE = 0x0080F8;
  static final int ESCORT_GREEN = 0x00FC00;

  @Test
  public void spritesLoadFromTheirDataAreRecolouredAndDrawnByDirection() {
    scene(0);
    Sprite model = Camera.player.model;
    assertEquals("bounds from /40/21", 16, model.bounds[2]);
    frames(40);
    int[] screen = screen();
    // No pure white may remain, since every white pixel of the image is recoloured.
    assertEquals("the white of the image is recoloured", 0, find(screen, 0xFFFFFF)[0]);
    assertTrue(find(screen, ESCORT_GREEN)[0] > 0);
    int[] up = find(screen, PLAYER_BLUE);
    // Heading 90 gives an 8 by 16 box of player blue; heading 0 gives 16 by 8.
    assertEquals("heading up: the wings drawn turned", 8, up[3] - up[1] + 1);
    assertEquals(16, up[4] - up[2] + 1);
    Camera.player.heading = 0;
    frames(1);
    int[] across = find(screen(), PLAYER_BLUE);
    assertEquals(16, across[3] - across[1] + 1);
    assertEquals(8, across[4] - across[2] + 1);
  }

  @Test
  public void aSequencePlaysItsTimingsOnceAndStops() {
    scene(0);
    Sprite model = Camera.player.model;
    frames(50);
    press(Canvas.KEY_NUM1);
    frames(1);
    assertTrue(model.isActive());
    int seen = 0;
    for (int i = 0; i < 20 && model.isActive(); i++) {
      seen = Math.max(seen, model.frameIndex);
      frames(1);
    }
    // The highest frameIndex seen is 5, so six timings play before the model stops.
    assertEquals("the roll has six timings", 5, seen);
    assertFalse(model.isActive());
  }

  @Test
  public void imagesOfOnePaletteAreBuiltOnceAndFreedWithTheirLastUser() {
    scene(0);
    Sprite a = Sprite.createSprite(22, new byte[] {0}, (byte) -1, new short[] {(short) 0xFFFF, 0x1F});
    Sprite b = Sprite.createSprite(22, new byte[] {0}, (byte) -1, new short[] {(short) 0xFFFF, 0x1F});
    Image image = firstImage(a);
    // Two sprites with the same palette get one image; once both are freed, a third gets a new
    // image.
    assertSame(image, firstImage(b));
    a.free();
    b.free();
    Sprite c = Sprite.createSprite(22, new byte[] {0}, (byte) -1, new short[] {(short) 0xFFFF, 0x1F});
    assertNotSame(image, firstImage(c));
    c.free();
  }

  @Test
  public void aForcedReleaseFreesASpriteThatGotNoPaletteSlot() {
    scene(0);
    Sprite[] sprites = new Sprite[6];
    for (int k = 0; k < sprites.length; k++) {
      sprites[k] = Sprite.createSprite(22, new byte[] {0}, (byte) -1, new short[] {(short) 0xFFFF, (short) (k + 1)});
    }
    Sprite.forceRelease = true;
    try {
      for (int k = 0; k < sprites.length; k++) {
        sprites[k].free();
      }
    } finally {
      // forceRelease is static, so it is reset in finally to keep it out of other tests.
      Sprite.forceRelease = false;
    }
  }

  /**
   * Reads the private frameImages array by reflection and returns its first image.
   */
  private static Image firstImage(Sprite s) {
    try {
      java.lang.reflect.Field f = Sprite.class.getDeclaredField("frameImages");
      f.setAccessible(true);
      return ((Image[]) f.get(s))[0];
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
