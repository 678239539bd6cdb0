package unnamed;

/**
 * One polygon or sprite queued in SceneBuffer.polys for the rasterizer.
 */
public final class DrawState {
    /**
     * Packed attributes from SceneBuffer.packAttributes: the low nibble picks the renderer
     * (type * 3 + shade) and the high nibble is the blend flag. Read with & 0xFF.
     */
    public byte mode;

    /**
     * Depth sort key, mean depth times polyScale. The farthest is drawn first, and beyond the
     * fade start the primitive is drawn faded.
     */
    public int depth;

    /**
     * Number of vertex records, 1 for a sprite.
     */
    public byte segments;

    /**
     * Start of the first 6-int record in SceneBuffer.polyData.
     */
    public int offset;

    /**
     * Texture slot from SceneBuffer.getTextureIndex, valid until the next flush.
     */
    public byte texture;

    /**
     * Base colour 0xAARRGGBB for solid and wireframe polygons.
     */
    public int color;

    /**
     * Flat light level 0..255 (-1 when unlit), or a sprite's opacity. Read with & 0xFF.
     */
    public byte alpha;
}
