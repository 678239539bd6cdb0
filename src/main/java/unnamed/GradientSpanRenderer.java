package unnamed;

public final class GradientSpanRenderer extends Rasterizer {
    @Override
    protected final void binPrimitive(DrawState drawState) {
        // Local variable declarations
        int o = drawState.offset;
        byte numSegments = drawState.segments;
        Scanline[] rasterizerSpans = Rasterizer.scanlines;
        int[] vertexBuffer = Rasterizer.edgeData;

        // Each vertex takes 6 entries: 0 = x, 1 = y, 5 = shade
        for (int i = 1; i <= numSegments; i++) {
            int idx0 = o + (i - 1) * 6;
            int idx1 = (i < numSegments) ? idx0 + 6 : o;

            int startY = vertexBuffer[1 + idx0];
            int endY = vertexBuffer[1 + idx1];
            if (endY < startY) {
                int tmpY = startY; startY = endY; endY = tmpY;
                int tmpIdx = idx0; idx0 = idx1; idx1 = tmpIdx;
            }
            int dividend = endY - startY;

            int startScanlineY = (startY + 1023) >> 10;
            int endScanlineY = (endY + 1023) >> 10;

            // Only consider edges which overlap with the visible scanline range
            startScanlineY = (startScanlineY < Rasterizer.clipMinY) ? Rasterizer.clipMinY : startScanlineY;
            endScanlineY = (endScanlineY < Rasterizer.clipMaxY) ? endScanlineY : Rasterizer.clipMaxY;

            int difference;
            if ((difference = endScanlineY - startScanlineY) <= 0) {
                continue;
            }

            int y = (startScanlineY << 10) - startY;
            int x = vertexBuffer[idx0];
            int coordY = vertexBuffer[idx1];
            // The shade is stepped per scanline alongside x, in the same 10-bit fixed point.
            int value = vertexBuffer[5 + idx0];
            int coordValue = vertexBuffer[5 + idx1];

            int velocityX = ((coordY - x) << 10) / dividend;
            x += (y * velocityX) >> 10;
            int velocityValue = ((coordValue - value) << 10) / dividend;
            value += (y * velocityValue) >> 10;

            // Record the edge crossing on each scanline
            for (int j = startScanlineY; j < endScanlineY; j++) {
                Scanline scanline;
                EdgePoint edgePoint;
                int spanIndex = (scanline = rasterizerSpans[j]).count++ & 1;
                (edgePoint = scanline.edges[spanIndex]).x = x;
                x += velocityX;
                edgePoint.shade = value;
                value += velocityValue;
            }
        }
    }

