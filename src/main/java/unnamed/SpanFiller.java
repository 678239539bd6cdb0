package unnamed;

/**
 * Solid colour polygons lit once per face (slot 4): the spans of ScanlineRenderer, with the colour
 * scaled by the face's light level in alpha. Vertex slot 5 is stale for flat shading and is not
 * read.
 */
public final class SpanFiller extends ScanlineRenderer {
    /**
     * Lights the colour once, before the spans are filled: the base colour scaled by the face light,
     * forced opaque. A light of 255 leaves the colour almost unchanged. SceneBuffer writes the base
     * colour again for every polygon it queues, so the state is drawn lit exactly once.
     */
    protected boolean prepareBins(DrawState state) {
        int color = state.color;
        int a = state.alpha & 0xFF;
        // Red and blue are scaled in one multiply because their products do not overlap. Example:
        // 0x00FF8040 at light 128 gives 0xFF7F4020.
        state.color = 0xFF000000 | ((color & 0xFF00FF) * a >> 8 & 0xFF00FF) | ((color & 0x00FF00) * a >> 8 & 0x00FF00);
        return super.prepareBins(state);
    }
}
