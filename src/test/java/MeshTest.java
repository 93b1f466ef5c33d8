/*
 * Checks the 3D side of sprites: a mesh plane's node turns with its roll and climbs with its loop,
 * models are cached by key and cloned, faded copies keep their own alpha, meshes are still made
 * past a full cache, retexturing skips bare submeshes, and nodes are placed from screen bounds and
 * hidden once off the view.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

import org.junit.Test;

public class MeshTest extends Phone {
  static Node node(Sprite2 s) {
    return ((MeshSprite) s.model).node;
  }

  /**
   * Returns the node's composite transform as 16 floats, so two moments can be compared whole.
   */
  static float[] orientation(Node n) {
    Transform t = new Transform();
    n.getCompositeTransform(t);
    float[] m = new float[16];
    t.get(m);
    return m;
  }

  @Test
  public void aMeshPlaneRollsAndLoopsThroughTheLoop() {
    ShootTest.ready();
    Unit plane = EnemyTest.find(Camera.enemyUnits, 3, 0);
    plane.phase = 0;
    plane.setStance(0);
    plane.speed = 0;
    plane.setPosition(Camera.player.posX, Camera.player.posY - 60);
    frames(50);
    screen();
    Node node = node(plane);
    assertTrue("shown", node.getScope() != 0);
    float[] level = orientation(node);
    plane.performAction(17);
    frames(8);
    assertEquals(3, plane.phase);
    assertFalse(java.util.Arrays.equals(level, orientation(node)));
    frames(25);
    assertEquals(0, plane.phase);

    plane.performAction(18);
    int ground = Camera.layerAltitude[plane.layer];
    int highest = 0;
    float[] at = new float[3];
    for (int i = 0; i < 40 && plane.phase == 4; i++) {
      frames(1);
      screen();
      highest = Math.max(highest, plane.getAltitude());
      node.getTranslation(at);
      // Altitude is kept in 1/4096 units, so the node's y must equal altitude over 4096 on every
      // frame of the loop.
      assertEquals("the node flies at the altitude", plane.getAltitude() / 4096f, at[1], 0.001);
    }
    // 8 << 12 is 32768, eight units above the layer's ground altitude.
    assertTrue("the loop climbs up to 10 units", highest > ground + (8 << 12));
    assertEquals(0, plane.phase);
    assertEquals(ground, plane.getAltitude());
  }

  @Test
  public void aModelIsCachedByKeyClonedAndRetexturedForOtherTextures() {
    scene(0);
    Missile a = Camera.gun(1, 1, 100, 700, false);
    Missile b = Camera.gun(1, 1, 140, 700, false);
    Unit textured = Camera.unit(4, 1, 180, 700, 90);
    assertNotSame(node(a), node(b));
    assertEquals(node(a).getUserID(), node(b).getUserID());
    // The expected user ID packs three values by shifts of 0, 8 and 16 bits.
    assertEquals(1 | 3 << 8 | 24832 << 16, node(textured).getUserID());
    Object gunTexture = ((Mesh) node(a)).getAppearance(0).getTexture(0).getImage();
    assertSame(gunTexture, ((Mesh) node(b)).getAppearance(0).getTexture(0).getImage());
    // Two guns of one key share the texture image; a unit with another texture gets its own.
    assertNotSame(gunTexture, ((Mesh) node(textured)).getAppearance(0).getTexture(0).getImage());
    assertNotNull(node(a).getParent());
    Node gone = node(a);
    a.release();
    assertNull("freed nodes leave the scene", gone.getParent());
  }

  static int alpha(MeshSprite s) {
    return ((Mesh) s.node).getAppearance(0).getMaterial().getColor(Material.DIFFUSE) >>> 24;
  }

  @Test
  public void aFadedSpriteLeavesTheOthersOfItsKeyAsTheyWere() {
    scene(0);
    MeshSprite first = MeshSprite.obtainWithTexture(2, (short) 24835, (byte) 0);
    MeshSprite second = MeshSprite.obtainWithTexture(2, (short) 24835, (byte) 0);
    first.setAlpha((byte) 96);
    second.setAlpha((byte) 160);
    MeshSprite third = MeshSprite.obtainWithTexture(2, (short) 24835, (byte) 0);
    assertEquals(96, alpha(first));
    assertEquals(160, alpha(second));
    // The third copy, taken after the first two faded, is still fully opaque, so fading one copy
    // does not reach the others of the key.
    assertEquals(255, alpha(third));
    first.free();
    second.free();
    third.free();
  }

  @Test
  public void aMeshIsMadeUncachedPastAFullCacheAndRetexturedPastBareSubmeshes() {
    scene(0);
    java.util.Vector sprites = new java.util.Vector();
    for (int id = 0; id < 3; id++) {
      for (int texture = 24832; texture <= 24835; texture++) {
        // Colours run from -1 while texture plus colour stays at most 24835: 5, 4, 3 and 2 per
        // texture, 14 per id and 42 sprites in all.
        for (int colour = -1; texture + colour <= 24835; colour++) {
          MeshSprite s = MeshSprite.obtainWithTexture(id, (short) texture, (byte) colour);
          assertNotNull(s.node);
          sprites.addElement(s);
        }
      }
    }
    for (int i = 0; i < sprites.size(); i++) {
      ((MeshSprite) sprites.elementAt(i)).free();
    }

    MeshSprite s = MeshSprite.obtain(0);
    Node own = s.node;
    Mesh mesh = (Mesh) own;
    Appearance plain = new Appearance();
    // Swaps in a mesh of three submeshes over one index buffer: the sprite's own appearance, none,
    // and an appearance with no texture.
    s.node = new Mesh(mesh.getVertexBuffer(), new IndexBuffer[] {mesh.getIndexBuffer(0), mesh.getIndexBuffer(0), mesh.getIndexBuffer(0)},
        new Appearance[] {mesh.getAppearance(0), null, plain});
    s.setTexture(Image.createImage(2, 2), true);
    Mesh retextured = (Mesh) s.node;
    assertNotSame(mesh.getAppearance(0).getTexture(0), retextured.getAppearance(0).getTexture(0));
    assertNull(retextured.getAppearance(1));
    // Only the first submesh gets a new texture; the missing appearance and the bare one stay as
    // they were.
    assertNull(retextured.getAppearance(2).getTexture(0));
    // The original node is put back before free, so the sprite releases what it was given.
    s.node = own;
    s.free();
  }

  @Test
  public void aMeshIsPlacedWhereItIsDrawnAndShownWhileItsRadiusReachesTheView() {
    ShootTest.ready();
    Missile gun = Camera.gun(1, 1, 0, 0, false);
    gun.anchorX = (short) (-Camera.scrollX + 60);
    gun.anchorY = (short) (-Camera.scrollY + 70);
    screen();
    // The anchor is set by subtracting the scroll, so it lands at (60, 70) on screen and the
    // bounds start 8 pixels up and left of it.
    assertEquals("back from the world to the screen", 60 - 8, gun.model.bounds[0]);
    assertEquals(70 - 8, gun.model.bounds[1]);
    gun.anchorX = (short) (-Camera.scrollX - 5);
    screen();
    assertTrue(node(gun).getScope() != 0);
    gun.anchorX = (short) (-Camera.scrollX - 20);
    screen();
    // At 5 pixels past the left edge the node still shows; at 20 its scope drops to 0.
    assertEquals(0, node(gun).getScope());
  }
}
