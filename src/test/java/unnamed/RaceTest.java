package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A race from its start to the result screen, with the best score it leaves in the store, its replay and its ghost. */
public class RaceTest {
  @Test
  public void aRaceEndsOnAMedalAndItsBestScoreIsSaved() throws Exception {
    PhoneHarness.boot();
    // Instant gold (toggle 6) ends the race as the intro is passed, with the gold threshold as score.
    MenuTest.cheat(6, true);
    try {
      MenuTest.toMainMenu();
      // Record 1 and the in-memory scores are cleared; with Integer.MIN_VALUE everywhere, any
      // score becomes the new best.
      ResourceCache.deleteRecord(1);
      for (int l = 0; l < Game.bestScores.length; l++)
        java.util.Arrays.fill(Game.bestScores[l], Integer.MIN_VALUE);
      int level = MenuTest.startFirstOpenLevel();
      PhoneHarness.press(PhoneHarness.FIRE);
      PhoneHarness.frames(2);
      assertEquals(17, Game.group);
      assertTrue(PhysicsWorld.hasSave);
      // Column 9 of table 978, on the level's row, is the gold threshold the cheat scores.
      int gold = ResourceCache.getPixel(978, level, 9);
      MenuTest.choose(220);
      assertEquals(gold, Game.bestScores[level][0]);
      // The scores store keeps 3 ints per level and the best is the first: level 2 is int 6.
      assertEquals(gold, MenuTest.storedInt("scores", level * 3));
    } finally {
      MenuTest.cheat(6, false);
    }
  }
  @Test
  public void aRaceRiddenOnTheThrottleReachesTheFinishAndItsResult() throws Exception {
    PhoneHarness.boot();
    MenuTest.startFirstOpenLevel();
    PhoneHarness.press(PhoneHarness.FIRE);
    rideOnTheThrottle();
    assertTrue("result screen " + Game.group, Game.group == 16 || Game.group == 17);
  }

  @Test
  public void aReplayEndsLikeItsRunAndARetryRacesItsGhost() throws Exception {
    MenuTest.toMainMenu();
    // Setting 8 is turned on here; label 331 flips it, so it is only chosen when it is off.
    if (Game.getSetting(8) == 0) {
      MenuTest.choose(326);
      MenuTest.choose(331);
    }
    // With no best score, this run's replay becomes the level's ghost.
    for (int l = 0; l < Game.bestScores.length; l++)
      java.util.Arrays.fill(Game.bestScores[l], Integer.MIN_VALUE);
    int level = MenuTest.startFirstOpenLevel();
    PhoneHarness.press(PhoneHarness.FIRE);
    rideOnTheThrottle();
    assertEquals(17, Game.group);
    Kart rider = PhysicsWorld.units[0];
    int steps = PhysicsWorld.tickCount;
    String finish = finish(rider);
    byte[] replay = PhysicsWorld.replayData;
    MenuTest.choose(341);
    if (Game.group == 18) // the level's reward comes first
      PhoneHarness.press(PhoneHarness.FIRE);
    // The same array, not an equal copy: this run's replay is the level's ghost.
    assertSame(replay, Game.ghostReplays[level][0]);
    PhoneHarness.press(PhoneHarness.FIRE);
    // At most 2000 frames; more than 20 ticks past the run's length means the replay overran.
    for (int f = 0; f < 2000 && Game.mode == 2 && PhysicsWorld.tickCount <= steps + 20; f++)
      PhoneHarness.frames(1);
    assertEquals(12, Game.group);
    // The same tick count and finish string show the replay reproduced the run exactly.
    assertEquals(steps, PhysicsWorld.tickCount);
    assertEquals(finish, finish(rider));

    MenuTest.choose(219);
    assertEquals(2, PhysicsWorld.unitCount);
    Kart ghost = PhysicsWorld.units[1];
    assertTrue("the ghost is shown", ghost.visible);
    // The rider stays at the start while the ghost rides the recorded run to its finish.
    PhoneHarness.press(PhoneHarness.FIRE);
    while (!ghost.stopped && PhysicsWorld.tickCount <= steps + 20)
      PhoneHarness.frames(1);
    assertEquals(finish, finish(ghost));
  }

  @Test
  public void theRiderSpringsHoldTheBodyTogetherDuringTheRace() throws Exception {
    MenuTest.startFirstOpenLevel();
    PhoneHarness.press(PhoneHarness.FIRE);
    PhoneHarness.press(PhoneHarness.SOFT_LEFT);
    assertEquals(13, Game.group);
    int[][] p = PhysicsWorld.units[0].points;
    int headX = p[4][0];
    // While the race is paused, joint 9 is knocked 16 units back; the first step after Continue pulls
    // the head (joint 4) after it, through the spring between them.
    p[9][0] -= 16 << 10;
    p[9][2] -= 16 << 10;
    int tick = PhysicsWorld.tickCount;
    // FIRE is held and released by hand rather than through press, so the head is read right after
    // the first tick, before further steps.
    MenuTest.highlight(Game.indexOfItem(13, 344));
    GameScreen screen = (GameScreen) GameLoop.canvas;
    screen.keyPressed(PhoneHarness.FIRE);
    // Waits for one physics tick, up to about 1000 ms.
    for (int i = 0; i < 1000 && PhysicsWorld.tickCount == tick; i++)
      Thread.sleep(1);
    int moved = p[4][0] - headX;
    screen.keyReleased(PhoneHarness.FIRE);
    // 512 is half a unit.
    assertTrue("the head moved " + moved, Math.abs(moved) > 512);
    MenuTest.toMainMenu();
  }

  @Test
  public void aBodyPastTheSideLimitIsEasedBackByAThirtySecondOfItsOvershoot() throws Exception {
    PhoneHarness.boot();
    synchronized (GameLoop.canvasGraphics) {
      for (int side = -1; side <= 1; side += 2) {
        // 256 past the side limit on either side; a thirty-second of it, 8, is taken back, leaving
        // 32768 + 248.
        Vector3 p = new Vector3(0, 0, side * (32768 + 256));
        PhysicsWorld.trackRenderer.resolveCollision(p, new Vector3(p), null, 0, 1024);
        assertEquals(side * (32768 + 248), p.coordZ);
      }
    }
  }

  /** Holds 5, the throttle, until the race leaves for its result. */
  static void rideOnTheThrottle() throws Exception {
    GameScreen screen = (GameScreen) GameLoop.canvas;
    screen.keyPressed(PhoneHarness.FIRE);
    try {
      // At most 2000 frames while the race runs.
      for (int f = 0; f < 2000 && Game.mode == 2; f++)
        PhoneHarness.frames(1);
    } finally {
      screen.keyReleased(PhoneHarness.FIRE);
    }
  }

  /**
   * The fields a replay must reproduce, joined in one string so a failing compare shows them all.
   */
  static String finish(Kart k) {
    return "stopped " + k.stopped + ", score " + k.score + ", distance " + k.distance + ", x " + k.frontX;
  }
}
