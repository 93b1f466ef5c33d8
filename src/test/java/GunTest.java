/*
 * Places enemy guns by the player's plane with the dice fixed by roll, then checks aiming, hit
 * rolls, damage, misses, idle sweeping, the gun pool limit and fire at a far hunter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GunTest extends Phone {
  /** an enemy gun of type 0 at the given offset from the player's plane */
  static Missile gunNearPlayer(int dx, int dy, boolean tracked) {
    return Camera.gun(0, 1, Camera.player.posX + dx, Camera.player.posY + dy, tracked);
  }

  @Test
  public void aTrackedGunAimsAtTheNearestUnitAndFiresEveryFuseDelay() {
    ShootTest.ready();
    roll(0);
    Missile gun = gunNearPlayer(60, -60, true);
    gun.hitChance = 100;
    Unit nearer = ShootTest.enemyAt(45, 50);
    nearer.state = 0;
    int ammo = Camera.player.ammo;
    frames(2);
    // The y difference is gun minus unit while x is unit minus gun, matching how the aim angle is
    // expected.
    assertEquals(Camera.angleTo(nearer.posX - gun.posX, gun.posY - nearer.posY), gun.aimAngle);
    frames(36);
    // After 38 frames the target still has 40; two frames later it has lost 4, and the player's
    // ammo is untouched because the nearer unit drew the aim.
    assertEquals(40, nearer.ammo);
    frames(2);
    assertEquals("the gun's tier is its damage", 36, nearer.ammo);
    assertEquals(ammo, Camera.player.ammo);
    assertTrue("tracers", find(screen(), 0xFFFF00)[0] > 0);
  }

  @Test
  public void aMissShowsImpactSmokeByTheUnit() {
    ShootTest.ready();
    roll(0);
    Missile gun = gunNearPlayer(60, -60, true);
    // With every roll at 0, a hit chance of -1 is never met, so each shot misses.
    gun.hitChance = -1;
    int ammo = Camera.player.ammo;
    frames(40);
    assertEquals(ammo, Camera.player.ammo);
    assertTrue(Missile.frontBurstEffect[0].isActive());
    assertTrue(find(screen(), 0xBEBEBE)[0] > 0);
  }

  @Test
  public void theHitRollRunsFromZeroToAHundred() {
    ShootTest.ready();
    Missile gun = gunNearPlayer(60, -60, true);
    int ammo = Camera.player.ammo;
    roll(100);
    gun.hitChance = 99;
    // Roll 100 misses at hit chance 99 and hits at 100, so a hit needs the roll to be no more than
    // the chance.
    frames(40);
    assertEquals(ammo, Camera.player.ammo);
    gun.hitChance = 100;
    frames(38);
    assertEquals(ammo - 4, Camera.player.ammo);
  }

  @Test
  public void anIdleAutoAimGunSwaysBetweenZeroAndHalfCircle() {
    ShootTest.ready();
    Missile gun = gunNearPlayer(-100, -120, false);
    int least = 360;
    int most = -1;
    for (int i = 0; i < 200; i++) {
      frames(1);
      least = Math.min(least, gun.aimAngle);
      most = Math.max(most, gun.aimAngle);
    }
    assertEquals(0, least);
    assertEquals(180, most);
  }

  @Test
  public void noGunIsPlacedOnceThePoolIsEmpty() {
    ShootTest.ready();
    java.util.Vector guns = new java.util.Vector();
    Missile gun;
    while ((gun = Camera.gun(0, 1, 40, 40, false)) != null) {
      guns.addElement(gun);
    }
    int count = Sprite2.spriteList.count();
    // A failed placement must add nothing to the sprite list; releasing the guns frees their slots
    // for the next call.
    assertNull(Camera.gun(0, 1, 40, 40, false));
    assertEquals(count, Sprite2.spriteList.count());
    for (int i = 0; i < guns.size(); i++) {
      ((Missile) guns.elementAt(i)).release();
    }
    assertNotNull(Camera.gun(0, 1, 40, 40, false));
  }

  @Test
  public void aGunFarOffScreenFiresAtItsHunterEveryFiveSeconds() {
    ShootTest.ready();
    roll(0);
    Missile gun = Camera.gun(0, 1, 40, 40, true);
    gun.hitChance = 100;
    Unit hunter = Camera.unit(5, 0, 40, 300, 90);
    hunter.stop();
    gun.target = hunter;
    // 120 frames are 4.8 s and six more reach 5.04 s, by which time the 4-point shot has landed.
    frames(120);
    assertEquals(9, gun.phase);
    assertEquals(40, hunter.ammo);
    frames(6);
    assertEquals(36, hunter.ammo);
  }
}
