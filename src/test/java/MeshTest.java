import static org.junit.Assert.*;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

import org.junit.Test;

public class MeshTest extends Phone {
  static Node node(Sprite2 s) {
    return ((MeshSprite) s.model).node;
  }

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
    Unit plane = EnemyTest.find(Camera.upActor, 3, 0);
    plane.phase = 0;
    plane.setStance(0);
    plane.speed = 0;
    plane.setPosition(Camera.player.posX, Camera.player.posY - 60);
    frames(50);
    screen();
    Node node = node(plane);
    assertTrue("shown", node.getScope() != 0);
    float[] level = orientation(node);
    plane.setActionTimer(17);
    frames(8);
    assertEquals(3, plane.phase);
    assertFalse(java.util.Arrays.equals(level, orientation(node)));
    frames(25);
    assertEquals(0, plane.phase);

    plane.setActionTimer(18);
    int ground = Camera.moveCost[plane.layer];
    int highest = 0;
    float[] at = new float[3];
    for (int i = 0; i < 40 && plane.phase == 4; i++) {
      frames(1);
      screen();
      highest = Math.max(highest, plane.getFrameIndex());
      node.getTranslation(at);
      assertEquals("the node flies at the altitude", plane.getFrameIndex() / 4096f, at[1], 0.001);
    }
    assertTrue("the loop climbs up to 10 units", highest > ground + (8 << 12));
    assertEquals(0, plane.phase);
    assertEquals(ground, plane.getFrameIndex());
  }

  @Test
  public void aModelIsCachedByKeyClonedAndRetexturedForOtherTextures() {
    scene(0);
    Missile a = Camera.gun(1, 1, 100, 700, false);
    Missile b = Camera.gun(1, 1, 140, 700, false);
    Unit textured = Camera.unit(4, 1, 180, 700, 90);
    assertNotSame(node(a), node(b));
    assertEquals(node(a).getUserID(), node(b).getUserID());
    assertEquals(1 | 3 << 8 | 24832 << 16, node(textured).getUserID());
    Object gunTexture = ((Mesh) node(a)).getAppearance(0).getTexture(0).getImage();
    assertSame(gunTexture, ((Mesh) node(b)).getAppearance(0).getTexture(0).getImage());
    assertNotSame(gunTexture, ((Mesh) node(textured)).getAppearance(0).getTexture(0).getImage());
    assertNotNull(node(a).getParent());
    Node gone = node(a);
    a.release();
    assertNull("freed nodes leave the scene", gone.getParent());
  }

  @Test
  public void aMeshIsPlacedWhereItIsDrawnAndShownWhileItsRadiusReachesTheView() {
    ShootTest.ready();
    Missile gun = Camera.gun(1, 1, 0, 0, false);
    gun.anchorX = (short) (-Camera.scrollX + 60);
    gun.anchorY = (short) (-Camera.scrollY + 70);
    screen();
    assertEquals("back from the world to the screen", 60 - 8, gun.model.bounds[0]);
    assertEquals(70 - 8, gun.model.bounds[1]);
    gun.anchorX = (short) (-Camera.scrollX - 5);
    screen();
    assertTrue(node(gun).getScope() != 0);
    gun.anchorX = (short) (-Camera.scrollX - 20);
    screen();
    assertEquals(0, node(gun).getScope());
  }
}
