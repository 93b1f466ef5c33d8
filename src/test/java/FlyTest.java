/*
 * Drives the player's plane with keys, one 40 ms frame at a time, and checks turning, boost,
 * slow-down, the roll and the loop, including a loop begun while the gun is firing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FlyTest extends Phone {
  @Test
  public void theKeysTurnBoostSlowRollAndLoopThePlayersPlane() {
    scene(0);
    Unit p = Camera.player;
    frames(50);
    int left = key(Canvas.LEFT);
    int heading = p.heading;
    M.camera.keyPressed(left);
    frames(10);
    // Ten frames are 400 ms, so 120 degrees a second gives 48; adding 360 before the modulo keeps
    // a turn across 0 positive.
    assertEquals("120 degrees a second", 48, (p.heading - heading + 360) % 360, 2);
    M.camera.keyReleased(left);
    heading = p.heading;
    frames(3);
    assertEquals(heading, p.heading);

    press(key(Canvas.UP));
    frames(40);
    assertTrue(p.speed > 110);
    press(key(Canvas.DOWN));
    int slowest = p.speed;
    for (int i = 0; i < 100; i++) {
      frames(1);
      slowest = Math.min(slowest, p.speed);
    }
    // The minimum over 100 frames is kept because speed bottoms out at 30 and then climbs back.
    assertEquals("down to 30, then back to cruise", 30, slowest);
    assertTrue(p.speed > 30);

    press(Canvas.KEY_NUM1);
    frames(1);
    assertEquals(3, p.phase);
    assertTrue(Camera.keysWait);
    M.camera.keyPressed(left);
    heading = p.heading;
    frames(5);
    // Left is held from the start of the roll, but the heading must not move until keysWait
    // clears.
    assertEquals("the keys wait while the plane rolls", heading, p.heading);
    frames(15);
    assertFalse(Camera.keysWait);
    frames(5);
    assertTrue(p.heading != heading);
    M.camera.keyReleased(left);

    int speed = p.speed;
    press(Canvas.KEY_NUM3);
    frames(1);
    assertEquals(4, p.phase);
    assertEquals(0, p.speed);
    frames(40);
    assertEquals(0, p.phase);
    assertEquals(speed, p.speed, 3);
  }

  @Test
  public void aLoopPressedInTheFrameOfAShotEndsAtTheSpeedThePlaneHad() {
    scene(0);
    Unit p = Camera.player;
    frames(50);
    int fire = key(Canvas.FIRE);
    M.camera.keyPressed(fire);
    int heat;
    do {
      heat = p.heat;
      frames(1);
    } while (p.heat <= heat);
    frames(6);
    int speed = p.speed;
    press(Canvas.KEY_NUM3);
    frames(1);
    assertEquals("the shot waits for the loop", 4, p.phase);
    M.camera.keyReleased(fire);
    frames(40);
    assertEquals(0, p.phase);
    assertEquals(speed, p.speed, 3);
  }
}
