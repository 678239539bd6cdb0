package unnamed;

/**
 * Solid colour polygons lit once per face (slot 4): the spans of ScanlineRenderer, with the colour
 * scaled by the face's light level in alpha. Vertex slot 5 is stale for flat shading and is not
 * read.
 */
public final class SpanFiller extends Rasterizer {
    protected final void binPrimitive(DrawState state) {
        // Each vertex takes 6 ints in edgeData, with x at +0 and y at +1; the last segment closes
        // the polygon back to the vertex at off.
        int off = state.offset;
        int n = state.segments;
        Scanline[] scanlines = Rasterizer.scanlines;
        int[] pts = Rasterizer.edgeData;
        for (int i = 1; i <= n; i++) {
            int idxA = off + (i - 1) * 6;
            int idxB = (i < n) ? idxA + 6 : off;
            int y1 = pts[1 + idxA];
            int y2 = pts[1 + idxB];
            if (y2 < y1) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
                int tmpIdx = idxA;
                idxA = idxB;
                idxB = tmpIdx;
            }
            int dy = y2 - y1;
            int startY = (y1 + 1023) >> 10;
            int endY = (y2 + 1023) >> 10;
            if (startY < Rasterizer.clipMinY) startY = Rasterizer.clipMinY;
            if (endY >= Rasterizer.clipMaxY) endY = Rasterizer.clipMaxY;
            if (endY - startY > 0) {
                int x1 = pts[idxA];
                int dx = ((pts[idxB] - x1) << 10) / dy;
                int xf = x1 + ((((startY << 10) - y1) * dx) >> 10);
                for (int y = startY; y < endY; y++) {
                    Scanline scanline = scanlines[y];
                    scanline.edges[(scanline.count++) & 1].x = xf;
                    xf += dx;
                }
            }
        }
    }

    /**
     * The base colour scaled by the face light, forced opaque. A light of 255 leaves the colour
     * almost unchanged.
     */
    private static int litColor(DrawState state) {
        int color = state.color;
        int a = state.alpha & 0xFF;
        return 0xFF000000 | ((color & 0xFF00FF) * a >> 8 & 0xFF00FF) | ((color & 0x00FF00) * a >> 8 & 0x00FF00);
    }

    protected final void renderFlat(DrawState state, int[] dst, int scanline) {
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = litColor(state);
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = Rasterizer.clipMinY * scanline;
        for (int y = Rasterizer.clipMinY; y < Rasterizer.clipMaxY; y++) {
            EdgePoint[] edges = scanlines[y].edges;
            int xa = edges[0].x, xb = edges[1].x;
            // Crossings may arrive in either order; take the smaller as the left end.
            if (xb < xa) {
                xa = xb;
                xb = edges[0].x;
            }
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            int idx = rowOff + startX;
            for (int x = startX; x < endX; x++)
                dst[idx++] = color;
            rowOff += scanline;
        }
    }

    protected final void renderFaded(DrawState state, int alpha, int[] dst, int scanline) {
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = litColor(state);
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = Rasterizer.clipMinY * scanline;
        int inv = 255 - alpha;
        int srcColB = (color & 0xFF00FF) * alpha;
        int srcColG = (color & 0x00FF00) * alpha;
        for (int y = Rasterizer.clipMinY; y < Rasterizer.clipMaxY; y++) {
            EdgePoint[] edges = scanlines[y].edges;
            int xa = edges[0].x, xb = edges[1].x;
            if (xb < xa) {
                xa = xb;
                xb = edges[0].x;
            }
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            int idx = rowOff + startX;
            for (int x = startX; x < endX; x++) {
                int dstCol = dst[idx];
                int dstB = ((dstCol & 0xFF00FF) * inv + srcColB) & 0xFF00FF00;
                int dstG = ((dstCol & 0x00FF00) * inv + srcColG) & 0xFF0000;
                dst[idx++] = 0xFF000000 | (dstB | dstG) >>> 8;
            }
            rowOff += scanline;
        }
    }

    protected final void renderTextured(DrawState state, int[] dst, int scanline) {
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        // 50/50 mix; halving each channel with its low bit cleared keeps the sum inside it.
        int half = (litColor(state) & 0xFEFEFEFE) >>> 1;
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = Rasterizer.clipMinY * scanline;
        for (int y = Rasterizer.clipMinY; y < Rasterizer.clipMaxY; y++) {
            EdgePoint[] edges = scanlines[y].edges;
            int xa = edges[0].x, xb = edges[1].x;
            if (xb < xa) {
                xa = xb;
                xb = edges[0].x;
            }
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            int idx = rowOff + startX;
            for (int x = startX; x < endX; x++) {
                dst[idx] = ((dst[idx] & 0xFEFEFEFE) >>> 1) + half;
                idx++;
            }
            rowOff += scanline;
        }
    }

    protected final void renderGouraud(DrawState state, int[] dst, int scanline) {
        int minX = Rasterizer.clipMinX;
        int maxX = Rasterizer.clipMaxX;
        int color = litColor(state) & 0xFEFEFE;
        Scanline[] scanlines = Rasterizer.scanlines;
        int rowOff = Rasterizer.clipMinY * scanline;
        for (int y = Rasterizer.clipMinY; y < Rasterizer.clipMaxY; y++) {
            EdgePoint[] edges = scanlines[y].edges;
            int xa = edges[0].x, xb = edges[1].x;
            if (xb < xa) {
                xa = xb;
                xb = edges[0].x;
            }
            int startX = (xa + 1023) >> 10;
            int endX = (xb + 1023) >> 10;
            if (startX < minX) startX = minX;
            if (endX > maxX) endX = maxX;
            int idx = rowOff + startX;
            for (int x = startX; x < endX; x++) {
                // saturating per-channel add: each carry at 0x01010100 becomes 0xFF for its channel
                int v = color + (dst[idx] & 0xFEFEFE);
                int carry = v & 0x01010100;
                dst[idx++] = 0xFF000000 | v | (carry - (carry >> 8));
            }
            rowOff += scanline;
        }
    }

    protected final void renderSolid(DrawState state, int[] dst, int scanline) {
    }
}
