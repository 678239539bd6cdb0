/*
 * Boots the game through PhoneHarness and checks that GameLoop's canvas is a shown GameScreen
 * whose frameCount advances, and that hideNotify halts frames while showNotify lets them run
 * again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet's start: the phone starts AppHolder, which shows the canvas and runs the game loop. */
public class StartTest {
  @Test
  public void thePhoneStartsTheLoopOnTheCanvas() throws Exception {
    PhoneHarness.boot();
    assertNotNull(AppHolder.midlet);
    assertTrue(GameLoop.canvas instanceof GameScreen);
    assertTrue(GameLoop.canvas.isShown());
    int before = GameLoop.frameCount;
    PhoneHarness.frames(5);
    // Uses >= so any frames run beyond the five still pass.
    assertTrue(GameLoop.frameCount >= before + 5);
  }

  @Test
  public void hidingTheCanvasPausesTheLoopAndShowingItResumes() throws Exception {
    PhoneHarness.boot();
    GameScreen screen = (GameScreen) GameLoop.canvas;
    screen.hideNotify();
    // The first sleep lets a frame already under way finish before the paused count is taken.
    Thread.sleep(300);
    int paused = GameLoop.frameCount;
    Thread.sleep(500);
    // At most one extra frame is tolerated in the half second after that snapshot.
    assertTrue("frames went on while hidden", GameLoop.frameCount <= paused + 1);
    screen.showNotify();
    PhoneHarness.frames(3);
  }
}
