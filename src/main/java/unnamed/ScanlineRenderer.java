/*
 * Rasterizes polygons into an int pixel array in two passes that share Rasterizer's static per-row
 * Scanline table. binPrimitive walks the polygon's edges in Rasterizer.edgeData and, for each
 * clipped row an edge crosses, stores the edge's fixed-point x in one of that row's two EdgePoint
 * slots. The fill methods then visit each row of the clip rectangle, order the row's two stored x
 * values, round them to whole pixels, clip them to the horizontal clip range and write the span
 * between them. They differ only in how each span pixel is combined with the state's color:
 * overwritten, alpha-blended, averaged, or added with per-channel saturation.
 */
package unnamed;

public class ScanlineRenderer extends Rasterizer {
    protected final void binPrimitive(DrawState state) {
        int off = state.offset;
        int n = state.segments;
        Scanline[] scanlines = Rasterizer.scanlines;
        int[] pts = Rasterizer.edgeData;
        // Vertices are six ints apart, with x first and y next; the last segment wraps from the
        // final vertex back to the one at off, closing the outline.
        for (int i = 1; i <= n; i++) {
            int idxA = off + (i - 1) * 6;
            int idxB = (i < n) ? idxA + 6 : off;
            int y1 = pts[1 + idxA];
            int y2 = pts[1 + idxB];
            // Ordering the endpoints by y lets the row loop step downward; the indices are swapped
            // too so each x stays paired with its y.
            if (y2 < y1) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
                int tmpIdx = idxA;
                idxA = idxB;
                idxB = tmpIdx;
            }
            int dy = y2 - y1;
            // coordinates are fixed point with 10 fractional bits; round up to the next whole row
            int startY = (y1 + 1023) >> 10;
            int endY = (y2 + 1023) >> 10;
            // Rows are clipped to [clipMinY, clipMaxY), so endY is an exclusive bound.
            if (startY < Rasterizer.clipMinY) startY = Rasterizer.clipMinY;
            if (endY >= Rasterizer.clipMaxY) endY = Rasterizer.clipMaxY;
            int height = endY - startY;
            // A positive height means ceil(y2) > ceil(y1), so y2 > y1 and dy below is nonzero;
            // horizontal edges and edges crossing no row boundary are skipped here.
            if (height > 0) {
                // dfdx_num is the fixed-point distance from y1 down to the first sampled row, so
                // scaling the slope by it moves x onto that row: y1 = 1536 (1.5) gives startY 2,
                // dfdx_num 512 and xf = x1 + dx/2.
                int dfdx_num = (startY << 10) - y1;
                int x1 = pts[idxA];
                int x2 = pts[idxB];
                // dx is the x change per whole row, still with 10 fractional bits: x rising 2048
                // over a dy of 1024 gives dx 2048.
                int dx = ((x2 - x1) << 10) / dy;
                int xf = x1 + ((dfdx_num * dx) >> 10);
                for (int y = startY; y < endY; y++) {
                    Scanline scanline = scanlines[y];
                    // The low bit of count alternates writes between the row's two slots, so an
                    // outline crossing the row twice leaves one crossing in each.
                    EdgePoint edge = scanline.edges[(scanline.count++) & 1];
                    edge.x = xf;
                    xf += dx;
                }
            }
        }
    }

    public final void fillSolid(DrawState state, int[] dst, int scanline) {
        int minY = Rasterizer.clipMinY;
        int maxY = Rasterizer.clipMaxY;
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = state.color;
        Scanline[] scanlines = Rasterizer.scanlines;
        // rowOff is the index of the current row's first pixel; scanline is the row stride of dst.
        int rowOff = minY * scanline;
        for (int y = minY; y < maxY; y++) {
            Scanline scanline0 = scanlines[y];
            EdgePoint fpA, fpB;
            // Sorting the two edges makes the span run left to right whatever order binPrimitive
            // stored them in.
            if (scanline0.edges[0].x < scanline0.edges[1].x) {
                fpA = scanline0.edges[0];
                fpB = scanline0.edges[1];
            } else {
                fpA = scanline0.edges[1];
                fpB = scanline0.edges[0];
            }
            int xa = fpA.x, xb = fpB.x;
            // Rounding both ends up and filling [startX, endX) draws pixel x when xa <= x*1024 <
            // xb: xa 1500 and xb 4096 give pixels 2 and 3.
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            // Empty or fully clipped spans write nothing.
            if (endX > startX) {
                int idx = rowOff + startX;
                for (int x = startX; x < endX; x++)
                    dst[idx++] = color;
            }
            rowOff += scanline;
        }
    }

    protected final void renderFlat(DrawState state, int[] dst, int scanline) {
        // Uses the same spans and color as fillSolid.
        fillSolid(state, dst, scanline);
    }

    protected final void renderFaded(DrawState state, int alpha, int[] dst, int scanline) {
        int minY = Rasterizer.clipMinY;
        int maxY = Rasterizer.clipMaxY;
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = state.color;
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = minY * scanline;
        // alpha weights the source on a 0..256 scale and inv weights the destination.
        int inv = 256 - alpha;
        // Red and blue are scaled in one multiply because the gap between them holds each 16-bit
        // product without overlap; green is scaled on its own.
        int srcColB = (color & 0xFF00FF) * alpha;
        int srcColG = (color & 0x00FF00) * alpha;
        for (int y = minY; y < maxY; y++) {
            Scanline scanline0 = scanlines[y];
            EdgePoint fpA, fpB;
            if (scanline0.edges[0].x < scanline0.edges[1].x) {
                fpA = scanline0.edges[0];
                fpB = scanline0.edges[1];
            } else {
                fpA = scanline0.edges[1];
                fpB = scanline0.edges[0];
            }
            int xa = fpA.x, xb = fpB.x;
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            if (endX > startX) {
                int idx = rowOff + startX;
                for (int x = startX; x < endX; x++) {
                    int dstCol = dst[idx];
                    // The weights alpha and inv sum to 256, so alpha 0 leaves the pixel unchanged.
                    // The top byte of the result is always zero.
                    int dstB = ((dstCol & 0xFF00FF) * inv + srcColB) & ~0xFF00FF;
                    int dstG = ((dstCol & 0x00FF00) * inv + srcColG) & 0xFF0000;
                    // Shifting right by 8 divides each weighted sum by 256: alpha 128 blending
                    // source blue 200 over blue 0 gives 25600 >> 8 = 100.
                    dst[idx++] = (dstB | dstG) >> 8;
                }
            }
            rowOff += scanline;
        }
    }

    protected final void renderTextured(DrawState state, int[] dst, int scanline) {
        int minY = Rasterizer.clipMinY;
        int maxY = Rasterizer.clipMaxY;
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = state.color;
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = minY * scanline;
        for (int y = minY; y < maxY; y++) {
            Scanline scanline0 = scanlines[y];
            EdgePoint fpA, fpB;
            if (scanline0.edges[0].x < scanline0.edges[1].x) {
                fpA = scanline0.edges[0];
                fpB = scanline0.edges[1];
            } else {
                fpA = scanline0.edges[1];
                fpB = scanline0.edges[0];
            }
            int xa = fpA.x, xb = fpB.x;
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            if (endX > startX) {
                int idx = rowOff + startX;
                for (int x = startX; x < endX; x++) {
                    int d = dst[idx];
                    // Each byte's low bit is cleared before halving so no bit shifts into the
                    // neighbouring channel, giving a per-byte average rounded down: 0xFF and 0x01
                    // give 0x7F + 0x00 = 0x7F, alpha byte included.
                    dst[idx++] = ((d & 0xFEFEFEFE) >>> 1) + ((color & 0xFEFEFEFE) >>> 1);
                }
            }
            rowOff += scanline;
        }
    }

    protected final void renderGouraud(DrawState state, int[] dst, int scanline) {
        int minY = Rasterizer.clipMinY;
        int maxY = Rasterizer.clipMaxY;
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = state.color;
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = minY * scanline;
        for (int y = minY; y < maxY; y++) {
            Scanline scanline0 = scanlines[y];
            EdgePoint fpA, fpB;
            if (scanline0.edges[0].x < scanline0.edges[1].x) {
                fpA = scanline0.edges[0];
                fpB = scanline0.edges[1];
            } else {
                fpA = scanline0.edges[1];
                fpB = scanline0.edges[0];
            }
            int xa = fpA.x, xb = fpB.x;
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            if (endX > startX) {
                int idx = rowOff + startX;
                for (int x = startX; x < endX; x++) {
                    int v = (color & 0xFEFEFE) + (dst[idx] & 0xFEFEFE);
                    // With the low bit of each channel cleared in both operands, a channel sum
                    // over 255 sets the bit just above that channel, and this mask gathers those
                    // carries.
                    int carry = v & 0x01010100;
                    // carry - (carry >> 8) spreads each carry bit into 0xFF across the channel
                    // below it, so overflowing channels saturate at 255: red 0xF0 plus 0x20 gives
                    // carry 0x01000000 and fill 0x00FF0000; alpha is forced to 0xFF.
                    dst[idx++] = 0xFF000000 | v | (carry - (carry >> 8));
                }
            }
            rowOff += scanline;
        }
    }

    protected final void renderSolid(DrawState state, int[] dst, int scanline) {
    }
}
