package unnamed;

/**
 * Camera-facing sprites (slot 9), queued by TrackRenderer.addSpotlight. A sprite is a single 6-int
 * record in edgeData: centre x, centre y, depth, width, height (x, y, width and height in pixels
 * with 10 fractional bits) and its index into offsetTable, whose 4 ints per sprite kind are the
 * texture id, the texture width, the texture height and 0. The texture is scaled to the record's
 * size, texel 0 is transparent and the rest is blended by the sprite's opacity in alpha.
 */
public final class SpriteRenderer extends Rasterizer {
    /**
     * One record gives no row range to the edge scan, so the rows come from the sprite's own
     * height, clamped to the clip rows. A sprite at or behind the eye is not drawn.
     */
    protected final boolean prepareBins(DrawState state) {
        int o = state.offset;
        int[] data = Rasterizer.edgeData;
        if (data[2 + o] <= 0) {
            return false;
        }
        int top = data[1 + o] - (data[4 + o] >> 1);
        // Both ends round up, so the rows are those whose y lies in [top, top + height). Example:
        // top 2560 and height 4096 give rows 3 to 6.
        clipMinY = top + 1023 >> 10;
        clipMaxY = top + data[4 + o] + 1023 >> 10;
        int[] clip = Rasterizer.rectBuffer;
        // Clip rows come from rectBuffer entries 1 and 3.
        if (clipMinY < clip[1]) {
            clipMinY = clip[1];
        }
        if (clipMaxY > clip[3]) {
            clipMaxY = clip[3];
        }
        // False when the sprite lies wholly outside the clip rows.
        return clipMinY < clipMaxY;
    }

    /**
     * Nothing is binned: prepareBins has already set the rows.
     */
    protected final void binPrimitive(DrawState state) {
    }

    /**
     * Draws the sprite blended by opacity 0..255, stepping through the texture with 10 fractional
     * bits. Rows and columns cover [top, top + height) and [left, left + width).
     */
    private void draw(DrawState state, int opacity, int[] pixels, int stride) {
        int o = state.offset;
        int[] data = Rasterizer.edgeData;
        int width = data[3 + o];
        int height = data[4 + o];
        int left = data[o] - (width >> 1);
        int top = data[1 + o] - (height >> 1);
        int startX = left + 1023 >> 10;
        int endX = left + width + 1023 >> 10;
        if (startX < Rasterizer.clipMinX) {
            startX = Rasterizer.clipMinX;
        }
        if (endX > Rasterizer.clipMaxX) {
            endX = Rasterizer.clipMaxX;
        }
        // An empty span also keeps width from being zero in the divisions.
        if (endX <= startX) {
            return;
        }
        int info = data[5 + o];
        int[] texture = Rasterizer.textures[state.texture];
        int shift = Rasterizer.textureShifts[state.texture];
        // Texels per pixel; the offsets below stay under width and height, so u and v stay inside
        // the texture.
        int du = (Rasterizer.offsetTable[1 + info] << 20) / width;
        int dv = (Rasterizer.offsetTable[2 + info] << 20) / height;
        // Starts u at the centre of the first drawn column, measured from the sprite's left edge.
        int u0 = ((startX << 10) - left) * du >> 10;
        // The two weights add up to 256, so the shift by 8 below returns each channel to 0..255.
        int inv = 256 - opacity;
        int pixelIndex = Rasterizer.clipMinY * stride;
        for (int y = Rasterizer.clipMinY; y < Rasterizer.clipMaxY; y++) {
            // The shift turns the texel row into an offset in the texture array.
            int row = (((y << 10) - top) * dv >> 20) << shift;
            int u = u0;
            int dst = pixelIndex + startX;
            for (int x = startX; x < endX; x++) {
                int texel;
                // A texel of 0 is the transparent key and leaves the destination pixel as it is.
                if ((texel = texture[row + (u >> 10)]) != 0) {
                    int old;
                    // The arithmetic shift can carry red's top bit into the top byte; the opaque
                    // alpha overwrites that byte.
                    pixels[dst] = 0xFF000000 | ((((texel & 0x00FF00) * opacity) + (((old = pixels[dst]) & 0x00FF00) * inv) & 0xFF0000) |
                                                (((texel & 0xFF00FF) * opacity) + ((old & 0xFF00FF) * inv) & 0xFF00FF00)) >> 8;
                }
                dst++;
                u += du;
            }
            pixelIndex += stride;
        }
    }

    /**
     * Sprites arrive with flag 2; their opacity is in alpha.
     */
    protected final void renderTextured(DrawState state, int[] pixels, int stride) {
        draw(state, state.alpha & 0xFF, pixels, stride);
    }

    /**
     * Beyond the fade start the opacity is scaled down by the fade.
     */
    protected final void renderFaded(DrawState state, int fade, int[] pixels, int stride) {
        // Example: alpha 200 and fade 128 give opacity 100.
        draw(state, (state.alpha & 0xFF) * fade >> 8, pixels, stride);
    }

    /**
     * Only the textured and faded paths draw sprites; these modes draw nothing.
     */
    protected final void renderFlat(DrawState state, int[] pixels, int stride) {
    }

    protected final void renderGouraud(DrawState state, int[] pixels, int stride) {
    }

    protected final void renderSolid(DrawState state, int[] pixels, int stride) {
    }
}
