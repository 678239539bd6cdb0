/*
 * Fills textured polygons in two passes that share Rasterizer's static state. binPrimitive walks
 * each polygon edge stored in edgeData and records, on every clipped scanline it crosses, an x
 * position and u, v texture coordinates in 10-bit fixed point. The draw and render methods read
 * the two crossings stored per scanline, interpolate u and v across the span, sample the texture
 * and write texels scaled by drawState.alpha. draw writes every texel, renderFlat skips texels
 * equal to 0, and renderTextured also averages each written texel with the pixel already there.
 */
package unnamed;

public final class TextureSpanRenderer extends Rasterizer {
    @Override
    protected final void binPrimitive(DrawState drawState) {
        // Local variable declarations
        int o = drawState.offset;
        byte numSegments = drawState.segments;
        Scanline[] rasterizerSpans = Rasterizer.scanlines;
        int[] vertexBuffer = Rasterizer.edgeData;

        // Each vertex takes 6 entries: 0 = x, 1 = y, 3 = u, 4 = v
        for (int i = 1; i <= numSegments; i++) {
            // idx0 starts vertex i-1 and idx1 the next vertex, wrapping to o for the last edge so
            // the outline closes; with o = 0 and three segments the edges are (0,6), (6,12) and
            // (12,0).
            int idx0 = o + (i - 1) * 6;
            int idx1 = (i < numSegments) ? idx0 + 6 : o;

            int startY = vertexBuffer[1 + idx0];
            int endY = vertexBuffer[1 + idx1];
            // Orders the edge top to bottom; idx0 and idx1 swap too, so x, u and v stay paired
            // with their own y.
            if (endY < startY) {
                int tmpY = startY; startY = endY; endY = tmpY;
                int tmpIdx = idx0; idx0 = idx1; idx1 = tmpIdx;
            }
            int dividend = endY - startY;

            // Rounds 10-bit fixed-point y up to the first whole row at or below it, so 2560 (2.5)
            // and 3072 (3.0) both give row 3; the end row is exclusive.
            int startScanlineY = (startY + 1023) >> 10;
            int endScanlineY = (endY + 1023) >> 10;

            // Only consider edges which overlap with the visible scanline range
            startScanlineY = (startScanlineY < Rasterizer.clipMinY) ? Rasterizer.clipMinY : startScanlineY;
            endScanlineY = (endScanlineY < Rasterizer.clipMaxY) ? endScanlineY : Rasterizer.clipMaxY;

            int difference;
            // A horizontal edge has equal start and end rows and is skipped here, before dividend,
            // which is then 0, is used as a divisor.
            if ((difference = endScanlineY - startScanlineY) <= 0) {
                continue;
            }

            // Distance from the vertex down to the first covered row; startY 2560 with row 3 gives
            // 3072 - 2560 = 512, half a row.
            int y = (startScanlineY << 10) - startY;
            int x = vertexBuffer[idx0];
            // coordY holds slot 0 of the end vertex, its x value.
            int coordY = vertexBuffer[idx1];
            int u = vertexBuffer[3 + idx0];
            int coordU = vertexBuffer[3 + idx1];
            int v = vertexBuffer[4 + idx0];
            int coordV = vertexBuffer[4 + idx1];

            // Change per row in 10-bit fixed point: x going from 0 to 10240 over dividend 5120
            // gives 2048, two pixels per row, and the 512 step above then adds 1024 to x.
            int velocityX = ((coordY - x) << 10) / dividend;
            x += (y * velocityX) >> 10;
            int velocityU = ((coordU - u) << 10) / dividend;
            u += (y * velocityU) >> 10;
            int velocityV = ((coordV - v) << 10) / dividend;
            v += (y * velocityV) >> 10;

            // Record the edge crossing on each scanline
            for (int j = startScanlineY; j < endScanlineY; j++) {
                Scanline scanline;
                EdgePoint edgePoint;
                // count++ & 1 alternates between the two edge slots, so the two crossings a convex
                // polygon makes on a row land in separate slots; further crossings reuse the slots
                // in turn.
                int spanIndex = (scanline = rasterizerSpans[j]).count++ & 1;
                (edgePoint = scanline.edges[spanIndex]).x = x;
                x += velocityX;
                edgePoint.u = u;
                u += velocityU;
                edgePoint.v = v;
                v += velocityV;
            }
        }
    }

