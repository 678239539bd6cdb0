/*
 * Serves as the shared base for polygon fillers that work row by row over a static scanline table.
 * Before drawing, callers set the clip rectangle, the segment and texture tables, and a scanline
 * table long enough to be indexed by every clip row. renderPrimitive first finds the rows a
 * primitive spans from its segment records, clears those rows' counts and lets the subclass bin
 * the primitive into them. It then either draws the primitive faded by depth or hands it to the
 * fill routine chosen by mode. All of this state is static, so every subclass instance shares it.
 */
package unnamed;

public abstract class Rasterizer {
    /**
     * Clip rectangle from setClipRect: left, top row, right and bottom row, with the bottom row
     * acting as an exclusive limit when primitives are clamped.
     */
    private static int clipLeft;
    private static int minRow;
    private static int clipRight;
    private static int maxRow;
    /**
     * Row range of the primitive being drawn, set by prepareBins; clipMaxY is one past the last
     * row.
     */
    protected static int clipMinY;
    protected static int clipMaxY;
    protected static int clipMinX;
    protected static int clipMaxX;
    /**
     * Indexed by row up to clipMaxY - 1, so it must hold at least maxRow entries.
     */
    protected static Scanline[] scanlines;
    protected static int[] edgeData;
    protected static int[][] textures;
    protected static int[] textureShifts;
    protected static int[] offsetTable;
    protected static SceneBuffer renderContext;
    /**
     * Depth at which fading begins, and the slope that takes the fade from 255 down to 0; both are
     * set in the static block.
     */
    private static int fadeStart;
    private static int fadeScale;
    protected final static int[] rectBuffer;

    /**
     * Expects rect as left, top, right, bottom; the x bounds take effect at once, while the row
     * bounds only limit the ranges prepareBins computes later.
     */
    public static final void setClipRect(int[] rect) {
        ResourceCache.copyRect(rectBuffer, rect);
        clipLeft = rect[0];
        minRow = rect[1];
        clipRight = rect[2];
        maxRow = rect[3];
        clipMinX = clipLeft;
        clipMaxX = clipRight;
    }

    public static final void setLookupTables(final SceneBuffer context, final int[] span, final int[][] lookup, final int[] index, final int[] offset) {
        renderContext = context;
        edgeData = span;
        textures = lookup;
        textureShifts = index;
        offsetTable = offset;
    }

    /**
     * Keeps the existing table when its length already equals n, so repeated calls with one size
     * allocate nothing; old counts do no harm because prepareBins clears the rows it uses.
     */
    public static final void allocateScanlines(final int n) {
        if (scanlines == null || scanlines.length != n) {
            scanlines = new Scanline[n];
            int i = 0;
            while (i < n) {
                scanlines[i] = new Scanline();
                ++i;
            }
        }
    }

    /**
     * Returns false when no segment row lands inside the clip rows, and in that case nothing is
     * cleared or binned.
     */
    protected boolean prepareBins(final DrawState state) {
        clipMinY = Integer.MAX_VALUE;
        clipMaxY = Integer.MIN_VALUE;
        int offset = state.offset;
        // Because this is a byte, a count above 127 reads as negative and no records are scanned.
        final byte segCount = state.segments;
        // Segment records are 6 ints wide, and the row value sits 1 past each record start. A
        // segment count of 0 leaves clipMinY above clipMaxY, so the method returns false.
        int pos = offset + 1;
        int s = 0;
        while (s < segCount) {
            final int value;
            if ((value = edgeData[pos]) < clipMinY) {
                clipMinY = value;
            }
            if (value > clipMaxY) {
                clipMaxY = value;
            }
            pos += 6;
            ++s;
        }
        // fixed-point values (10 fractional bits), rounded up to whole rows
        clipMinY = clipMinY + 1023 >> 10;
        clipMaxY = clipMaxY + 1023 >> 10;
        // Example of the rounding above: 2049 becomes (2049 + 1023) >> 10 = 3 and 2048 becomes 2;
        // the results are then clamped to the clip rows.
        clipMinY = ((clipMinY < minRow) ? minRow : clipMinY);
        clipMaxY = ((clipMaxY > maxRow) ? maxRow : clipMaxY);
        // An equal pair also means an empty range, because clipMaxY is exclusive in the loop below.
        if (clipMinY >= clipMaxY) {
            return false;
        }
        final Scanline[] tiles = Rasterizer.scanlines;
        // Resets only the rows the primitive spans, so binPrimitive starts those rows from zero
        // without touching the rest of the table.
        for (int t = clipMinY; t < clipMaxY; ++t) {
            tiles[t].count = 0;
        }
        this.binPrimitive(state);
        return true;
    }