    /**
     * Render a gradient-shaded polygon using the given DrawState.
     *
     * @param drawState The details of the polygon to be rendered.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    public final void draw(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        // The base colour is scaled per pixel by the interpolated shade.
        int color = drawState.color;

        Scanline[] rasterizerSpans = Rasterizer.scanlines;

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

            int a0 = starting.shade;
            int a1 = ending.shade;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            // This cannot divide by zero, because a zero-width span was skipped above.
            int velocityA = ((a1 - a0) << 10) / delta;

            int alpha = a0 + ((a * velocityA) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                // The shade's integer part is used as an 8-bit multiplier. A full intensity of 256
                // would leave the colour unchanged.
                int intensity = alpha >> 10;

                // Scale the red/blue and green components of the base color
                int redBlue = (((color & 0xff00ff) * intensity) >> 8) & 0xff00ff;
                int green = (((color & 0x00ff00) * intensity) >> 8) & 0x00ff00;

                // The top byte is forced to 0xff so that every written pixel is opaque.
                raster[i++] = 0xff000000 | redBlue | green;

                alpha += velocityA;
            }

            // Go to next scanline
            o += stride;
        }
    }

    /**
     * Render a gradient-shaded polygon on top of the raster using alpha blending.
     *
     * @param drawState The details of the polygon to be rendered.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    @Override
    protected final void renderTextured(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        int color = drawState.color;

        Scanline[] rasterizerSpans = Rasterizer.scanlines;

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

            int a0 = starting.shade;
            int a1 = ending.shade;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            int velocityA = ((a1 - a0) << 10) / delta;

            int alpha = a0 + ((a * velocityA) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                int intensity = alpha >> 10;

                // Scale the red/blue and green components of the base color
                int redBlue = (((color & 0xff00ff) * intensity) >>> 8) & 0xff00ff;
                int green = (((color & 0x00ff00) * intensity) >>> 8) & 0x00ff00;

                // Apply this onto the current pixel in the image data
                int blended = (((redBlue | green) & 0xfcfcfc) >> 1) + ((raster[i] & 0xfcfcfc) >> 1);

                // Any carry out of a channel is turned into 0xff for that channel through the
                // subtract, and the result is ORed in.
                raster[i] = 0xff000000 | (blended | ((blended & 0x1010100) - ((blended & 0x1010100) >> 8)));

                alpha += velocityA;
                i++;
            }

            // Go to next scanline
            o += stride;
        }
    }

    /**
     * Render a gradient-shaded polygon; gradients have no masked form, so it is drawn as usual.
     *
     * @param drawState The DrawState of the polygon to be rendered.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    @Override
    protected final void renderFlat(DrawState drawState, int[] raster, int stride) {
        draw(drawState, raster, stride);
    }

    /**
     * Render a gradient-shaded polygon on top of the raster using the given opacity.
     *
     * @param drawState The DrawState of the polygon to be rendered.
     * @param opacity The opacity of the polygon.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    @Override
    protected final void renderFaded(DrawState drawState, int opacity, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        int color = drawState.color;

        Scanline[] rasterizerSpans = Rasterizer.scanlines;

        int o = clipY0 * stride;
        // The source weight and the destination weight always sum to 256. For example, opacity 64
        // mixes 64 parts colour with 192 parts of the existing pixel before the shift by 8.
        int opacityComplement = 256 - opacity;
        // Iterate until the polygon has been rendered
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

            // Discard scanlines that are out of bounds
            if (endX <= startX) {
                o += stride;

                continue;
            }

            int a0 = starting.shade;
            int a1 = ending.shade;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            int velocityA = ((a1 - a0) << 10) / delta;

            // Intensity of this scanline
            int alpha = a0 + ((a * velocityA) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                int intensity = alpha >> 10;

                // Scale the red/blue and green components of the base color
                int redBlue = (((color & 0xff00ff) * intensity) & 0xff00ff00) >>> 8;
                int green = (((color & 0x00ff00) * intensity) & 0x00ff0000) >>> 8;

                redBlue *= opacity;
                green *= opacity;

                int cHI = (raster[i] & 0xff00ff) * opacityComplement;
                int cLO = (raster[i] & 0x00ff00) * opacityComplement;

                // The weighted source and destination are summed per packed channel, and the high
                // byte of each 16-bit lane is kept.
                raster[i++] = 0xff000000 | (((redBlue + cHI) & 0xff00ff00) | ((green + cLO) & 0x00ff0000)) >> 8;

                alpha += velocityA;
            }

            // Update to the next scanline
            o += stride;
        }
    }

    @Override
    protected final void renderGouraud(DrawState drawState, int[] raster, int stride) {
        // Local variable declarations
        int clipY0 = Rasterizer.clipMinY;
        int clipY1 = Rasterizer.clipMaxY;
        int clipX0 = Rasterizer.clipMinX;
        int clipX1 = Rasterizer.clipMaxX;

        int color = drawState.color;

        Scanline[] rasterizerSpans = Rasterizer.scanlines;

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

            int a0 = starting.shade;
            int a1 = ending.shade;

            int delta = x1 - x0;

            int a = (startX << 10) - x0;
            int velocityA = ((a1 - a0) << 10) / delta;

            int alpha = a0 + ((a * velocityA) >> 10);

            i = o + startX;

            for (int ix = startX; ix < endX; ix++) {
                int intensity = alpha >> 10;

                // Scale the red/blue and green components of the base color
                int redBlue = (((color & 0xff00ff) * intensity) >>> 8) & 0xff00ff;
                int green = (((color & 0x00ff00) * intensity) >>> 8) & 0x00ff00;

                // Add this onto the current pixel, saturating each channel
                int sum = ((redBlue | green) & 0xfefefe) + (raster[i] & 0xfefefe);
                // This saturates each channel. A carry bit at 0x100 minus itself shifted down
                // gives 0xff, and ORing that in clamps the channel. For example, 0x90 + 0x80
                // becomes 0xff.
                raster[i++] = 0xff000000 | (sum | ((sum & 0x1010100) - ((sum & 0x1010100) >> 8)));

                alpha += velocityA;
            }

            // Go to next scanline
            o += stride;
        }
    }

    @Override
    protected final void renderSolid(DrawState state, int[] raster, int stride) {

    }
}