    /**
     * Render a textured polygon using the given DrawState.
     *
     * @param drawState Details of the polygon to be rendered.
     * @param raster Raster to draw into.
     * @param stride Width of raster.
     */
    public final void draw(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        // textureShifts gives the shift that turns a texel row number into its offset, so a texel
        // is read at u + (v << texSize).
        int[] texture = Rasterizer.textures[drawState.texture];
        int texSize = Rasterizer.textureShifts[drawState.texture];
        Scanline[] rasterizerSpans = Rasterizer.scanlines;
        // The shade is a byte, so masking maps negative values onto 128..255.
        int alpha = drawState.alpha;
        alpha &= 0xff;  // Treat the byte as unsigned

        int o = clipY0 * stride;
        for (int iy = clipY0; iy < clipY1; iy++) {
            int i;
            EdgePoint starting;
            EdgePoint ending;

            EdgePoint[] edgePoints = rasterizerSpans[iy].edges;
            // Whichever edge was binned first, the span is drawn from the smaller x to the larger.
            if (edgePoints[0].x < edgePoints[1].x) {
                starting = edgePoints[0];
                ending = edgePoints[1];
            } else {
                starting = edgePoints[1];
                ending = edgePoints[0];
            }

            int x0 = starting.x;
            int x1 = ending.x;

            // Columns use the same rounding as rows, with endX exclusive, and are then clamped to
            // the clip range.
            int startX = (x0 + 1023) >> 10;
            int endX = (x1 + 1023) >> 10;

            startX = (startX < clipX0) ? clipX0 : startX;
            endX = (endX > clipX1) ? clipX1 : endX;

            // An empty or fully clipped span still advances o, keeping the row offset matched to
            // iy.
            if (endX <= startX) {
                o += stride;

                continue;
            }

            int u0 = starting.u;
            int u1 = ending.u;

            int v0 = starting.v;
            int v1 = ending.v;

            // endX > startX can only hold when x1 > x0, so delta is positive and the divisions
            // below never divide by zero.
            int delta = x1 - x0;

            // Subpixel distance from the left crossing to the first drawn pixel, which lets u and
            // v start at the right texel even when startX was clamped to clipX0.
            int a = (startX << 10) - x0;
            int velocityU = ((u1 - u0) << 10) / delta;
            int velocityV = ((v1 - v0) << 10) / delta;

            int u = u0 + ((a * velocityU) >> 10);
            int v = v0 + ((a * velocityV) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                // Sample the appropriate color from the texture
                int color = texture[(u >> 10) + ((v >> 10) << texSize)];

                // Scale the texel by the shade
                int hi = (color & 0xff00ff) * alpha;
                int lo = (color & 0x00ff00) * alpha;

                // Masking each channel's high byte before the shift keeps red, green and blue from
                // bleeding into each other; a channel of 200 with alpha 128 gives 25600, which
                // becomes 100.
                color = 0xff000000 | ((hi & 0xff00ff00) | (lo & 0x00ff0000)) >> 8;
                raster[i++] = color;

                u += velocityU;
                v += velocityV;
            }

            // One raster row down.
            o += stride;
        }
    }

