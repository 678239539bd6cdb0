package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/**
 * Draws small models through SceneBuffer.addObject and flush into a 32x32 buffer, with the camera
 * set up as PhysicsWorld.rebuildView does, 4 units in front of a 2x2 quad. The model arrays go into
 * spare resource slots and the model rows are added to table 728 for the duration of the test.
 */
public class SceneBufferTest {
  static final int SIZE = 32, BACK = 0xFF102030, RED = 0xFFFF0000, TEXEL = 0xFF4080C0;

  SceneBuffer buffer;
  int firstRow;

  @Test
  public void drawsAQueuedModelIntoThePixels() throws Exception {
    int[] px = draw(new int[][] {{1, 0, 0, 2, RED, 0}});
    // The quad spans world -1..1 at depth 4, a quarter of the width either side of the centre.
    assertEquals(RED, px[16 * SIZE + 16]);
    assertEquals(BACK, px[2 * SIZE + 2]);
    assertEquals(16 * 16, count(px, RED));
    // Rows 8 to 23 are covered and rows 7 and 24 are not: 16 rows.
    assertEquals(BACK, px[7 * SIZE + 16]);
    assertEquals(RED, px[8 * SIZE + 16]);
    assertEquals(RED, px[23 * SIZE + 16]);
    assertEquals(BACK, px[24 * SIZE + 16]);
  }

  @Test
  public void eachKindOfPolygonReachesItsRenderer() throws Exception {
    // flat lit solid colour (SpanFiller): the normal faces the default light, which saturates at
    // 255, so red becomes 255 * 255 >> 8; double-sided, so that normal is not used for culling
    int[] px = draw(new int[][] {{1, 1, 0, 6, RED, 1}});
    // 255 * 255 >> 8 = 254, which is 0xFE.
    assertEquals(0xFFFE0000, px[16 * SIZE + 16]);
    assertEquals(256, count(px, 0xFFFE0000));

    // unlit texture (slot 0): every texel scaled by 255 >> 8 and opaque, texel 0 left out; u runs
    // from 8191 on the left to 0, so 9 of the 16 columns sample texels 4..7
    px = draw(new int[][] {{0, 0, 0, 2, 0, 0}});
    // Each TEXEL channel scaled by 255 >> 8: 0x40 to 0x3F, 0x80 to 0x7F, 0xC0 to 0xBF.
    assertEquals(0xFF3F7FBF, px[16 * SIZE + 12]);
    assertEquals(BACK, px[16 * SIZE + 20]);
    assertEquals(16 * 9, count(px, 0xFF3F7FBF));
    assertEquals(SIZE * SIZE - 16 * 9, count(px, BACK));

    // a quad whose normal points away from the eye is culled, so the 50/50 one after it mixes
    // with the background
    px = draw(new int[][] {{1, 0, 0, 3, RED, 0}, {1, 0, 2, 2, RED, 0}});
    // Each colour channel is halfway between red and the background: (0xFF + 0x10) >> 1 = 0x87,
    // 0x20 >> 1 = 0x10, 0x30 >> 1 = 0x18.
    assertEquals(0xFE871018, px[16 * SIZE + 16]);
    assertEquals(256, count(px, 0xFE871018));

    // a sprite as addSpotlight queues it: 8x8 px around (10, 20), half its texels transparent,
    // blended at opacity 128
    buffer.reset();
    DrawState s = buffer.polys[buffer.polyCount++];
    s.mode = SceneBuffer.packAttributes(3, 0, 2);
    s.segments = 1;
    s.offset = 0;
    s.texture = (byte) buffer.getTextureIndex(firstRow);
    s.alpha = (byte) 128;
    s.depth = 0;
    // Centre (10, 20) and size 8x8, each shifted left by 10 bits.
    System.arraycopy(new int[] {10 << 10, 20 << 10, 4096, 8 << 10, 8 << 10, 0}, 0, buffer.polyData, 0, 6);
    buffer.polyDataLength = 6;
    buffer.spriteTable = new int[] {firstRow, 8, 8, 0};
    px = flush();
    // Opacity 128 mixes TEXEL halfway with the background: (0x40 + 0x10) / 2 = 0x28, (0x80 + 0x20)
    // / 2 = 0x50, (0xC0 + 0x30) / 2 = 0x78.
    assertEquals(0xFF285078, px[20 * SIZE + 10]);
    assertEquals(BACK, px[20 * SIZE + 8]);
    // Texels 0 to 3 of each row are left out, so 32 of the 64 pixels are drawn.
    assertEquals(32, count(px, 0xFF285078));
  }

