package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless phone, in this JVM and on the system class loader, so that
 * tests see the game's static state. Keys go in through the canvas's own key path.
 */
final class PhoneHarness {
  private static boolean booted;

  /** Starts the game once and waits until loading is over and the first menu shows. */
  static synchronized void boot() throws Exception {
    if (!booted) {
      // Set before MicroEmulator starts, so AWT does not look for a display.
      System.setProperty("java.awt.headless", "true");
      // The system class loader puts the MIDlet's classes on the tests' loader, so Game's statics
      // are the ones the tests read.
      org.microemu.app.Headless.main(
          new String[] {"--usesystemclassloader", "com.ixtatec.fmx33d.FMX33D"});
      booted = true;
    }
    long end = System.currentTimeMillis() + 60000;
    // Mode 0 is loading; up to 60 seconds are allowed for it to end, on every call.
    while (Game.mode == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    if (Game.mode == 0) {
      throw new IllegalStateException("the game did not finish loading");
    }
    // Two frames, so the first menu has been painted.
    frames(2);
  }

  /** Waits until the game loop has painted n more frames. */
  static void frames(int n) throws InterruptedException {
    int target = GameLoop.frameCount + n;
    // A 20 second base plus 200 ms per frame: 10 frames allow 22 seconds.
    long end = System.currentTimeMillis() + 20000 + n * 200L;
    while (GameLoop.frameCount < target) {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("the game loop stopped at frame " + GameLoop.frameCount);
      }
      Thread.sleep(5);
    }
  }

  /** A press and release of one phone key, a frame apart. */
  static void press(int keyCode) throws InterruptedException {
    hold(keyCode, 1);
  }

  /**
   * Holds a phone key down for the given number of frames, then lets it go. The release is taken at the start of a
   * frame, so two frames are waited for: a press that follows at once is not cleared by this release.
   */
  static void hold(int keyCode, int n) throws InterruptedException {
    GameScreen screen = (GameScreen) GameLoop.canvas;
    screen.keyPressed(keyCode);
    frames(n);
    screen.keyReleased(keyCode);
    frames(2);
  }

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int KEY_POUND = Canvas.KEY_POUND;
}
