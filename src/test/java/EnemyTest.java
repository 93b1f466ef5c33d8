/*
 * Checks the planes' behaviour frame by frame: engagement slots as findEngagedIndex reports them,
 * stances, the map margin, collisions, the escort's spacing, hold timers, captured planes and the
 * difficulty rules. Scene tests pick units by typeId and rank with find, so they rely on the order
 * in which Camera's builders add units.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest extends Phone {
  /** a fresh enemy plane of type 1 in the given stance, the given offset from the player's plane */
  static Unit enemy(int stance, int dx, int dy) {
    Unit u = Camera.unit(1, 1, Camera.player.posX + dx, Camera.player.posY + dy, 270);
    u.setStance(stance);
    return u;
  }

  /**
   * Gives the nth match of typeId, counted from zero in the list's cursor order, or null. In scene
   * 1 the type-1 enemies are the leader, two wingmen and then the wave, so ranks 0, 1 and 3 pick
   * the leader, the first wingman and the wave.
   */
  static Unit find(SlotList list, int typeId, int nth) {
    list.resetCursor();
    for (int i = list.count(); i > 0; i--) {
      Sprite2 s = list.nextItem();
      if (s.typeId == typeId && nth-- == 0) {
        return (Unit) s;
      }
    }
    return null;
  }

  @Test
  public void enemiesNoticeThePlayerEngageAndFire() {
    ShootTest.ready();
    roll(0);
    // 100 less in y than the player's plane, inside Camera's DETECT_RANGE of 150.
    Unit u = enemy(1, 0, -100);
    int ammo = Camera.player.ammo;
    frames(1);
    assertTrue(Unit.findEngagedIndex(u) >= 0);
    frames(40);
    assertTrue(Camera.player.ammo < ammo);
  }

  @Test
  public void anOrderedPlaneRollsAwayWhenShotAt() {
    ShootTest.ready();
    roll(0);
    Unit target = Camera.unit(1, 0, Camera.player.posX + 60, Camera.player.posY - 50, 90);
    target.setStance(3);
    target.speed = 0;
    frames(50);
    // Heading 90 faces toward smaller y, since battlefield y runs up while posY runs down the
    // screen, so this shooter 50 below aims at the target.
    Unit shooter = Camera.unit(1, 1, target.posX, target.posY + 50, 90);
    shooter.speed = 0;
    shooter.performAction(20, 250);
    assertEquals(3, target.phase);
  }

  @Test
  public void threeEngageAtOnce() {
    ShootTest.ready();
    Unit[] twos = {enemy(2, -60, -100), enemy(2, 0, -100), enemy(2, 60, -100), enemy(2, 0, -120)};
    frames(1);
    for (int i = 0; i < 3; i++) {
      assertEquals(i, Unit.findEngagedIndex(twos[i]));
    }
    assertEquals(-1, Unit.findEngagedIndex(twos[3]));
  }

  @Test
  public void anotherStanceEvictsStanceOne() {
    ShootTest.ready();
    Unit[] ones = {enemy(1, -30, -100), enemy(1, 30, -100)};
    frames(1);
    assertEquals(0, Unit.findEngagedIndex(ones[0]));
    assertEquals(1, Unit.findEngagedIndex(ones[1]));
    // A stance-2 plane takes slot 0 within two frames, and both stance-1 planes lose their slots
    // for good.
    Unit two = enemy(2, 0, 100);
    frames(2);
    assertEquals(0, Unit.findEngagedIndex(two));
    assertEquals("and they may not join again", -1, Unit.findEngagedIndex(ones[0]));
    assertEquals(-1, Unit.findEngagedIndex(ones[1]));
  }

  @Test
  public void anEngagedPlaneGivesUpPastTwoHundred() {
    ShootTest.ready();
    Unit u = enemy(2, 0, -100);
    frames(1);
    assertTrue(Unit.findEngagedIndex(u) >= 0);
    // From 100 to 250 units away, past the 200 at which an engaged plane gives up.
    u.posY -= 150;
    frames(1);
    assertEquals(-1, Unit.findEngagedIndex(u));
  }

  @Test
  public void aPlaneAtTheLeftMarginTurnsBackIn() {
    ShootTest.ready();
    // x 10 lies inside the 16-unit margin, and heading 180 points out of the map's left side.
    // min(h, 360 - h) is the angle from heading 0, so a heading of 350 counts as 10.
    Unit u = Camera.unit(1, 1, 10, Camera.player.posY - 100, 180);
    u.setStance(1);
    int nearest = 180;
    for (int i = 0; i < 40; i++) {
      frames(1);
      nearest = Math.min(nearest, Math.min(u.heading, 360 - u.heading));
    }
    assertTrue(nearest <= 10);
  }

  @Test
  public void planesThatMeetAreParalysedOrKilled() {
    ShootTest.ready();
    Unit u = enemy(1, 0, 0);
    // At distance 0 it is inside COLLIDE_RANGE, so detect calls onHit both ways in the first
    // frame, and the player's ammo drops by this plane's 10.
    u.speed = 0;
    u.ammo = 10;
    int ammo = Camera.player.ammo;
    frames(1);
    assertEquals(ammo - 10, Camera.player.ammo);
    assertEquals(1, u.phase);
    boolean shown = false;
    boolean hidden = false;
    for (int i = 0; i < 10; i++) {
      frames(1);
      boolean drawn = find(screen(), SpriteTest.PLAYER_BLUE)[0] > 0;
      shown |= drawn;
      hidden |= !drawn;
    }
    assertTrue("the paralysed plane blinks", shown && hidden);
    // detect skips collisions while either plane is dirty, so the player's plane must be clear of
    // that state again.
    frames(45);
    assertFalse(Camera.player.dirty);
  }

  @Test
  public void anEscortKeepsItsPlaceByThePlayer() {
    scene(0);
    Unit escort = find(Camera.units, 5, 0);
    // The escort of buildBattle, in stance 3, holds slot 0 from the start.
    assertEquals(0, Unit.findEngagedIndex(escort));
    escort.setPosition(Camera.player.posX + 100, Camera.player.posY);
    // updateSpacing runs alone here, so the target speed reflects only the 100-unit gap.
    Unit.updateSpacing();
    assertEquals("too far: faster", escort.cruiseSpeed + 20, escort.targetSpeed);
    escort.setPosition(Camera.player.posX + 50, Camera.player.posY);
    frames(1);
    assertEquals("in its band: the player's speed", Camera.player.targetSpeed, escort.targetSpeed);
  }

  @Test
  public void theFormationEngagesAndEveryPlaneKeepsFlying() {
    scene(1);
    Unit leader = find(Camera.enemyUnits, 1, 0);
    Unit wingman = find(Camera.enemyUnits, 1, 1);
    Unit wave = find(Camera.enemyUnits, 1, 3);
    // In buildFormation the first wingman starts at (210, 710) and the leader at (240, 740), so
    // the offset is -30, -30.
    int dx = wingman.posX - leader.posX;
    int dy = wingman.posY - leader.posY;
    frames(1);
    assertTrue("the leader engages", Unit.findEngagedIndex(leader) >= 0);
    for (int i = 1; i <= 300; i++) {
      frames(1);
      Camera.enemyUnits.resetCursor();
      for (int k = Camera.enemyUnits.count(); k > 0; k--) {
        Sprite2 u = Camera.enemyUnits.nextItem();
        assertTrue("held, dying or flying", u.phase == 11 || u.phase == 1 || u.speed > 0);
      }
      if (i == 150) {
        assertEquals("the wingman keeps its place", dx, wingman.posX - leader.posX);
        assertEquals(dy, wingman.posY - leader.posY);
      }
    }
    // The wave was stopped with a timerLimit of 10000 ms, and by the end it must have left phases
    // 11 and 10.
    assertTrue("the timed wave has entered", wave.phase != 11 && wave.phase != 10);
  }

  @Test
  public void theLeaderShotDownReleasesItsWingmen() {
    scene(1);
    roll(0);
    Unit leader = find(Camera.enemyUnits, 1, 0);
    Unit wingman = find(Camera.enemyUnits, 1, 1);
    int speed = wingman.speed;
    Camera.player.tier = 40;
    // Fire is held through keyPressed, so flyPlayer runs action 20 each frame until keyReleased.
    M.camera.keyPressed(key(Canvas.FIRE));
    for (int i = 0; i < 20 && leader.phase != 1; i++) {
      frames(1);
    }
    M.camera.keyReleased(key(Canvas.FIRE));
    assertEquals(1, leader.phase);
    // buildFormation set the leader inList: its death ends aiMode 1 and frees its followers, which
    // keep the speed they had when anchored.
    assertEquals(0, Unit.aiMode);
    assertNotSame(leader, wingman.target);
    assertEquals("the speed it had", speed, wingman.speed);
    int y = wingman.posY;
    frames(10);
    assertTrue("and it flies on", wingman.posY != y);
  }

  @Test
  public void huntersTakeParkedGunsAndTheNextWhenTheirsIsGone() {
    scene(2);
    // buildHunt put four parked guns on reserveList; each hunter's findNewTarget took one, leaving
    // two.
    assertEquals("two hunters took two of four", 2, Unit.reserveList.count());
    Unit hunter = find(Camera.units, 5, 0);
    Missile gun = (Missile) hunter.anchor;
    assertSame(hunter, gun.target);
    // With its gun gone, the hunter must take one of the remaining guns, so the list drops to one.
    gun.destroy();
    frames(2);
    assertEquals(1, Unit.reserveList.count());
    assertNotSame(gun, hunter.anchor);
    assertSame(hunter, ((Missile) hunter.anchor).target);
  }

  @Test
  public void aHunterBombsTheGunItReaches() {
    scene(2);
    roll(0);
    Unit hunter = find(Camera.units, 5, 0);
    Missile gun = (Missile) hunter.anchor;
    int destroyed = Camera.tierOneCount;
    // Waits up to 600 frames for the hunter to drop the first of the three bombs setReserve gave
    // it.
    for (int i = 0; i < 600 && hunter.reserve == 3; i++) {
      frames(1);
    }
    assertTrue(hunter.reserve < 3);
    frames(20);
    assertEquals(-1, gun.state);
    assertTrue(Camera.tierOneCount > destroyed);
  }

  @Test
  public void aSelectedPlaneHitTwiceIsFlownThroughTheEnemyGunsNearestFirst() {
    scene(0);
    Unit escort = find(Camera.units, 5, 0);
    escort.takeDamage(false, 1);
    assertFalse(escort.captured);
    // The first hit leaves the escort free; the second captures it, and a captured unit flies
    // through enemyGuns as waypoints.
    escort.takeDamage(false, 1);
    assertTrue(escort.captured);
    Sprite2 nearest = null;
    int best = Integer.MAX_VALUE;
    Camera.enemyGuns.resetCursor();
    for (int i = Camera.enemyGuns.count(); i > 0; i--) {
      Sprite2 g = Camera.enemyGuns.nextItem();
      // Squared distance. If the escort is still at its start (200, 900), the gun at (160, 640) is
      // nearest with 69200, against 201800 and 361600 for the other two.
      int d = (g.posX - escort.posX) * (g.posX - escort.posX) + (g.posY - escort.posY) * (g.posY - escort.posY);
      if (d < best) {
        best = d;
        nearest = g;
      }
    }
    frames(1);
    // dy is flipped because battlefield y runs up, and the heading may be off by 2 degrees.
    assertEquals(Camera.angleTo(nearest.posX - escort.posX, escort.posY - nearest.posY), escort.targetHeading, 2);
  }

  @Test
  public void aHoldTimerEndsInDeath() {
    ShootTest.ready();
    Unit u = enemy(1, 0, -200);
    u.setHold(2);
    frames(20);
    assertEquals(0, u.phase);
    frames(12);
    assertEquals(1, u.phase);
  }

  @Test
  public void aHeldWaveEntersAtTheNearestEdgeOnceItsSlotIsEmpty() {
    scene(0);
    Unit first = find(Camera.enemyUnits, 1, 0);
    Unit second = find(Camera.enemyUnits, 1, 1);
    Unit wave = find(Camera.enemyUnits, 1, 2);
    assertEquals(11, wave.phase);
    // With the player's plane stopped the view stays put, so its left edge stays the one nearest
    // the wave's new spot.
    Camera.player.speed = 0;
    wave.setPosition(Camera.player.posX - 100, Camera.player.posY);
    wave.anchorX = wave.posX;
    wave.anchorY = wave.posY;
    first.takeDamage(false, 1000);
    frames(30);
    assertEquals(11, wave.phase);
    second.takeDamage(false, 1000);
    for (int i = 0; i < 30 && (wave.phase == 11 || wave.phase == 10); i++) {
      frames(1);
    }
    assertTrue(wave.phase != 11);
    // -scrollX is the world x of the view's left edge.
    assertEquals("at the view's left edge", -Camera.scrollX, wave.posX, 4);
  }

  @Test
  public void onDifficultyThreePlanesLeaveByTheirEdgeAndReEnter() {
    scene(2);
    Unit u = find(Camera.enemyUnits, 1, 0);
    frames(1);
    // Under difficulty 3 the first fighter of buildHunt must be in phase 5 after one frame. It
    // then reaches phase 6 near the left side of Unit's bound rectangle, heading 0, halfway
    // between its top and bottom.
    assertEquals(5, u.phase);
    for (int i = 0; i < 400 && u.phase != 6; i++) {
      frames(1);
    }
    assertEquals(6, u.phase);
    assertEquals(0, u.heading);
    assertEquals((Unit.boundTop + Unit.boundBottom) / 2, u.posY);
    assertEquals(Unit.boundLeft + 32, u.posX, 4);
  }

  @Test
  public void onDifficultyOnePlanesRespawnAtTheTop() {
    scene(1);
    Unit u = find(Camera.enemyUnits, 1, 1);
    u.takeDamage(false, 1000);
    for (int i = 0; i < 100 && u.phase != 0; i++) {
      frames(1);
    }
    assertEquals(0, u.phase);
    assertEquals(1, u.state);
    // Under difficulty 1 the killed wingman comes back on the enemy side with 40 ammo, at y near 0
    // and x inside the margins.
    assertEquals(40, u.ammo);
    assertEquals(0, u.posY, 3);
    assertTrue(u.posX >= Camera.margin && u.posX <= Camera.mapWidth - Camera.margin);
  }

  @Test
  public void damageShowsAsShadowMuzzleSparksAndSmoke() {
    ShootTest.ready();
    Unit u = enemy(3, 0, -80);
    u.setOverlaysEnabled(true);
    frames(1);
    assertTrue("shadow", find(screen(), 0x283C1E)[0] > 0);
    u.performAction(20, 250);
    frames(1);
    assertTrue("muzzle", find(screen(), 0xFFFF78)[0] > 0);
    // Lowering ammo steps through the damage looks: 20 shows sparks, 8 shows smoke.
    u.ammo = 20;
    frames(10);
    assertTrue("sparks", find(screen(), 0xFFF000)[0] > 0);
    u.ammo = 8;
    frames(10);
    assertTrue("smoke", find(screen(), 0x6E6E6E)[0] > 0);
  }
}