  /** Queues one quad per row {type, shade, blend, normal slot, colour, double-sided} and flushes. */
  int[] draw(int[][] rows) throws Exception {
    setUp();
    buffer.reset();
    int[] table = (int[]) ResourceCache.cache[728];
    int width = ResourceCache.getWidth(728);
    // The test rows are appended after the table's own, so their model ids start at table.length /
    // width.
    int[] grown = new int[table.length + rows.length * width];
    System.arraycopy(table, 0, grown, 0, table.length);
    for (int i = 0; i < rows.length; i++) {
      int[] r = rows[i];
      // Each row points at the test's resources: vertices at firstRow + 1, the chosen normal,
      // faces at firstRow + 4, texture at firstRow and uv at firstRow + 5.
      int[] row = {r[0], r[1], r[2], firstRow + 1, firstRow + r[3], -1, firstRow + 4, 0, r[4], firstRow,
          firstRow + 5, -1, r[5]};
      System.arraycopy(row, 0, grown, table.length + i * width, row.length);
    }
    // The grown table is swapped in only under the paint lock and put back in finally, so the game
    // loop does not draw with the extra rows.
    synchronized (GameLoop.canvasGraphics) {
      ResourceCache.cache[728] = grown;
      try {
        for (int i = 0; i < rows.length; i++) {
          buffer.addObject(table.length / width + i, Basis.IDENTITY, Vector3.ZERO);
        }
      } finally {
        ResourceCache.cache[728] = table;
      }
    }
    return flush();
  }

  /** Flushes the queue into a cleared buffer, with the rasterizer's shared state held meanwhile. */
  int[] flush() {
    java.util.Arrays.fill(buffer.pixels, BACK);
    synchronized (GameLoop.canvasGraphics) {
      // The rasterizer's clip rectangle is shared with the game, so it is saved and restored
      // around this flush.
      int[] rect = Rasterizer.rectBuffer.clone();
      try {
        Rasterizer.setClipRect(buffer.clipRect);
        buffer.flush();
      } finally {
        Rasterizer.setClipRect(rect);
      }
    }
    return buffer.pixels;
  }

  void setUp() throws Exception {
    if (buffer != null) {
      return;
    }
    PhoneHarness.boot();
    // the last spare slots past the loaded resources
    firstRow = ResourceCache.resourceCount + 9;
    int[] texture = new int[64];
    for (int i = 0; i < 64; i++) {
      // In each 8-texel row, texels 0 to 3 are 0 and 4 to 7 are TEXEL.
      texture[i] = (i & 7) < 4 ? 0 : TEXEL;
    }
    put(firstRow, 8, texture);
    put(firstRow + 1, 3, new int[] {-1024, -1024, 0, 1024, -1024, 0, 1024, 1024, 0, -1024, 1024, 0});
    put(firstRow + 2, 3, new int[] {0, 0, -1024}); // faces the eye
    put(firstRow + 3, 3, new int[] {0, 0, 1024}); // faces away
    put(firstRow + 6, 3, new int[] {-724, 724, 0}); // faces SceneBuffer's default light
    put(firstRow + 4, 6, new int[] {1, 4, 0, 1, 2, 3});
    put(firstRow + 5, 8, new int[] {0, 0, 8191, 0, 8191, 8191, 0, 8191});

    SceneBuffer b = new SceneBuffer();
    ResourceCache.setRect(b.clipRect, 0, 0, SIZE, SIZE);
    b.width = SIZE;
    b.height = SIZE;
    b.pixels = new int[SIZE * SIZE];
    // The scanline buffer is shared and only reallocated when it is shorter than 32 rows.
    if (Rasterizer.scanlines == null || Rasterizer.scanlines.length < SIZE) {
      Rasterizer.allocateScanlines(SIZE);
    }
    Camera c = b.camera = new Camera();
    // 4096 is 4 units behind the quad at z 0.
    c.position.set(0, 0, -4096);
    // as PhysicsWorld.rebuildView, for a square view
    c.viewX = SIZE;
    c.viewY = SIZE;
    c.xAxisScale = c.yAxisScale = c.focalLength >> 1;
    c.xProjScale = (c.viewX << 20) / (2 * c.xAxisScale);
    c.yProjScale = (c.viewY << 20) / (2 * c.yAxisScale);
    c.localPoints[0].set(-1024, 0, c.xAxisScale);
    c.localPoints[1].set(1024, 0, c.xAxisScale);
    c.localPoints[3].set(0, 1024, c.yAxisScale);
    c.localPoints[2].set(0, -1024, c.yAxisScale);
    for (int i = 0; i < 4; i++) {
      c.localPoints[i].normalize();
    }
    c.localPoints[4].copyFrom(Vector3.UNIT_Z);
    c.localPoints[5].copyFrom(Vector3.NEG_UNIT_Z);
    b.polyScale = 1;
    for (int i = 0; i < b.polys.length; i++) {
      b.polys[i] = new DrawState();
    }
    buffer = b;
  }

  /** Stores an int grid in a resource slot through the loader's own reader. */
  static void put(int id, int width, int[] values) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The layout the loader reads: short width, short row count, then the ints, read as resource
    // type 4.
    out.writeShort(width);
    out.writeShort(values.length / width);
    for (int v : values) {
      out.writeInt(v);
    }
    ResourceCache.readResource(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), id, (byte) 4);
  }

  static int count(int[] px, int color) {
    int n = 0;
    for (int p : px) {
      n += p == color ? 1 : 0;
    }
    return n;
  }
}
