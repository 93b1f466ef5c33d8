/*
 * Steps scenes with Phone's frame ticks and checks that clearing a scene or losing the player
 * builds the next one, that difficulty and AI mode rise, that pools survive many scenes, that mode
 * two recolours guns, that pause stops the clock and that counters below the view redraw.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Node;

import org.junit.Test;

public class SceneTest extends Phone {
  @Test
  public void aSceneEndsWithItsEnemiesAndTheNextIsBuiltClean() {
    scene(0);
    assertEquals(0, Unit.aiMode);
    Node mesh = MeshTest.node(EnemyTest.find(Camera.enemyUnits, 3, 0));
    // The enemies are copied out first, so the damage loop runs over a fixed set rather than the
    // live list.
    Sprite2[] enemies = new Sprite2[Camera.enemyUnits.count()];
    Camera.enemyUnits.resetCursor();
    for (int i = 0; i < enemies.length; i++) {
      enemies[i] = Camera.enemyUnits.nextItem();
    }
    for (int i = 0; i < enemies.length; i++) {
      ((Unit) enemies[i]).takeDamage(false, 1000);
    }
    Camera.enemyGuns.resetCursor();
    for (int i = Camera.enemyGuns.count(); i > 0; i--) {
      ((Missile) Camera.enemyGuns.nextItem()).destroy();
    }
    // Up to 60 frames are allowed for the scene to end; the loop stops as soon as it changes.
    for (int i = 0; i < 60 && M.camera.scene == 0; i++) {
      frames(1);
    }
    assertEquals(1, M.camera.scene);
    assertNull("the last scene's meshes left the 3D scene", mesh.getParent());
    assertEquals(1, Camera.difficulty);
    assertEquals(1, Unit.aiMode);
    assertEquals(2, Camera.mode);
    assertEquals(0, Sprite2.destroyed[1]);
    scene(2);
    assertEquals(3, Camera.difficulty);
    assertEquals(2, Unit.aiMode);
  }

  @Test
  public void scenesComeAndGoWithoutRunningThePoolsDry() {
    for (int i = 0; i < 40; i++) {
      M.camera.nextScene();
      frames(5);
    }
    assertTrue(Camera.units.count() > 3);
  }

  @Test
  public void theNextSceneFollowsThePlayersPlane() {
    scene(0);
    Camera.player.takeDamage(false, 1000);
    for (int i = 0; i < 40 && M.camera.scene == 0; i++) {
      frames(1);
    }
    assertEquals(1, M.camera.scene);
    assertFalse(Camera.keysWait);
  }

  @Test
  public void inModeTwoTheGunsAreRecoloured() {
    scene(1);
    Missile gun = (Missile) Camera.enemyGuns.first();
    gun.anchorX = (short) (-Camera.scrollX + 100);
    gun.anchorY = (short) (-Camera.scrollY + 100);
    int[] screen = screen();
    // Scene 1 runs in mode 2, so one gun colour must show in place of the other.
    assertTrue(find(screen, 0x004000)[0] > 0);
    assertEquals(0, find(screen, 0x002000)[0]);
  }

  @Test
  public void thePhonesPauseHaltsTheClockAndItsResumeGoesOn() throws Exception {
    scene(0);
    Camera.player.speed = 80;
    M.midlet.startApp();
    settle();
    M.midlet.pauseApp();
    settle();
    int y = Camera.player.posY;
    Thread.sleep(600);
    assertEquals(y, Camera.player.posY);
    M.midlet.startApp();
    Thread.sleep(300);
    M.midlet.pauseApp();
    int flown = y - Camera.player.posY;
    // 600 ms of pause must not move the plane; 300 ms of running at speed 80 must fly between 5
    // and 40, so paused time is not made up.
    assertTrue("no jump for the time paused: " + flown, flown > 5 && flown < 40);
  }

  @Test
  public void theCountersAreShownBelowTheView() {
    scene(0);
    int[] before = screen();
    Camera.bonusKeys += 7;
    Sprite2.destroyed[2] += 3;
    int[] after = screen();
    boolean changed = false;
    // Rows 300 to 319 lie below the 300 rows that find treats as the view.
    for (int i = 240 * 300; i < before.length; i++) {
      changed |= before[i] != after[i];
    }
    assertTrue(changed);
  }
}
