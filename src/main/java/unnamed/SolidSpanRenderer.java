package unnamed;

public final class SolidSpanRenderer extends Rasterizer {
    @Override
    protected final void binPrimitive(DrawState state) {

    }

    /**
     * Render the outline of a polygon using the given DrawState.
     *
     * @param drawState Details of the polygon to be rendered.
     * @param raster Raster to draw into.
     * @param stride Width of raster.
     */
    public final void draw(DrawState drawState, int[] raster, int stride) {
        // Vertex list of the polygon
        int o = drawState.offset;
        byte numSegments = drawState.segments;

        int[] vertexBuffer = Rasterizer.edgeData;

        // Scale the color by the shade
        int color = drawState.color;
        int alpha = drawState.alpha & 0xff;
        // Red and blue are scaled in one multiply and green in another, and the result is forced
        // opaque.
        int solidColor = 0xff000000 | (((color & 0xff00ff) * alpha) >> 8) & 0xff00ff | (((color & 0x00ff00) * alpha) >> 8) & 0x00ff00;

        // Connect each vertex to the next one, the last back to the first
        for (int i = 1; i <= numSegments; i++) {
            int idx0 = o + (i - 1) * 6;
            int idx1 = (i < numSegments) ? idx0 + 6 : o;

            int x = vertexBuffer[idx0];
            int y = vertexBuffer[1 + idx0];
            int coordX = vertexBuffer[idx1];
            int coordY = vertexBuffer[1 + idx1];

            // Only x and y of each vertex are used. raster and stride are not used here.
            renderContext.drawLine(x, y, coordX, coordY, solidColor);
        }
    }

    /**
     * Render the outline of a polygon; blending is not applied, so it is drawn as usual.
     *
     * @param drawState The details of the polygon to be rendered.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    @Override
    protected final void renderTextured(DrawState drawState, int[] raster, int stride) {
        draw(drawState, raster, stride);
    }

    @Override
    protected final void renderFlat(DrawState state, int[] raster, int stride) {
        draw(state, raster, stride);
    }

    /**
     * Render the outline of a polygon; the opacity is ignored.
     *
     * @param drawState The DrawState of the polygon to be rendered.
     * @param opacity The opacity of the polygon.
     * @param raster The raster to draw into.
     * @param stride The width of the raster.
     */
    @Override
    protected final void renderFaded(DrawState drawState, int opacity, int[] raster, int stride) {
        draw(drawState, raster, stride);
    }

    @Override
    protected final void renderGouraud(DrawState drawState, int[] raster, int stride) {

    }

    @Override
    protected final void renderSolid(DrawState state, int[] raster, int stride) {

    }
}
