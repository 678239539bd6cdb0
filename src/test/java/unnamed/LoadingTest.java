package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Loading, pause and resume, and the cheat keys. */
public class LoadingTest {
  @Test
  public void loadingReadsEveryResourceAndShowsTheMainMenu() throws Exception {
    PhoneHarness.boot();
    assertEquals(ResourceCache.resourceCount, ResourceCache.loadIndex);
    assertEquals(ResourceCache.resourceCount, Game.loadCount);
    assertNotNull(PhysicsWorld.field);
    assertTrue(Game.getItemCount(7) > 1);
    MenuTest.toMainMenu();
    assertEquals(1, Game.mode);
    assertEquals(6, Game.getItemCount(1));
  }

  @Test
  public void aRaceInterruptedByThePhoneComesBackPaused() throws Exception {
    MenuTest.startFirstOpenLevel();
    GameLoop.stop();
    GameLoop.start2();
    PhoneHarness.frames(5);
    assertEquals(1, Game.mode);
    assertEquals(13, Game.group);
    MenuTest.choose(344);
    assertEquals(2, Game.mode);
    MenuTest.toMainMenu();
  }

  @Test
  public void theCheatKeysSwitchAToggle() throws Exception {
    PhoneHarness.boot();
    boolean fps = GameLoop.isToggled(3);
    MenuTest.cheat(3, !fps);
    MenuTest.cheat(3, fps);
  }
}
