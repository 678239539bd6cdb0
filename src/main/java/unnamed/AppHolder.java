package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game loop, the canvas and the record-store slots, and passes the
 * life-cycle calls on to GameLoop. Leaving the game ends in GameLoop.run, which calls
 * notifyDestroyed once running is false.
 */
public class AppHolder extends MIDlet {

    // Read by GameLoop (platform requests, notifyDestroyed) and ResourceCache (getResourceAsStream).
    public static AppHolder midlet;

    public AppHolder() {
        midlet = this;
        // Sets GameLoop.instance, which stop, startThread and run synchronize on.
        new GameLoop();
        // Slot 0 holds the settings and flags (int[]), slot 1 the best scores, slot 2 the ghost replays.
        ResourceCache.recordNames = new String[] {"settings", "scores", "ghosts"};
        ResourceCache.recordData = new byte[3][];
    }

    /**
     * Runs at first start and after every pause; only the first call builds the canvas, later ones
     * just restart the loop.
     */
    protected void startApp() {
        if (GameLoop.canvas == null) {
            // threadAlive starts true, so start would not start the first thread without this. It
            // is cleared first, as showing the canvas may call showNotify (start) at once.
            GameLoop.threadAlive = false;
            // The canvas sets GameLoop.canvas, canvasGraphics and the size.
            Display.getDisplay(this).setCurrent(new GameScreen());
        }
        GameLoop.start();
    }

    protected void pauseApp() {
        GameLoop.stop();
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the loop (it leaves at its next frame) and writes the records marked dirty.
        GameLoop.running = false;
        // Every slot is offered, changed or not.
        for (int i = 0; i < ResourceCache.recordNames.length; i++) {
            ResourceCache.saveRecord(i);
        }
    }
}
