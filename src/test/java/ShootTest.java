/*
 * Sets up a still scene 0, puts enemy planes at chosen bearings from the player's plane, and
 * checks the fire key, the debug key, heat and smoking, the hit cone, the stance-based hit roll
 * and each weapon type's death.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShootTest extends Phone {
  /** a still enemy plane of type 1 at the given bearing and distance from the player's plane */
  static Unit enemyAt(int bearing, int distance) {
    Unit p = Camera.player;
    // The cos and sin results are divided by 1000, and the y offset is subtracted.
    Unit u = Camera.unit(1, 1, p.anchorX + distance * Camera.cos(bearing) / 1000,
        p.anchorY - distance * Camera.sin(bearing) / 1000, 270);
    u.speed = 0;
    return u;
  }

  /** scene 0 with the player's plane still and every other plane held out of the way */
  static void ready() {
    scene(0);
    frames(40);
    Camera.units.resetCursor();
    // The count is read once and each nextItem moves the cursor set by resetCursor, so every unit
    // is visited once.
    for (int i = Camera.units.count(); i > 0; i--) {
      Unit u = (Unit) Camera.units.nextItem();
      if (u != Camera.player) {
        u.stop();
      }
    }
    frames(10);
    Camera.player.speed = 0;
    Camera.player.heading = 90;
  }

  @Test
  public void theFireKeyShootsTheEnemyAheadUntilItGoesDown() {
    ready();
    roll(0);
    Unit enemy = enemyAt(90, 60);
    int stars = Camera.bonusStars;
    int kills = Sprite2.destroyed[1];
    M.camera.keyPressed(key(Canvas.FIRE));
    frames(1);
    assertEquals(8, Camera.player.heat);
    // One frame after the key, one shot has put heat at 8 and taken 10 of the enemy's 40.
    assertEquals("the player's tier is its damage", 30, enemy.ammo);
    assertTrue("tracers", find(screen(), 0xFF7D00)[0] > 0);
    frames(3 * 7);
    M.camera.keyReleased(key(Canvas.FIRE));
    // A shot every 7 frames (280 ms) fires on frames 1, 8, 15 and 22: four shots of 10 leave the
    // enemy in phase 1.
    assertEquals("a shot every 280 ms: four shots", 1, enemy.phase);
    frames(25);
    assertEquals("released", -1, enemy.state);
    assertEquals(stars + 1, Camera.bonusStars);
    assertEquals(kills + 1, Sprite2.destroyed[1]);
    assertFalse(contains(Camera.units, enemy));
    assertFalse(contains(Camera.enemyUnits, enemy));
  }

  static boolean contains(SlotList list, Sprite2 s) {
    list.resetCursor();
    for (int i = list.count(); i > 0; i--) {
      if (list.nextItem() == s) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void keyNineFiresAndSwitchesTheDebugView() {
    ready();
    int boxes = find(screen(), 0xFF00FF)[0];
    press(Canvas.KEY_NUM9);
    frames(1);
    assertTrue(Camera.debugMode);
    assertEquals(8, Camera.player.heat);
    assertTrue(find(screen(), 0xFF00FF)[0] > boxes);
    press(Canvas.KEY_NUM9);
    frames(1);
    assertFalse(Camera.debugMode);
  }

  @Test
  public void heatRisesEightAShotAndSmokingStopsTheGunsUntilTheyCool() {
    ready();
    Unit p = Camera.player;
    M.camera.keyPressed(key(Canvas.FIRE));
    frames(1 + 38 * 7);
    // 1 + 38 × 7 frames allow 39 shots, and 39 × 8 is 312.
    assertEquals(312, p.heat);
    assertFalse(p.smoking);
    frames(7);
    assertEquals("the 40th shot does not fire", 320, p.heat);
    assertTrue(p.smoking);
    frames(50);
    assertTrue("no cooling while firing", p.smoking);
    M.camera.keyReleased(key(Canvas.FIRE));
    frames(18);
    assertFalse(p.smoking);
    frames(25);
    // Smoking lasts while fire is held; after release it clears within 18 frames, and 25 more
    // bring heat to 299, give or take 1.
    assertEquals(320 - 21, p.heat, 1);
  }

  @Test
  public void onlyThePlaneInsideTheTwentyDegreeConeIsHit() {
    ready();
    roll(0);
    Unit p = Camera.player;
    Unit off = enemyAt(90 + 30, 50);
    Unit in = enemyAt(90 - 15, 80);
    // The plane 30 degrees off the heading keeps 40 ammo, while the one 15 degrees off loses 10.
    p.performAction(20, 250);
    assertEquals(40, off.ammo);
    assertEquals(30, in.ammo);
    p.heading = 10;
    Unit across = enemyAt(355, 60);
    p.performAction(20, 250);
    // Heading 10 and bearing 355 are 15 degrees apart across 0.
    assertEquals("the cone wraps round 0", 30, across.ammo);
  }

  @Test
  public void theHitRollIsMeasuredAgainstTheShootersStance() {
    ready();
    roll(75);
    Unit target = enemyAt(90, 50);
    target.state = 0;
    Unit shooter = Camera.unit(1, 1, Camera.player.anchorX, Camera.player.anchorY, 90);
    shooter.speed = 0;
    shooter.setStance(1);
    shooter.performAction(20, 250);
    // With every roll at 75, stance 1 rates the shooter at 70 and misses; stance 2 rates it at 80
    // and hits for 2.
    assertEquals("70 against 75 misses", 40, target.ammo);
    shooter.setStance(2);
    shooter.performAction(20, 250);
    assertEquals("80 against 75 hits", 38, target.ammo);
    target.phase = 3;
    shooter.performAction(20, 250);
    // Phase 3 on the target takes 20 off, so 80 becomes 60 against 75 and no damage is done.
    assertEquals("a rolling target lowers it by 20", 38, target.ammo);
  }

  @Test
  public void eachWeaponTypeDiesThroughItsOwnAnimation() {
    ready();
    Unit bomber = null;
    Camera.enemyUnits.resetCursor();
    for (int i = Camera.enemyUnits.count(); i > 0; i--) {
      Sprite2 s = Camera.enemyUnits.nextItem();
      if (s.typeId == 2) {
        bomber = (Unit) s;
      }
    }
    Unit[] units = {Camera.unit(0, 0, 100, 100, 0), enemyAt(200, 90), bomber};
    for (int w = 0; w < 3; w++) {
      assertEquals(w, units[w].weaponType);
      units[w].takeDamage(false, 1000);
      assertEquals(1, units[w].phase);
    }
    frames(8);
    for (int w = 0; w < 3; w++) {
      assertEquals(1, units[w].phase);
    }
    frames(30);
    for (int w = 0; w < 3; w++) {
      assertEquals(-1, units[w].state);
    }
  }
}