    public final void renderPrimitive(final int mode, final DrawState state, final int[] unitBuffer, final int unitIndex) {
        if (!this.prepareBins(state)) {
            return;
        }
        // beyond fadeStart the primitive is drawn faded instead of in its own mode
        if (Rasterizer.fadeStart > 0 && state.depth > Rasterizer.fadeStart) {
            final int fade;
            // The fade falls linearly from 255 at fadeStart. With depthBias 4096, fadeStart is
            // 3072 and fadeScale is 261120, so depth 3584 gives 512 * 261120 >> 20 = 127 and a
            // fade of 128. A fade of 0 or less draws nothing.
            if ((fade = 255 - ((state.depth - Rasterizer.fadeStart) * Rasterizer.fadeScale >> 10 >> 10)) > 0) {
                this.renderFaded(state, fade, unitBuffer, unitIndex);
            }
        }
        else {
            // Mode 0 and any value outside 1 to 6 fall through to renderFlat.
            switch (mode) {
                case 2: {
                    this.renderTextured(state, unitBuffer, unitIndex);
                    break;
                }
                case 3: {
                    this.renderGouraud(state, unitBuffer, unitIndex);
                    break;
                }
                case 4: {
                    this.renderShaded(state, unitBuffer, unitIndex);
                    break;
                }
                case 5: {
                    this.renderMapped(state, unitBuffer, unitIndex);
                    break;
                }
                case 6: {
                    this.renderBlended(state, unitBuffer, unitIndex);
                    break;
                }
                case 1: {
                    this.renderSolid(state, unitBuffer, unitIndex);
                    break;
                }
                default: {
                    this.renderFlat(state, unitBuffer, unitIndex);
                    break;
                }
            }
        }
    }

    /**
     * Called only after clipMinY and clipMaxY are set and the counts of the rows between them are
     * cleared.
     */
    protected abstract void binPrimitive(final DrawState p0);

    protected abstract void renderFlat(final DrawState p0, final int[] p1, final int p2);

    protected abstract void renderFaded(final DrawState p0, final int p1, final int[] p2, final int p3);

    protected abstract void renderTextured(final DrawState p0, final int[] p1, final int p2);

    protected abstract void renderGouraud(final DrawState p0, final int[] p1, final int p2);

    protected abstract void renderSolid(final DrawState p0, final int[] p1, final int p2);

    /**
     * Empty by default, so modes 4 to 6 draw nothing unless a subclass overrides them.
     */
    protected void renderShaded(final DrawState state, final int[] buffer, final int index) {
    }

    protected void renderMapped(final DrawState state, final int[] buffer, final int index) {
    }

    protected void renderBlended(final DrawState state, final int[] buffer, final int index) {
    }

    static {
        // fadeStart is three quarters of Camera.depthBias. 267386880 is 255 << 20, so fadeScale
        // times the depth past fadeStart, shifted right by 20, spreads 255 fade steps over the
        // last quarter of depthBias.
        Rasterizer.fadeStart = Camera.depthBias - (Camera.depthBias >> 2);
        Rasterizer.fadeScale = 267386880 / (Camera.depthBias >> 2);
        rectBuffer = new int[4];
    }
}
