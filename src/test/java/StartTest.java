/*
 * Checks the state at start-up, namely the current canvas, a live game thread, and scene 0 with at
 * least four enemies and guns, then that real running time moves the player up the field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends Phone {
  @Test
  public void thePhoneStartsTheGameAndTheFirstSceneMoves() throws Exception {
    assertSame(M.camera, Display.getDisplay(M.midlet).getCurrent());
    assertTrue(M.gameThread.isAlive());
    assertEquals(0, M.camera.scene);
    assertTrue(Camera.enemyUnits.count() >= 4);
    assertTrue(Camera.guns.count() >= 4);
    int y = Camera.player.posY;
    M.midlet.startApp();
    Thread.sleep(600);
    M.midlet.pauseApp();
    assertTrue("the player's plane flies up the field", Camera.player.posY < y - 10);
  }
}
