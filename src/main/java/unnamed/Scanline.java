package unnamed;

/**
 * One row of the rasterizer's edge table. A convex polygon crosses each row twice.
 */
public final class Scanline {
    /**
     * Crossings written since the row was cleared; the low bit picks the slot for the next one.
     */
    public int count;
    /**
     * Only two slots: a third crossing in a row lands on slot 0 again.
     */
    public final EdgePoint[] edges = new EdgePoint[2];

    public Scanline() {
        // Nothing else allocates the crossings, so both are created here.
        edges[0] = new EdgePoint();
        edges[1] = new EdgePoint();
    }
}
