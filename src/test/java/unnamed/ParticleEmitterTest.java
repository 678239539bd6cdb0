package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Effect particles as a race moves them: spawned through TrackRenderer.flushEffects (the crashed
 * kart's path; updateCars spawns the same way) and aged by TrackRenderer.updateCamera, which
 * PhysicsWorld.update calls every frame.
 */
public class ParticleEmitterTest {

  @Test
  public void particlesSpawnAgeAndEndInBoundedSlots() throws Exception {
    PhoneHarness.boot();
    MenuTest.toMainMenu(); // no race runs, so the loop's update leaves the particles alone
    TrackRenderer renderer = PhysicsWorld.trackRenderer;
    Field slot = TrackRenderer.class.getDeclaredField("particles");
    slot.setAccessible(true);
    ParticleEmitter emitter = (ParticleEmitter) slot.get(null);
    int[] t = emitter.templates;
    // Template 1 starts at index 12; its count is capped at the emitter's 64 slots.
    int count = Math.min(t[12 + 1], 64);
    int life = t[12 + 4];
    int speed = t[12 + 3];
    int spread = t[12 + 8];
    int gravity = t[12 + 9];
    assertTrue("template 1 of resource 980 spawns something that lives", count > 0 && life > 1);

    // The menu backdrop ages particles too (paintIdle, inside the loop's paint lock), so the
    // loop's drawing is held off while the test steps the emitter itself.
    int units = PhysicsWorld.unitCount;
    synchronized (GameLoop.canvasGraphics) {
      try {
        // updateCamera follows unit 0, so a unit count of 0 is raised to 1 for the test and put
        // back in finally.
        if (units == 0) {
          PhysicsWorld.unitCount = 1; // updateCamera follows unit 0
        }
        emitter.reset();

        // One contact effect at world (32000, 64000), which moved by (1024, -2048) this frame:
        // sprite units (1000, 2000) and (32, -64).
        byte[] effects = {1};
        Vector3[] now = {new Vector3(32000, 64000, 0)};
        Vector3[] before = {new Vector3(32000 - 1024, 64000 + 2048, 0)};
        renderer.flushEffects(effects, now, before);
        assertEquals("the effect flag is used up", 0, effects[0]);
        assertEquals(count, live(emitter));
        Vector3[] v = new Vector3[64];
        for (int i = 0; i < 64; i++) {
          if (emitter.lives[i] > 0) {
            assertEquals(life, emitter.lives[i]);
            assertEquals(1, emitter.kinds[i]);
            assertVector(1000, 2000, 0, emitter.nodes[i]);
            v[i] = new Vector3(emitter.velocities[i]);
            // Expected velocity is the frame's motion (32, -64) scaled by speed >> 10, with each
            // axis within the template's spread.
            assertNear(32 * speed >> 10, spread, v[i].coordX);
            assertNear(-64 * speed >> 10, spread, v[i].coordY);
            assertNear(0, spread, v[i].coordZ);
          }
        }

        // Each frame takes one life and moves by the velocity plus the template's drift.
        renderer.updateCamera(false);
        assertEquals(count, emitter.activeCount);
        for (int i = 0; i < 64; i++) {
          if (v[i] != null) {
            assertEquals(life - 1, emitter.lives[i]);
            // Gravity is added to y only, once per frame.
            assertVector(1000 + v[i].coordX, 2000 + v[i].coordY + gravity, v[i].coordZ, emitter.nodes[i]);
          }
        }
        for (int f = 1; f < life; f++) {
          renderer.updateCamera(false);
        }
        assertEquals("all gone after the template's lifetime", 0, live(emitter));
        for (int i = 0; i < 64; i++) {
          if (v[i] != null) {
            // A particle moves on each of its life frames, so it ends life steps from the spawn
            // point and a dead slot keeps that last position.
            assertVector(1000 + life * v[i].coordX, 2000 + life * (v[i].coordY + gravity),
                life * v[i].coordZ, emitter.nodes[i]);
          }
        }
        // activeCount is only asserted to be 0 after one update past the last particle's death.
        renderer.updateCamera(false);
        assertEquals(0, emitter.activeCount);

        // More effects than slots: the 64 slots fill and the rest are dropped.
        effects = new byte[70];
        now = new Vector3[70];
        before = new Vector3[70];
        for (int i = 0; i < 70; i++) {
          effects[i] = 1;
          now[i] = new Vector3(32000, 64000, 0);
          // No motion this frame, so each velocity comes only from the spread.
          before[i] = new Vector3(32000, 64000, 0);
        }
        renderer.flushEffects(effects, now, before);
        // 70 effects spawn at least 70 particles; only the 64 slots' worth remain.
        assertEquals(64, live(emitter));
        for (int f = 0; f < life; f++) {
          renderer.updateCamera(false);
        }
        assertEquals(0, live(emitter));
        // Dead slots are taken again.
        effects = new byte[] {1};
        renderer.flushEffects(effects, now, before);
        assertEquals(count, live(emitter));
      } finally {
        // Leaves no particles behind for the menu backdrop to age and paint.
        emitter.reset();
        PhysicsWorld.unitCount = units;
      }
    }
  }

  private static int live(ParticleEmitter emitter) {
    int n = 0;
    for (int i = 0; i < 64; i++) {
      if (emitter.lives[i] > 0) {
        n++;
      }
    }
    return n;
  }

  private static void assertVector(int x, int y, int z, Vector3 v) {
    assertEquals(x, v.coordX);
    assertEquals(y, v.coordY);
    assertEquals(z, v.coordZ);
  }

  private static void assertNear(int expected, int spread, int actual) {
    assertTrue(actual + " within " + expected + " +-" + spread, Math.abs(actual - expected) <= spread);
  }
}
