package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that GameLoop draws on (through canvasGraphics and flushGraphics); passes
 * keys, size changes and hide/show on to GameLoop. paint is not overridden: the canvas shows its
 * off-screen buffer.
 */
public final class GameScreen extends GameCanvas {

    public GameScreen() {
        // False keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        GameLoop.canvas = this;
        GameLoop.canvasGraphics = getGraphics();
        // Set before anything divides by the width (PhysicsWorld.rebuildView).
        GameLoop.setSize(getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        GameLoop.onKeyEvent(key);
    }

    protected void keyReleased(int key) {
        // Without this a key stays held for ever: pressedKeys only loses it through keysToClear.
        GameLoop.keysToClear |= GameLoop.keyCodeToMask(key);
    }

    protected void sizeChanged(int w, int h) {
        // The first change is taken and locks the size.
        GameLoop.resize(w, h);
        // Fetched again because each getGraphics call gives a new Graphics clipped to the size at
        // that moment.
        GameLoop.canvasGraphics = getGraphics();
        // The renderer exists only once loading has created it, and rebuildView needs it.
        if (PhysicsWorld.trackRenderer != null) {
            PhysicsWorld.rebuildView();
        }
    }

    protected void hideNotify() {
        GameLoop.stop();
    }

    protected void showNotify() {
        GameLoop.start();
    }
}
