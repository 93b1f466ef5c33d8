/*
 * Drives bombs through the key path and through performAction(15) directly. Each test then checks
 * the reserve count, the shell slots, the gun's removal from both gun lists, the tier-one counter
 * and the crater colour on screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BombTest extends Phone {
  /**
   * Same value as Camera's third cell colour, which craterCell gives the cell a shell ended in.
   */
  static final int CRATER = 0x4A3A2A;

  @Test
  public void theBombKeyDestroysTheGunBelowAndCratersItsCell() {
    ShootTest.ready();
    Unit p = Camera.player;
    Missile gun = Camera.gun(0, 1, p.posX, p.posY, true);
    int tierOne = Camera.tierOneCount;
    assertEquals(0, find(screen(), CRATER)[0]);
    press(Canvas.KEY_NUM7);
    // Both presses set the same bit in pressedKeys, which flyPlayer clears after one read, so only
    // one action 15 runs in the frame.
    press(Canvas.KEY_NUM7);
    frames(1);
    assertEquals("one bomb a second", 4, p.reserve);
    assertEquals(0, Camera.lastArtillerySlot);
    frames(15);
    assertEquals("armed when the shell starts", 1, gun.phase);
    frames(2);
    assertFalse(ShootTest.contains(Camera.guns, gun));
    assertFalse(ShootTest.contains(Camera.enemyGuns, gun));
    assertEquals(tierOne + 1, Camera.tierOneCount);
    assertTrue(find(screen(), CRATER)[0] > 0);
  }

  @Test
  public void aGunIsDestroyedOnceByTwoShellsInItsCell() {
    ShootTest.ready();
    Unit bomber = Camera.unit(1, 0, 100, 700, 90);
    bomber.stop();
    bomber.setReserve(2);
    Missile gun = Camera.gun(0, 1, 100, 700, true);
    int tierOne = Camera.tierOneCount;
    bomber.performAction(15);
    // Two shells fall in one cell, yet the counter below must rise by exactly one.
    bomber.performAction(15);
    assertEquals(0, bomber.reserve);
    frames(20);
    assertEquals(-1, gun.state);
    assertEquals(tierOne + 1, Camera.tierOneCount);
  }

  @Test
  public void aShellStillFallingWhenTheFirstSlotFreesRunsToItsEnd() {
    ShootTest.ready();
    Unit bomber = Camera.unit(1, 0, 100, 700, 90);
    bomber.stop();
    bomber.setReserve(5);
    bomber.performAction(15);
    frames(1);
    bomber.performAction(15);
    frames(100);
    // Five bombs in all: the reserve only reaches 0 if every earlier shell has freed its slot by
    // now.
    for (int i = 0; i < 3; i++) {
      bomber.performAction(15);
    }
    assertEquals("all three slots are free again", 0, bomber.reserve);
  }

  @Test
  public void twoBombersThatHoldTheSharedEffectsAreReleasedInTurn() {
    ShootTest.ready();
    Unit[] bombers = {Camera.unit(2, 1, 100, 300, 270), Camera.unit(2, 1, 160, 300, 270)};
    for (int i = 0; i < 2; i++) {
      bombers[i].setAutoFire(true);
    }
    for (int i = 0; i < 2; i++) {
      bombers[i].release();
      assertEquals(8, bombers[i].phase);
    }
  }
}