    @Override
    protected final void renderTextured(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        int[] texture = Rasterizer.textures[drawState.texture];
        int texSize = Rasterizer.textureShifts[drawState.texture];
        Scanline[] rasterizerSpans = Rasterizer.scanlines;
        int alpha = drawState.alpha;
        alpha &= 0xff;  // Treat the byte as unsigned

        int o = clipY0 * stride;
        for (int iy = clipY0; iy < clipY1; iy++) {
            int i;
            EdgePoint starting;
            EdgePoint ending;

            EdgePoint[] edgePoints = rasterizerSpans[iy].edges;
            if (edgePoints[0].x < edgePoints[1].x) {
                starting = edgePoints[0];
                ending = edgePoints[1];
            } else {
                starting = edgePoints[1];
                ending = edgePoints[0];
            }

            int x0 = starting.x;
            int x1 = ending.x;

            int startX = (x0 + 1023) >> 10;
            int endX = (x1 + 1023) >> 10;

            startX = (startX < clipX0) ? clipX0 : startX;
            endX = (endX > clipX1) ? clipX1 : endX;

            if (endX <= startX) {
                o += stride;

                continue;
            }

            int u0 = starting.u;
            int u1 = ending.u;

            int v0 = starting.v;
            int v1 = ending.v;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            int velocityU = ((u1 - u0) << 10) / delta;
            int velocityV = ((v1 - v0) << 10) / delta;

            int u = u0 + ((a * velocityU) >> 10);
            int v = v0 + ((a * velocityV) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                // Sample the appropriate color from the texture
                int color = texture[(u >> 10) + ((v >> 10) << texSize)];
                // A texel equal to 0 leaves the existing pixel unchanged.
                if (color != 0) {
                    // Scale the texel by the shade
                    int hi = (color & 0xff00ff) * alpha;
                    int lo = (color & 0x00ff00) * alpha;

                    // Masking each byte with 0xfe before halving keeps low bits from shifting into
                    // the neighbouring channel, so channels of 200 and 100 average to 150.
                    color = 0xff000000 | ((hi & 0xff00ff00) | (lo & 0x00ff0000)) >> 8;

                    // Combine the halved texel with the halved existing pixel
                    raster[i] = ((raster[i] & 0xfefefefe) >>> 1) + ((color & 0xfefefefe) >>> 1);
                }

                u += velocityU;
                v += velocityV;
                // i advances even when a texel is skipped, so later texels still land in their own
                // columns.
                i++;
            }

            // Go to next scanline
            o += stride;
        }
    }

    /**
     * Like draw, except texels equal to 0 are not written.
     */
    @Override
    protected final void renderFlat(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        int[] texture = Rasterizer.textures[drawState.texture];
        int texSize = Rasterizer.textureShifts[drawState.texture];
        Scanline[] rasterizerSpans = Rasterizer.scanlines;
        int alpha = drawState.alpha;
        alpha &= 0xff;  // Treat the byte as unsigned

        int o = clipY0 * stride;
        for (int iy = clipY0; iy < clipY1; iy++) {
            int i;
            EdgePoint starting;
            EdgePoint ending;

            EdgePoint[] edgePoints = rasterizerSpans[iy].edges;
            if (edgePoints[0].x < edgePoints[1].x) {
                starting = edgePoints[0];
                ending = edgePoints[1];
            } else {
                starting = edgePoints[1];
                ending = edgePoints[0];
            }

            int x0 = starting.x;
            int x1 = ending.x;

            int startX = (x0 + 1023) >> 10;
            int endX = (x1 + 1023) >> 10;

            startX = (startX < clipX0) ? clipX0 : startX;
            endX = (endX > clipX1) ? clipX1 : endX;

            if (endX <= startX) {
                o += stride;

                continue;
            }

            int u0 = starting.u;
            int u1 = ending.u;

            int v0 = starting.v;
            int v1 = ending.v;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            int velocityU = ((u1 - u0) << 10) / delta;
            int velocityV = ((v1 - v0) << 10) / delta;

            int u = u0 + ((a * velocityU) >> 10);
            int v = v0 + ((a * velocityV) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                // Sample the appropriate color from the texture
                int color = texture[(u >> 10) + ((v >> 10) << texSize)];

                // If the color source has a value of zero, we should treat it as transparent and
                //  ignore this pixel
                if (color != 0) {
                    // Scale the texel by the shade
                    int hi = (color & 0xff00ff) * alpha;
                    int lo = (color & 0x00ff00) * alpha;

                    color = 0xff000000 | ((hi & 0xff00ff00) | (lo & 0x00ff0000)) >> 8;
                    raster[i] = color;
                }

                i++;
                u += velocityU;
                v += velocityV;
            }

            // Go to next scanline
            o += stride;
        }
    }

    @Override
    protected final void renderGouraud(DrawState drawState, int[] raster, int stride) {

    }

    @Override
    protected final void renderSolid(DrawState state, int[] raster, int stride) {

    }

    @Override
    protected final void renderFaded(DrawState state, int alpha, int[] raster, int stride) {
        // The result is the same as draw: the alpha argument is not read, and only drawState.alpha
        // shades the texels.
        draw(state, raster, stride);
    }
}
