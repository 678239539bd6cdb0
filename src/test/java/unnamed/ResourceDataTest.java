/*
 * Boots the game in the headless phone and checks that the loaded texts, int tables, images and
 * sound bytes have the counts, types, shapes and cross-references that the game's lookups rely on.
 * PhoneHarness.boot starts the game only once per JVM and waits for the first menu, so every test
 * reads the same ResourceCache state the running game uses. The last test needs no phone: it runs
 * the packer as a separate Java process on a malformed input and reads the process's merged
 * output.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The packed data (res.bin, r<N>.bin, text.lng) as the game loaded it holds what the shell and HUD code read. */
public class ResourceDataTest {
  @Test
  public void everyTextTheCodeUsesIsThere() throws Exception {
    PhoneHarness.boot();
    assertTrue(ResourceCache.texts.length >= 302);
    int[] shown = {48, 49, 101, 102, 103, 104, 114, 116, 144, 145, 160, 161, 162, 163, 164, 205, 213, 214, 215, 216,
        217, 219, 220, 314, 318};
    for (int id : shown) {
      assertTrue("text " + id, ResourceCache.getText(id).length() > 0);
    }
    // These texts are only checked for existence, so an empty string passes here.
    int[] setByCode = {85, 87, 88, 295, 296, 297, 298, 299, 300, 301};
    for (int id : setByCode) {
      assertNotNull("text " + id, ResourceCache.getText(id));
    }
    // formatText templates and the placeholders their callers fill
    String[][] templates = {{"1", "%1%2"}, {"2", "%1"}, {"3", "%1"}, {"6", "%1%2%3"}, {"29", "%1%2"}, {"41", "%1"},
        {"42", "%1%2%3"}};
    for (String[] t : templates) {
      String text = ResourceCache.textCache[Integer.parseInt(t[0])];
      // Steps two characters at a time, so "%1%2%3" checks for "%1", "%2" and "%3" in turn; each
      // must appear somewhere in that template text.
      for (int i = 0; i < t[1].length(); i += 2) {
        assertTrue("template " + t[0], text.indexOf(t[1].substring(i, i + 2)) >= 0);
      }
    }
    for (int row = 0; row < 9; row++) {
      // Column 1 of each cheat row is a text id, with -1 meaning the row has no name.
      int name = ResourceCache.getPixel(53, row, 1);
      assertTrue("cheat name " + row, name == -1 || ResourceCache.getText(name).length() > 0);
    }
  }

