/*
 * Static helpers for MIDP display work: forwarding a platform request from a MIDlet, blitting an
 * ARGB pixel array cut to the current clip, and flushing a GameCanvas. clipScratch is a shared
 * static buffer that each blit overwrites.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class DisplayUtil {

    public static final int[] clipScratch = new int[4];

    /**
     * Returns platformRequest's result, which in MIDP is true when the MIDlet must exit before the
     * request can proceed; any throwable yields false.
     */
    public static final boolean openUrl(MIDlet m, String s) {
        boolean result = false;
        try {
            result = m.platformRequest(s);
        } catch (Throwable t) {
        }
        return result;
    }

    public static final void drawPixelsClipped(Graphics g, int[] pixels, int dstX, int dstY, int srcX, int srcY, int width, int height, int scanlength, boolean trans) {
        int transX = g.getTranslateX();
        int transY = g.getTranslateY();
        // The translation is removed so the clip rectangle and the destination share untranslated
        // coordinates. It is restored at the end even when drawRGB throws, because that exception
        // is caught.
        g.translate(-transX, -transY);
        dstX += transX;
        dstY += transY;
        int[] clip = clipScratch;
        ResourceCache.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        ResourceCache.intersectRect(clip, dstX, dstY, width, height);
        if (!ResourceCache.isEmpty(clip)) {
            int clippedX = clip[0];
            int clippedY = clip[1];
            int clippedW = clip[2] - clippedX;
            int clippedH = clip[3] - clippedY;
            // Offset of the first visible source pixel: if clipping moves the left edge from dstX
            // 10 to 15 with srcX 0, the source start moves 5 columns right, and rows step by
            // scanlength.
            int clippedStart = (srcX + clippedX - dstX) + (srcY + clippedY - dstY) * scanlength;
            try {
                g.drawRGB(pixels, clippedStart, scanlength, clippedX, clippedY, clippedW, clippedH, trans);
            } catch (Exception e) {
            }
        }
        g.translate(transX, transY);
    }

    public static final void flushCanvas(Canvas c) {
        // The cast requires c to be a GameCanvas.
        GameCanvas gc = (GameCanvas) c;
        gc.flushGraphics();
    }
}
