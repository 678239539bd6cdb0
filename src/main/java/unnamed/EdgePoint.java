package unnamed;

/**
 * One edge crossing on a row. All values are 22.10 fixed point.
 */
public final class EdgePoint {
    /**
     * 22.10: 5 << 10 = 5120 is 5.0 and 512 is 0.5.
     */
    public int x;
    public int u;
    public int v;

    /**
     * Light level shifted left by 10, from vertex slot 5.
     */
    public int shade;
}