  @Test
  public void fontsAndHudHaveTheShapesTheCodeIndexes() throws Exception {
    PhoneHarness.boot();
    assertEquals(4, ResourceCache.getHeight(6));
    for (int row = 0; row < 4; row++) {
      // Column 0 of each row in table 6 names an image, column 1 a byte table; the image must
      // split evenly into a grid 16 cells wide and 9 cells high.
      int sheet = ResourceCache.getPixel(6, row, 0);
      assertEquals(1, ResourceCache.getResourceType(sheet));
      assertEquals(0, ResourceCache.getWidth(sheet) % 16);
      assertEquals(0, ResourceCache.getHeight(sheet) % 9);
      assertTrue(ResourceCache.getBytes(ResourceCache.getPixel(6, row, 1)).length >= 148);
      assertTrue(FontWidths.cellHeights[row] > 0);
    }
    assertTrue(FontWidths.stringWidth(GameLoop.smallFont, "Loading") > 20);
    // A full turn is 1024 angle units and results are scaled by 1024: a quarter turn (256) gives
    // 1024, three quarters (768) give -1024, an eighth (128) gives about 1024/sqrt(2), within 2.
    assertEquals(1024, GameLoop.sin(256));
    assertEquals(-1024, GameLoop.sin(768));
    assertEquals(724, GameLoop.cos(128), 2);
    // HUD digits: 6 stats, at most 14 digits, counts matching the largest values, cells inside the panel
    assertEquals(6, ResourceCache.getHeight(32));
    int first = 0;
    // A digit cell is image 25's width plus one pixel, and a tenth of its height, one slice per
    // digit.
    int cellW = ResourceCache.getWidth(25) + 1;
    int cellH = ResourceCache.getHeight(25) / 10;
    for (int i = 0; i < 6; i++) {
      int count = ResourceCache.getPixel(32, i, 4);
      assertEquals(first, ResourceCache.getPixel(32, i, 3));
      // The digit count must fit the largest value in column 5: 999 gives "1000", four characters,
      // minus one, so three digits. Column 3 must equal the sum of the earlier rows' counts.
      assertEquals(String.valueOf(ResourceCache.getPixel(32, i, 5) + 1).length() - 1, count);
      // Every digit cell must lie inside image 24: x plus all cells within its width, y plus one
      // cell within its height.
      assertTrue(ResourceCache.getPixel(32, i, 0) + count * cellW <= ResourceCache.getWidth(24));
      assertTrue(ResourceCache.getPixel(32, i, 1) + cellH <= ResourceCache.getHeight(24));
      first += count;
    }
    assertTrue(first <= 14);
    assertEquals(40, ResourceCache.getBytes(36).length);
    assertEquals(3 * ResourceCache.getPixel(36, 7, 4), ResourceCache.getHeight(ResourceCache.getPixel(36, 7, 0)));
    assertEquals(9, ResourceCache.getHeight(53));
    for (int id : new int[] {12, 24, 25, 26, 28, 30, 31}) {
      assertEquals("image " + id, 1, ResourceCache.getResourceType(id));
    }
    assertEquals(4, ResourceCache.getResourceType(11));
  }

  @Test
  public void spritesSoundsAndTheExternalResourceLoad() throws Exception {
    PhoneHarness.boot();
    assertTrue(ResourceCache.getHeight(727) >= 8);
    for (int kind = 0; kind < ResourceCache.getHeight(727); kind++) {
      int texture = ResourceCache.getPixel(727, kind, 0);
      int width = ResourceCache.getPixel(727, kind, 1);
      assertEquals(4, ResourceCache.getResourceType(texture));
      assertEquals(width, ResourceCache.getWidth(texture));
      assertEquals(ResourceCache.getPixel(727, kind, 2), ResourceCache.getHeight(texture));
      // A power of two has a single bit set, so w & (w - 1) is 0: 64 & 63 = 0, while 48 & 47 = 32
      // fails.
      assertEquals(0, width & (width - 1));
    }
    for (int id = 60; id <= 63; id++) {
      // Each sound resource must begin with "MThd", the header chunk of a Standard MIDI File.
      assertEquals("MThd", new String(ResourceCache.getBytes(id), 0, 4, "ISO-8859-1"));
    }
    // 990 lives in r990.bin: dropped from the cache, it is read again from its own file
    ResourceCache.releaseResource(990);
    assertNotNull(ResourceCache.getIntArray(990));
    assertEquals(5, ResourceCache.getWidth(990));
    assertEquals(768, ResourceCache.getPixel(990, 1, 1));
  }

  @Test
  public void thePackerRefusesARowOfTheWrongWidth() throws Exception {
    Path dir = Files.createTempDirectory("respack");
    Files.write(dir.resolve("bad.txt"), "@5 int\n1 2 3\n4 5\n".getBytes("UTF-8"));
    File log = dir.resolve("log").toFile();
    // Launches ResPack.java through this JVM's own java binary with stderr merged into the log;
    // the source path is relative, so the test must run from the project root.
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "src/build/ResPack.java", dir.toString(), dir.resolve("out").toString()).redirectErrorStream(true)
        .redirectOutput(log).start();
    // The packer must fail with a non-zero exit code and report the file and line of the rejected
    // row.
    assertNotEquals(0, p.waitFor());
    String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(output, output.contains("bad.txt:3"));
  }
}
