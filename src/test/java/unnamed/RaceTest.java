package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A race from its start to the result screen, with the best score it leaves in the store. */
public class RaceTest {
  @Test
  public void aRaceEndsOnAMedalAndItsBestScoreIsSaved() throws Exception {
    PhoneHarness.boot();
    // Instant gold (toggle 6) ends the race as the intro is passed, with the gold threshold as score.
    MenuTest.cheat(6, true);
    try {
      MenuTest.toMainMenu();
      ResourceCache.deleteRecord(1);
      for (int l = 0; l < Game.bestScores.length; l++)
        java.util.Arrays.fill(Game.bestScores[l], Integer.MIN_VALUE);
      int level = MenuTest.startFirstOpenLevel();
      PhoneHarness.press(PhoneHarness.FIRE);
      PhoneHarness.frames(2);
      assertEquals(17, Game.group);
      assertTrue(PhysicsWorld.hasSave);
      int gold = ResourceCache.getPixel(978, level, 9);
      MenuTest.choose(220);
      assertEquals(gold, Game.bestScores[level][0]);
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
    GameScreen screen = (GameScreen) GameLoop.canvas;
    screen.keyPressed(PhoneHarness.FIRE);
    try {
      for (int f = 0; f < 2000 && Game.mode == 2; f++)
        PhoneHarness.frames(1);
    } finally {
      screen.keyReleased(PhoneHarness.FIRE);
    }
    assertTrue("result screen " + Game.group, Game.group == 16 || Game.group == 17);
  }
}
