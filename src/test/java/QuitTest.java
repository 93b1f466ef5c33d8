/*
 * Starts the midlet, sends key code -6 and expects the game thread to stop within one second.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends Phone {
  @Test
  public void theExitCommandEndsTheGameThreadAndTheMidlet() throws Exception {
    M.midlet.startApp();
    settle();
    M.camera.keyPressed(-6);
    M.gameThread.join(1000);
    assertFalse(M.gameThread.isAlive());
  }
}
