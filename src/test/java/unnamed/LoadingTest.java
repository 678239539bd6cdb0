package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Loading, pause and resume, the more-games link and the reload after it, and the cheat keys. */
public class LoadingTest {
  @Test
  public void loadingReadsEveryResourceAndShowsTheMainMenu() throws Exception {
    PhoneHarness.boot();
    // Loading is over only when the index has reached the count.
    assertEquals(ResourceCache.resourceCount, ResourceCache.loadIndex);
    assertEquals(ResourceCache.resourceCount, Game.loadCount);
    assertNotNull(PhysicsWorld.trackRenderer);
    assertTrue(Game.getItemCount(7) > 1);
    MenuTest.toMainMenu();
    assertEquals(1, Game.mode);
    assertEquals(6, Game.getItemCount(1));
  }

  @Test
  public void aResourceThatCannotBeReadEndsTheLoading() throws Exception {
    MenuTest.toMainMenu();
    // The stream is private, so it is swapped by reflection.
    java.lang.reflect.Field stream = ResourceCache.class.getDeclaredField("resourceStream");
    stream.setAccessible(true);
    // Stream and index are changed while the canvasGraphics lock is held, and put back before it
    // is released.
    synchronized (GameLoop.canvasGraphics) {
      Object loaded = stream.get(null);
      try {
        // A file cut short before its last resource: the read fails, and the next call ends the loading.
        stream.set(null, new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[0])));
        ResourceCache.loadIndex = ResourceCache.resourceCount - 1;
        assertTrue(ResourceCache.loadNextResource());
        assertFalse(ResourceCache.loadNextResource());
      } finally {
        // Restores a finished load so the later tests see all resources.
        ResourceCache.loadIndex = ResourceCache.resourceCount;
        stream.set(null, loaded);
      }
    }
  }

  @Test
  public void aRaceInterruptedByThePhoneComesBackPaused() throws Exception {
    MenuTest.startFirstOpenLevel();
    // Stops and starts the loop as hideNotify and showNotify do.
    GameLoop.stop();
    GameLoop.start();
    PhoneHarness.frames(5);
    assertEquals(1, Game.mode);
    assertEquals(13, Game.group);
    MenuTest.choose(344);
    assertEquals(2, Game.mode);
    MenuTest.toMainMenu();
  }

  @Test
  public void theMoreGamesLinkGoesToThePhoneAndTheGameReloadsBehindANotice() throws Exception {
    MenuTest.toMainMenu();
    int resources = ResourceCache.resourceCount;
    String address = ResourceCache.getText(318);
    // The phone is asked through a proxy that notes the address and hands the call on.
    String[] asked = new String[1];
    MicroEmulator phone = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
        new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
          if (method.getName().equals("platformRequest"))
            asked[0] = (String) args[0];
          // The call is still passed to the real emulator.
          return method.invoke(phone, args);
        }));
    try {
      MenuTest.highlight(Game.indexOfItem(1, 328));
      // The loop leaves on the frame that takes the choice, so no frame is waited for.
      GameScreen screen = (GameScreen) GameLoop.canvas;
      screen.keyPressed(PhoneHarness.FIRE);
      // Waits up to 5 seconds (250 times 20 ms) for the loop thread to make the request.
      for (int i = 0; i < 250 && asked[0] == null; i++)
        Thread.sleep(20);
      // Releases FIRE so it does not stay held for later presses.
      screen.keyReleased(PhoneHarness.FIRE);
      assertEquals(address, asked[0]);
      assertEquals(0, ResourceCache.resourceCount);
    } finally {
      // Puts the real emulator back even when an assertion fails.
      MIDletBridge.setMicroEmulator(phone);
    }
    // The phone opened nothing: the next key starts the loop, which reloads and shows the notice.
    PhoneHarness.press(PhoneHarness.FIRE);
    assertEquals(resources, ResourceCache.resourceCount);
    assertEquals(1, Game.mode);
    assertEquals(14, Game.group);
    PhoneHarness.press(PhoneHarness.FIRE);
    assertEquals(1, Game.group);
  }

  @Test
  public void theCheatKeysSwitchAToggle() throws Exception {
    PhoneHarness.boot();
    boolean fps = GameLoop.isToggled(3);
    // Switched twice, the toggle ends as it started for the other tests.
    MenuTest.cheat(3, !fps);
    MenuTest.cheat(3, fps);
  }
}
