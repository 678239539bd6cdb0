/*
 * Runs a MIDP game's frame loop on its own thread and holds the shared static state it needs:
 * screen size, key bits, softkey menu, clip stack and timing. Key events arrive through
 * onKeyEvent, which turns key codes into bit masks in pressedKeys. At the start of each frame run
 * copies them into heldKeys for Game.update to read and consume, then paint draws the game, the
 * softkey labels and overlays, and flushes the canvas. start, stop and startThread coordinate
 * through the instance monitor so that only one loop thread runs at a time, and a finished loop
 * can empty the resource cache and mark the next run to reload it. Drawing helpers render sprites,
 * ARGB pixel arrays and bitmap-font text through a nested clip stack, and fixed-point helpers
 * cover square roots, a 1024-step sine table and random ranges.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop implements Runnable {

   static final int MBOOSTER_MAX_INSTANCES = 0;

   /**
    * When this is false at the end of run, the application is destroyed through notifyDestroyed;
    * threadAlive, by contrast, only ends the current loop.
    */
   protected static volatile boolean running;
   /**
    * Incremented once per painted frame; onKeyEvent compares it with lastFrame to accept at most
    * one -6 softkey event per frame.
    */
   public static int frameCount;
   /**
    * Milliseconds added by trackPlayTime while the canvas is shown.
    */
   static long playTime;
   protected static int width;
   protected static int height;
   /**
    * Set by resize the first time it changes the size; after that, setSize and resize leave width
    * and height unchanged.
    */
   private static boolean sizeLocked;
   /**
    * These bits are removed from pressedKeys at the start of the next frame, after heldKeys has
    * been copied, and then this is reset to zero.
    */
   public static int keysToClear;
   static int pressedKeys; // Keys pressed since the last frame
   static int heldKeys; // Keys snapshot for the current frame
   static Canvas canvas;
   static Graphics canvasGraphics;
   public static Graphics graphics;
   public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Softkey events set by onKeyEvent: bit 131072 for key -6 and bit 262144 for key -7;
    * resetInputState clears both.
    */
   static int eventFlags;
   private static int lastFrame = 0;
   /**
    * Each entry holds a text id in its first two bytes and an image id in byte 2; paint draws the
    * text when the image id is negative.
    */
   protected static byte[][] menuEntries;
   /**
    * Indexes into menuEntries for the two softkeys; -1 means nothing is drawn on that side.
    */
   private static int leftMenuItem = -1;
   private static int rightMenuItem = -1;
   private static Font menuFont = smallFont;
   public static boolean menuHidden;
   /**
    * Up to eight nested clip rectangles, stored as left, top, right, bottom; clipDepth indexes the
    * top one, and paint resets it to -1 each frame.
    */
   private static final int[][] clipStack = new int[8][4];
   private static int clipDepth = -1;
   private static long frameDelta;
   private static long fpsTimestamp;
   private static long lastShownTime;
   /**
    * Frames left until the next FPS sample; a sample covers 16 frames, so the elapsed time is
    * divided by a shift of 4.
    */
   private static int fpsCountdown = 16;
   private static String fpsText;
   private static StringBuffer fpsBuilder;
   private static String messageText;
   /**
    * Number of painted frames the centred message stays visible; onKeyEvent sets it to 30.
    */
   private static int messageTimer;
   /**
    * One bit per row of table 53, set and cleared by the key-sequence handling in onKeyEvent and
    * read through isToggled.
    */
   private static int toggleState;
   /**
    * Key masks, as keyCodeToMask produces them, that must arrive in this order; cheatIndex counts
    * how many have matched so far.
    */
   private static final int[] cheatCode = {65536, 128, 32, 32};
   private static int cheatIndex;
   private static long loopTime;
   private static long lastLoopTime;
   private static long sleepTime;
   protected static volatile boolean threadAlive = true;
   private static volatile boolean started;
   /**
    * Counts live run calls under the instance monitor; a second run returns at once, and
    * startThread waits for the count to drop.
    */
   private static volatile int threadRunning;
   private static GameLoop instance;
   /**
    * Set when a finished loop has emptied the resource cache, so the next run reloads resources
    * before it starts looping.
    */
   private static boolean needsReload;
   private static Random random;
   
   // Class constructor
   public GameLoop() {
      // Stored so the static thread methods have a Runnable to start and a monitor to synchronize
      // on; start, stop and startThread all dereference it.
      instance = this;
   }

   // Sets the window size and locks it against further changes
   protected static final void resize(int w, int h) {
      // The first call with a different size sets and locks it; because setSize checks the lock,
      // later calls, including later resize calls, change nothing.
      if(w != width || h != height) {
         // Atualiza os tamanhos
         setSize(w, h);
         sizeLocked = true;
      }
   }

   // Sets the size of the window
   public static final void setSize(int w, int h) {
      if(!sizeLocked) {
         width = w;
         height = h;
      }
   }

   // Resolves the sprite anchors and sets up the bitmap font tables
   public static final void initTables() {
      // Sprite table 36 has 8 entries of 5 bytes: image id (negative means unused), frame count,
      // anchor x, anchor y, and frame height (written here). The anchor codes are resolved in
      // place, so this must run only once per load.
	  // Sprite table, five bytes per entry
      byte[] sprites = ResourceCache.getBytes(36);

      int offset;
      byte spriteImage;
      for(int i = 0; i < 8; ++i) {
         offset = i * 5;
         if((spriteImage = sprites[offset]) >= 0) {
            byte anchorX = sprites[offset + 2];
            byte anchorY = sprites[offset + 3];
            byte frames = sprites[offset + 1];
            int imgWidth = ResourceCache.getWidth(spriteImage);
            int imgHeight = ResourceCache.getHeight(spriteImage);
            // Frames are stacked vertically in the image, so a 64-pixel-high strip with 4 frames
            // gives a frameHeight of 16.
            int frameHeight = imgHeight / frames;
            int resolvedX;
            // Code -2 centres the x anchor and -3 puts it at the right edge; any other value is
            // used as a pixel offset.
            if(anchorX == -2) {
               resolvedX = imgWidth >> 1;
            } else if(anchorX == -3) {
               resolvedX = imgWidth;
            } else {
               resolvedX = anchorX;
            }
            int resolvedY;
            // For y, -2 centres within one frame and -5 anchors at the frame's bottom; for
            // example, frameHeight 16 with -5 gives an anchor of 16.
            if(anchorY == -2) {
               resolvedY = frameHeight >> 1;
            } else if(anchorY == -5) {
               resolvedY = frameHeight;
            } else {
               resolvedY = anchorY;
            }
            sprites[offset + 4] = (byte)frameHeight;
            sprites[offset + 2] = (byte)resolvedX;
            sprites[offset + 3] = (byte)resolvedY;
         }
      }
	  
	  if(FontWidths.charTable == null) {
         FontWidths.charTable = " !\"#$%&\'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be\u0020\u0020\u0082\u200b\n\u00a0\u00ad".toCharArray();
      }

      FontWidths.cellWidths = new byte[4];
      FontWidths.cellHeights = new byte[4];
      FontWidths.glyphWidths = new byte[4][];

      // Table 6 has one row per font: column 0 is the glyph sheet image and column 1 the
      // glyph-width resource; drawText also reads columns 2 and 3.
      for(int fontIndex = 0; fontIndex < 4; ++fontIndex) {
         int imageId = ResourceCache.getPixel(6, fontIndex, 0);
         int widthsId = ResourceCache.getPixel(6, fontIndex, 1);
         // Each sheet is a grid of 16 columns by 9 rows, so a 128-pixel-wide sheet gives 8-pixel
         // cells.
         FontWidths.cellWidths[fontIndex] = (byte)(ResourceCache.getWidth(imageId) / 16);
         FontWidths.cellHeights[fontIndex] = (byte)(ResourceCache.getHeight(imageId) / 9);
         FontWidths.glyphWidths[fontIndex] = ResourceCache.getBytes(widthsId);
      }

   }
   
   /**
    * Clears both the queued and the current-frame key bits as well as the softkey events; run
    * calls this after a reload so that no key pressed before it reaches the next update.
    */
   public static final void resetInputState() {
      eventFlags = 0;
      keysToClear = 0;
      pressedKeys = 0;
      heldKeys = 0;
   }

   /**
    * One pixel above the top of a softkey label, whose bottom sits at height - 1; for example,
    * height 320 with a 14-pixel font gives 304.
    */
   public static final int getMenuY() {
      return height - (2 + FontWidths.fontHeight(menuFont));
   }

   /**
    * Adds the time since the previous call only while the canvas is shown and the gap is under 672
    * ms. Frames 45 ms apart add 45, while a 2-second gap adds nothing but still moves
    * lastShownTime forward.
    */
   static final void trackPlayTime(long now) {
      if(canvas.isShown()) {
         long gap = Math.abs(now - lastShownTime);
         if(gap < 672L) {
            // Somente adiciona o tempo real se estiver a jogar
            playTime += gap;
         }
         lastShownTime = now;
      }
   }

   /**
    * Tests bit toggle of toggleState; toggle 3 turns on the FPS overlay in paint.
    */
   public static final boolean isToggled(int toggle) {
      if((toggleState & 1 << toggle) != 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Draws one frame onto the shared canvas graphics and flushes it. It is called from run every
    * frame and from onKeyEvent to show a message at once; locking on the Graphics object keeps
    * those two callers from drawing at the same time. Any Throwable is swallowed, so a drawing
    * error does not end the loop.
    */
   public static final void paint() {
      try {
         Graphics g = canvasGraphics;
         if(threadAlive) {
            canvasGraphics = g;
            graphics = g;
            synchronized(g) {
               // The clip stack is emptied and the clip and translation are reset, so state left
               // by the previous frame, even one cut short by an exception, does not carry into
               // this one.
               clipDepth = -1;
               // Set clip region to window rectangle
               graphics.setClip(0, 0, width, height);
               // Reset translate transformation
               graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

               // Errors in game drawing are ignored, so the softkeys, overlays and frame counter
               // are still drawn.
               try {
                  Game.draw(graphics);
               } catch (Throwable e) {}

               if(!menuHidden) {
                  byte icon;
                  if(leftMenuItem != -1) {
                     icon = menuEntries[leftMenuItem][2];
                     int x = 0;
                     int y = height - 1;
                     int textId;
                     byte[] entry;
                     // A negative icon means the entry has no image, so the text id in bytes 0 and
                     // 1 is drawn as a label 3 pixels in from the left edge.
                     if(icon < 0) {
                        entry = menuEntries[leftMenuItem];
                        textId = ResourceCache.readShortAt(entry, 0);
                        String label = ResourceCache.getText(textId);
                        x += 3;
                        drawText(graphics, menuFont, -1, label, x, y, Graphics.BOTTOM | Graphics.LEFT);
                     } else {
                        drawImageWith(icon, x + 3, y, true, Graphics.BOTTOM | Graphics.LEFT);
                     }
                  }
				  
                  // The right softkey mirrors the left one, anchored at the bottom right and 3
                  // pixels in from the edge.
                  if(rightMenuItem != -1) {
                     icon = menuEntries[rightMenuItem][2];
                     int x = width - 3;
                     int y = height - 1;
                     byte[] entry;
                     if(icon < 0) {
                        entry = menuEntries[rightMenuItem];
                        int textId = ResourceCache.readShortAt(entry, 0);
                        String label = ResourceCache.getText(textId);
                        drawText(graphics, menuFont, -1, label, x, y, Graphics.BOTTOM | Graphics.RIGHT);
                     } else {
                        drawImageWith(icon, x, y, true, Graphics.BOTTOM | Graphics.RIGHT);
                     }
                  }
               }
			   
               long now = System.currentTimeMillis();

	       if(isToggled(3)) {
                  --fpsCountdown;
                  if(fpsCountdown == 0) {
                     fpsCountdown = 16;
                     // Time elapsed over 16 frames, shifted right by 4 to give the average
                     // milliseconds per frame; a result of zero is skipped, which avoids dividing
                     // by zero.
                     int time = (int)(now - fpsTimestamp);
                     fpsTimestamp = now;
                     time >>= 4;
                     if(time > 0) {
                        // FPS in 22.10 fixed point. 1024000/40 = 25600, which is 25.0 fps. The
                        // integer part is time>>10 and one decimal digit comes from the 10-bit
                        // fraction.
                        time = 1024000 / time;
                        // Example: 720 ms over 16 frames gives 45 ms; 1024000 / 45 = 22755, so
                        // whole = 22 and tenths = 10 * 227 >> 10 = 2, and the text is "22.2".
                        int whole = time >> 10;
                        int tenths = 10 * (time - (whole << 10)) >> 10;
                        if(fpsBuilder == null) {
                           fpsBuilder = new StringBuffer();
                        }

                        fpsBuilder.setLength(0);
                        fpsBuilder.append(whole);
                        fpsBuilder.append('.');
                        fpsBuilder.append(tenths);
                        fpsText = fpsBuilder.toString();
                     }
                  }

		  // The last computed text stays drawn in a black box starting at y 18 until the next
		  // sample replaces it.
		  if(fpsText != null) {
                     graphics.setColor(0);
                     int boxWidth = FontWidths.stringWidth(smallFont, fpsText) + 4;
                     int textHeight = FontWidths.fontHeight(smallFont);

                     graphics.fillRect(0, 18, boxWidth, textHeight + 6);
                     graphics.setColor(16777215);
                     graphics.setFont(smallFont);
                     graphics.drawString(fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
                  }
		  
		}

               trackPlayTime(now);

	       // A message set by onKeyEvent is drawn centred on a black band for messageTimer frames,
	       // counting down by one per painted frame.
	       if(messageTimer > 0) {
                  graphics.setColor(0);
                  graphics.fillRect(0, (height >> 1) - 2, width, smallFont.getHeight() + 4);
                  graphics.setColor(16777215);
                  graphics.setFont(smallFont);
                  graphics.drawString(messageText, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                  --messageTimer;
               }

               ++frameCount;
            }
         }

         // The canvas is flushed even when threadAlive is false and nothing was drawn in this
         // call.
         DisplayUtil.flushCanvas(canvas);
         return;
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Does nothing while threadAlive is true. Otherwise it waits on the instance monitor for a
    * running loop to finish (run notifies after lowering threadRunning), sets threadAlive and
    * starts a new thread on instance.
    */
   private static final void startThread() {
      if(!threadAlive) {
         synchronized(instance) {
            if(threadRunning > 0) {
               try {
                  instance.wait();
               } catch (InterruptedException e) {
               }
            }

            threadAlive = true;
         }

         Thread thread = new Thread(instance);
         thread.start();
      }

   }

   /**
    * Called for each key press. It may restart the loop thread, feeds the key-sequence and toggle
    * handling, and then records the key either as a mask in pressedKeys or as a softkey event.
    */
   public static final void onKeyEvent(int key) {
      if(!threadAlive) {
         startThread();
      }

      int keyFlag = keyCodeToMask(key);
      int cheatKey;

      // Sequence handling runs only when Game.mode is not 0. Once all masks in cheatCode have
      // matched, the next key is looked up in column 0 of rows 0 to 8 of table 53 instead.
      if(Game.mode != 0) {
         if(cheatIndex == cheatCode.length) {
	    int row = 0;

            while(row < 9) {
               cheatKey = ResourceCache.getPixel(53, row, 0);
               // Only the low 16 bits of the table value are compared with the mask.
               if(keyFlag == (cheatKey & '\uffff')) {
                  int stateTextId = -1;
                  int bit = 1 << row;
                  // A toggle that is already set is cleared and text 145 is chosen. Otherwise a
                  // nonzero column 2 goes to Game.applyCheat without setting the bit or showing a
                  // message; failing that, a nonzero column 3 is applied, and the bit is set with
                  // text 144.
                  if((toggleState & bit) != 0) {
                     toggleState &= ~bit;
                     stateTextId = 145;
                  } else if((cheatKey = ResourceCache.getPixel(53, row, 2)) != 0) {
                     Game.applyCheat(cheatKey, row);
                  } else {
                     if((cheatKey = ResourceCache.getPixel(53, row, 3)) != 0) {
                        Game.applyCheat(cheatKey, row);
                     }

                     toggleState |= bit;
                     stateTextId = 144;
                  }

                  // Column 1 is the text id of the toggle's name; the message is replaced only
                  // when none is showing, and paint runs at once so it appears before the next
                  // frame. Game.onCheatToggled runs in this case even if the message was not
                  // replaced.
                  if((cheatKey = ResourceCache.getPixel(53, row, 1)) != -1 && stateTextId != -1) {
                     String name = ResourceCache.getText(cheatKey);
                     String state = ResourceCache.getText(stateTextId);
                     String message = (new StringBuffer()).append(name).append(" ").append(state).toString();
                     if(messageTimer <= 0) {
                        messageText = message;
                        messageTimer = 30;
                        paint();
                        Thread.yield();
                     }

                     Game.onCheatToggled();
                  }
                  break;
               }
               ++row;
            }
            // After a lookup, matched or not, progress restarts, so each toggle needs the full
            // sequence again.
            cheatIndex = 0;
         }

         // A key that does not continue the sequence resets progress to zero.
         if(cheatCode[cheatIndex] == keyFlag) {
            ++cheatIndex;
         } else {
            cheatIndex = 0;
         }
      }

      // Masked keys stay queued until run copies them into heldKeys; keys with no mask are checked
      // only for the two softkey codes.
      if(keyFlag != 0) {
         pressedKeys |= keyFlag;
      } else {
         switch(key) {
         case -7:
            eventFlags |= 262144;
            break;
         case -6:
            // cheatKey is reused here as the number of frames painted since the last accepted -6
            // press, so several presses within one frame produce one event.
            cheatKey = frameCount - lastFrame;
            if(cheatKey > 0) {
               eventFlags |= 131072;
               lastFrame = frameCount;
            }
         }
      }

   }

   /**
    * Reads heldKeys, the snapshot taken at the start of the current frame, so keys pressed during
    * update are seen only from the next frame on.
    */
   public static final boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static final boolean isRightHeld() {
      // 2050 = 2048|2 (key 6 or game RIGHT).
      return (heldKeys & 2050) != 0;
   }

   public static final boolean isLeftHeld() {
      // 520 = 512|8 (key 4 or game LEFT).
      return (heldKeys & 520) != 0;
   }

   /**
    * Clears the bits from pressedKeys, not heldKeys, so the key stays visible for the rest of this
    * frame but is not carried into the next snapshot unless pressed again.
    */
   public static final boolean consumeKey(int mask) {
      if(isHeld(mask)) {
         pressedKeys &= ~mask;
         return true;
      }
      return false;
   }

   public static final boolean consumeLeft() {
      if(isLeftHeld()) {
         // -521 is ~520, which clears both bits tested in isLeftHeld.
         pressedKeys &= -521;
         return true;
      }
      return false;
   }

   public static final boolean consumeRight() {
      if(isRightHeld()) {
         // -2051 is ~2050, which clears both bits tested in isRightHeld.
         pressedKeys &= -2051;
         return true;
      }
      return false;
   }

   /**
    * Maps the canvas game action of a key code to direction bits: 1 up, 2 right, 4 down, 8 left
    * and 16 fire. Any other action, or an exception from getGameAction, gives 0.
    */
   private static final int gameActionToKey(int key) {
      int ret = 0;

      try {
         ret = canvas.getGameAction(key);
      } catch (Exception e) {
      }

      switch(ret) {
      case Canvas.UP:
         ret = 1;
         break;
      case Canvas.LEFT:
         ret = 8;
         break;
      case Canvas.RIGHT:
         ret = 2;
         break;
      case Canvas.DOWN:
         ret = 4;
         break;
      case Canvas.FIRE:
         ret = 16;
         break;
      default:
         ret = 0;
      }

      return ret;
   }

   /**
    * Keypad codes 48 to 57 and the star and hash codes 42 and 35 get bits 32 through 65536. Other
    * codes fall back to gameActionToKey, except -6 and -7, which return 0 so onKeyEvent can treat
    * them as softkeys.
    */
   public static final int keyCodeToMask(int key) {
      int mask;
      switch(key) {
      case 35: // #
         mask = 65536;
         break;
      case 42: // *
         mask = 32768;
         break;
      case 48: // 0
         mask = 32;
         break;
      case 49: // 1
         mask = 64;
         break;
      case 50: // 2
         mask = 128;
         break;
      case 51: // 3
         mask = 256;
         break;
      case 52: // 4
         mask = 512;
         break;
      case 53: // 5
         mask = 1024;
         break;
      case 54: // 6
         mask = 2048;
         break;
      case 55: // 7
         mask = 4096;
         break;
      case 56: // 8
         mask = 8192;
         break;
      case 57: // 9
         mask = 16384;
         break;
      default:
         mask = 0;
      }

      int result = mask;
      if(mask == 0) {
         if(key != -6 && key != -7) {
            result = gameActionToKey(key);
         } else {
            result = 0;
         }
      }

      return result;
   }


   /**
    * Clears threadAlive under the instance monitor so the loop in run exits after its current
    * frame, then tells the game it was interrupted; exceptions from either step are ignored.
    */
   public static final void stop() {
      try {
         synchronized(instance) {
            threadAlive = false;
         }

         Game.onInterrupt();
      } catch (Exception e) {
      }

      // Cleared after the stop so that a later start can run again. start runs at most once
      // until stop is called.
      started = false;
   }

   /**
    * Calls Game.onInterrupt before startThread; a new thread is started only if threadAlive is
    * false, which stop sets.
    */
   public static final void start() {
      if(!started) {
         started = true;

         try {
            Game.onInterrupt();
            startThread();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Thread body. It claims the single loop slot, reloads resources if the previous loop emptied
    * them, then repeats update and paint at a fixed pace until running or threadAlive turns false.
    * Finally it handles a requested reload or ends the application.
    */
   public final void run() {
      synchronized(instance) {
         if(threadRunning > 0) {
            return;
         }

         ++threadRunning;
      }

      // The timers are seeded with the current time, so the first frame's delta and the first
      // play-time gap start from zero.
      running = true;
      long now = System.currentTimeMillis();
      lastLoopTime = now;
      lastShownTime = now;
      playTime = now;
      // The resource table is reloaded before initTables, which reads sprite and font data from
      // it; the game then restores state, the view is rebuilt, and input is reset last so that
      // keys pressed before the reload are dropped.
      if(needsReload) {
         needsReload = false;
         DisplayUtil.flushCanvas(canvas);
         ResourceCache.loadResourceTable();
         initTables();

	 Game.restoreState();
         paint();

	 PhysicsWorld.rebuildView();
         resetInputState();

         Game.resumeAfterReload();
      }

      while(running && threadAlive) {
         try {
            // The snapshot is taken before keysToClear is applied, so cleared keys are still seen
            // in heldKeys for this one frame.
            heldKeys = pressedKeys;
            pressedKeys &= ~keysToClear;
            keysToClear = 0;
            // Exceptions from update are swallowed, so one bad frame does not end the loop.
            Game.update();
         } catch (Throwable e) {
         }

         paint();
         // frameDelta runs from the end of the previous sleep, so it covers this frame's update
         // and paint. The sleep fills the rest of a 42 ms frame, or 74 ms when Game.mode is 2, but
         // is never shorter than 2 ms: 30 ms of work sleeps 12 ms, and 50 ms of work sleeps 2.
         frameDelta = Math.abs((loopTime = System.currentTimeMillis()) - lastLoopTime);
         sleepTime = Math.max(2L, (Game.mode == 2 ? 74L : 42L) - frameDelta);

         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
         }

         lastLoopTime = System.currentTimeMillis();
      }

      // When the loop stopped while running was still true and a reload was requested, every
      // cached resource except id 991 is dropped and the load counters reset; the next run then
      // rebuilds the cache through needsReload.
      if(running && Game.reloadRequested) {
         for(int id = 0; id < ResourceCache.resourceCount; ++id) {
            if(id != 991) {
               ResourceCache.cache[id] = null;
            }
         }

        ResourceCache.resourceCount = 0;
        ResourceCache.loadIndex = 0;
        System.gc();
        // The track renderer's buffer is also released between the two collections, so the second
        // collection can reclaim it.
        if(PhysicsWorld.trackRenderer != null) PhysicsWorld.trackRenderer.buffer = null;
        System.gc();
        needsReload = true;
        Game.reloadRequested = false;

        try {
           Game.prepareReload();

           try {
              Thread.sleep(750L);
           } catch (Exception e) {
           }

		// After a 750 ms pause, the link in Game.linkUrl is opened through the MIDlet; success
		// restarts the game, and failure shows a game message instead.
		boolean opened = DisplayUtil.openUrl(AppHolder.midlet, Game.linkUrl);
           if(opened) {
              Game.restart();
           } else {
              Game.showMessage(0, 2);
           }
        } catch (Exception e) {
        }
      }

      // If running is false, the application is ending and the MIDlet is destroyed; otherwise the
      // loop slot is released and any thread waiting in startThread is woken.
      if(!running) {
         AppHolder.midlet.notifyDestroyed();
      }

      if(running) {
         synchronized(instance) {
            --threadRunning;
            instance.notify();
         }
      }

   }

   /**
    * Measures with FontWidths, the same measurement drawText uses for anchoring.
    */
   public static final int getTextWidth(int textId, Font font) {
      String text = ResourceCache.getText(textId);
      return FontWidths.stringWidth(font, text);
   }

   // Sets the menu entries shown on the left and right softkeys
   public static final void setMenuItems(int i, int j) {
      leftMenuItem = i;
      rightMenuItem = j;
   }

   public static final void drawImageAt(int imageIndex, int x, int y) {
      drawImageAnchored(imageIndex, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws through the Graphics that paint set for the current frame.
    */
   public static final void drawImageAnchored(int imageIndex, int x, int y, int anchor) {
      drawSprite(graphics, imageIndex, x, y, true, anchor);
   }

   private static void drawImageWith(int imageIndex, int x, int y, boolean processAlpha, int anchor) {
      drawSprite(graphics, imageIndex, x, y, true, anchor);
   }

   /**
    * Resource type 1 is an Image drawn with the given anchor. Type 4 is an int pixel array drawn
    * with drawRGB, with the anchor applied by hand. Any other type draws nothing.
    */
   private static void drawSprite(Graphics g, int imageIndex, int x, int y, boolean processAlpha, int anchor) {
	  int type;
      if((type = ResourceCache.getResourceType(imageIndex)) == 1) {
         g.drawImage((Image)ResourceCache.loadResource(imageIndex), x, y, anchor);
      } else if(type != 4) {
         if(type == 5) {
            return;
         }
      } else {
         int imgWidth = ResourceCache.getWidth(imageIndex);
         int[] pixels = ResourceCache.getIntArray(imageIndex);
         int imgHeight = ResourceCache.getHeight(imageIndex);
         int drawY = y;
         int drawX = x;
         // RIGHT and BOTTOM shift by the full size, and HCENTER and VCENTER by half; for example,
         // a 20-pixel-wide image at x 100 with RIGHT starts at 80.
         if((anchor & Graphics.RIGHT) != 0) {
            drawX -= imgWidth;
         }

         if((anchor & Graphics.BOTTOM) != 0) {
            drawY -= imgHeight;
         }

         if((anchor & Graphics.HCENTER) != 0) {
            drawX -= imgWidth >> 1;
         }

         if((anchor & Graphics.VCENTER) != 0) {
            drawY -= imgHeight >> 1;
         }

         // Removing the translation first makes getClipX and getClipY return screen coordinates,
         // which match drawX and drawY once the translation has been added to them; the
         // translation is restored after drawing.
         int translateX = g.getTranslateX();
         int translateY = g.getTranslateY();
         g.translate(-translateX, -translateY);
         drawX += translateX;
         drawY += translateY;
         int[] rect = DisplayUtil.clipScratch;
         int clipX = g.getClipX();
         y = g.getClipY();
         x = g.getClipWidth();
         type = g.getClipHeight();
         // After the intersection, rect[0] and rect[1] are used as the left and top of the visible
         // part, and rect[2] and rect[3] as its right and bottom. x, y, type and imageIndex are
         // then reused for the visible position, width and array offset.
         ResourceCache.setRect(rect, clipX, y, x, type);
         ResourceCache.intersectRect(rect, drawX, drawY, imgWidth, imgHeight);
         if(!ResourceCache.isEmpty(rect)) {
            x = rect[0];
            y = rect[1];
            type = rect[2] - x;
            int visibleHeight = rect[3] - y;
            int skipX = x - drawX;
            int skipY = y - drawY;
            // The offset skips the clipped columns and rows. For example, a 20 by 10 image at
            // drawX -5, drawY -2 with a clip from 0,0 starts at 5 + 2 * 20 = 45, with imgWidth as
            // the scan length.
            imageIndex = skipX + skipY * imgWidth;

            try {
               g.drawRGB(pixels, imageIndex, imgWidth, x, y, type, visibleHeight, processAlpha);
            } catch (Exception e) {
            }
         }

         g.translate(translateX, translateY);
      }

   }

   /**
    * Draws text from the bitmap font sheets: colour picks a sheet through column 3 of table 6, and
    * font supplies the size and the measurements.
    */
   public static final void drawText(Graphics g, Font font, int colour, String text, int x, int y, int anchor) {
      int textLen = text.length();
      int penX = x;
      int penY = y;
      // Anchoring uses FontWidths measurements rather than the device font; BASELINE moves the
      // text up by the font height minus 2.
      if(anchor != 0) {
         if((anchor & Graphics.HCENTER) != 0) {
            penX -= FontWidths.stringWidth(font, text) >> 1;
         } else if((anchor & Graphics.RIGHT) != 0) {
            penX -= FontWidths.stringWidth(font, text);
         }

         if((anchor & Graphics.BOTTOM) != 0) {
            penY -= FontWidths.fontHeight(font);
         } else if((anchor & Graphics.BASELINE) != 0) {
            penY -= FontWidths.fontHeight(font) - 2;
         }
      }

      int fontIndex = 0;
      // In MIDP, SIZE_MEDIUM is 0 while SIZE_SMALL and SIZE_LARGE are 8 and 16, so medium is
      // mapped to 1 to give it a bit that column 2 can match.
      int fontSize = font.getSize();
	  if(fontSize == Font.SIZE_MEDIUM) {
         fontSize = 1;
      }

	  int fontRow;
      while(true) {
         if(fontIndex < 4) {
            // Uses the first font whose column 3 equals colour and whose size bits (column 2)
            // include the font's size. Otherwise it falls back to a font chosen by size.
            if(ResourceCache.getPixel(6, fontIndex, 3) == colour && (ResourceCache.getPixel(6, fontIndex, 2) & fontSize) != 0) {
               fontRow = fontIndex;
               break;
            }

            ++fontIndex;
            continue;
         }

         // With no match, FontWidths.sizeIndex picks the row from the font alone.
         fontRow = FontWidths.sizeIndex(font);
         break;
      }

	  Image fontImage = (Image)ResourceCache.loadResource(ResourceCache.getPixel(6, fontRow, 0));
      byte cellWidth = FontWidths.cellWidths[fontRow];
	  int cellHeight = FontWidths.cellHeights[fontRow];
      byte[] widths = FontWidths.glyphWidths[fontRow];
	  if(textLen > text.length()) {
         textLen = text.length();
      }

      // The caller's clip is saved once; each glyph clips against it through intersectClip, and
      // popClip restores it after the loop.
      pushClip(g);
      // Loop pintar o texto
      for(int i = 0; i < textLen; ++i) {
         char ch = text.charAt(i);
         int glyph;
         if(ch == '\u0093') {
            glyph = 0;
         } else {
            glyph = FontWidths.charIndex(ch);

            switch(glyph) {
            case 144:
            case 145:
            case 146:
            case 148:
               glyph = -1;
			   break;
            }
         }

         byte advance;
         // Glyphs with a width of 0 or less are skipped without moving the pen.
         if(glyph != -1 && (advance = widths[glyph]) > 0) {
			// Glyph n sits at column n & 15 and row n >> 4. The whole sheet is drawn, offset so
			// that this cell lands at the pen and clipped to one cell; glyph 37, for example, is
			// column 5, row 2, so the sheet goes at penX - 5 * cellWidth, penY - 2 * cellHeight.
			int column = glyph & 15;
            int row = glyph >> 4;
            if(intersectClip(g, penX, penY, cellWidth, cellHeight)) {
			   g.drawImage(fontImage, penX - column * cellWidth, penY - row * cellHeight, Graphics.TOP | Graphics.LEFT);
            }
            penX += advance;
         }
      }
	  popClip(g);
   }
  
   /**
    * Draws one frame of sprite-table entry index, using the anchors and frame height resolved by
    * initTables; x and y give the anchor point.
    */
   public static final void drawIndexedImage(int index, int x, int y, int frame) {
      Graphics g = graphics;
      byte[] sprites = ResourceCache.getBytes(36);
      int offset = index * 5;
      byte imageId = sprites[offset];
      byte anchorX = sprites[offset + 2];
      byte anchorY = sprites[offset + 3];
      byte frameHeight = sprites[offset + 4];
      int imgWidth = ResourceCache.getWidth(imageId);
      int drawX = x - anchorX;
      int drawY = y - anchorY;
      // g was just read from graphics, so only the second branch runs.
      if(g != graphics) {
         pushClip(g);
         if(intersectClip(g, drawX, drawY, imgWidth, frameHeight)) {
            drawSprite(g, imageId, drawX, drawY - frame * frameHeight, true, Graphics.TOP | Graphics.LEFT);
         }

         popClip(g);
      } else {
         // Clipping to one frame's height and drawing the whole strip shifted up by frame *
         // frameHeight shows only that frame; with frameHeight 16, frame 2 is drawn at drawY - 32.
         pushClip(graphics);
         if(isVisible(drawX, drawY, imgWidth, frameHeight)) {
            drawImageAnchored(imageId, drawX, drawY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
         }

         popClip(graphics);
      }

   }
   
   /**
    * Performs the same in-place anchor and frame-height resolution of table 36 as the first part
    * of initTables, without the font setup.
    */
   static final void prepareTables() {
      byte var0 = 36;
      byte[] var1 = ResourceCache.getBytes(var0);
      int offset;
      byte b1;
      for(int i = 0; i < 8; ++i) {
         offset = i * 5;
         if((b1 = var1[offset]) >= 0) {
            byte anchorX = var1[offset + 2];
            byte anchorY = var1[offset + 3];
            byte frames = var1[offset + 1];
            int imgWidth = ResourceCache.getWidth(b1);
            int var7 = ResourceCache.getHeight(b1);
            int var8 = var7 / frames;
            int var9;
            if(anchorX == -2) {
               var9 = imgWidth >> 1;
            } else if(anchorX == -3) {
               var9 = imgWidth;
            } else {
               var9 = anchorX;
            }
            int var10;
            if(anchorY == -2) {
               var10 = var8 >> 1;
            } else if(anchorY == -5) {
               var10 = var8;
            } else {
               var10 = anchorY;
            }
            var1[offset + 4] = (byte)var8;
            var1[offset + 2] = (byte)var9;
            var1[offset + 3] = (byte)var10;
         }
      }
   }

   /**
    * Reads column 0 of row imgIndex from table 36 through getPixel as an image id and returns that
    * image's width.
    */
   public static final int getSpriteWidth(int imgIndex) {
      imgIndex = ResourceCache.getPixel(36, imgIndex, 0);
      return ResourceCache.getWidth(imgIndex);
   }

   /**
    * Uses the same digit-by-digit root as integerSqrt, on a long, starting from bit 2^30.
    */
   public static final long integerSqrtLong(long n) {
      long root = 0L;
      long rem = n;
      long pos = 1073741824L;

      do {
         long trial = root + pos;
		 root >>= 1;
         if(trial <= rem) {
            rem -= trial;
			root += pos;
         }
         pos >>= 2L;
      } while(pos != 0L);

      if(root < rem) {
         ++root;
      }

      return root << 5;
   }

   /**
    * Bitwise integer square root: pos walks down the even bit positions from 2^30, root builds up
    * the result, and rem holds what is left of n. The last step rounds up when rem exceeds root,
    * and the result is scaled by 32; for n 24414, root is 156 and rem 78, so it returns 156 << 5 =
    * 4992.
    */
   public static final int integerSqrt(int n) {
	  int root = 0;
      int rem = n;
      int pos = 1073741824;

      int trial;
      do {
         trial = root + pos;
	     root >>= 1;
         if(trial <= rem) {
            rem -= trial;
			root += pos;
         }
         pos >>= 2;
      } while(pos != 0);

      trial = root;
      if(root < rem) {
         trial = root + 1;
      }
      return trial << 5;
   }
   
   /**
    * A full turn runs from 0 to 1023. Resource 7 holds a quarter wave for 0 to 256, and the other
    * quarters mirror or negate it; 600 lies in the third quarter and returns -sample(88). Masking
    * with 1023 also wraps negative angles, so -1 becomes 1023.
    */
   public static final int sin(int a) {
      a &= 1023;
      int pos = a & 1023;
	  if(pos <= 256) {
         return ResourceCache.getSample(7, pos);
      } else if(pos <= 512) {
         return ResourceCache.getSample(7, 512 - pos);
      } else if(pos <= 768) {
         return -ResourceCache.getSample(7, pos - 512);
      } else {
         return -ResourceCache.getSample(7, 1024 - pos);
      }
   }

   /**
    * A quarter turn is 256 units, so cos(x) equals sin(x + 256).
    */
   public static final int cos(int x) {
	  return sin(x + 256);
   }

   /**
    * Returns a value from min up to but not including max, taking the absolute value of nextInt
    * modulo the span; equal bounds return min without dividing. The generator is created on first
    * use.
    */
   public static final int randomRange(int min, int max) {
      if(random == null) {
         random = new Random();
      }
      if(max == min) {
         return min;
      } else {
         int r;
         max -= min;
         r = random.nextInt();
         if(r < 0) {
            r = -r;
         }

         return min + r % max;
      }
   }


   /**
    * The squares are summed as longs so they cannot overflow an int, then divided by 1024 before
    * the root; since integerSqrt multiplies by 32, the result approximates the true length. For
    * 3000 and 4000, 25000000 >> 10 = 24414, which gives 4992, close to 5000.
    */
   public static final int distance(int dx, int dy) {
      long longDx = dx;
      long longDy = dy;
      dx = (int)((longDx * longDx + longDy * longDy) >> 10);
      return integerSqrt(dx);
   }
  
   /**
    * Parallel bit count: adds bits in pairs, then in nibbles, bytes and halves, and masks to 63
    * since the count is at most 32; 0xF0 gives 4.
    */
   public static final int bitCount(int n) {
      int t = n;
      n = n - (t >>> 1 & 1431655765);
      t = (n >>> 2 & 858993459) + (n & 858993459);
      n = t + (t >>> 4) & 252645135;
      t = n + (n >>> 8);
      t +=  t >>> 16;
      return t & 63;
   }
  
   /**
    * clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0; if min is greater than max, max wins.
    */
   public static final int clamp(int value, int min, int max) {
      int result = value;
      if(value < min) {
         result = min;
      }

      value = result;
      if(result > max) {
         value = max;
      }

      return value;
   }

   // Dimensões
   public static final int getWidth() {
      return width;
   }

   public static final int getHeight() {
      return height;
   }

   /**
    * The stack holds eight levels, and each push must be matched by a popClip.
    */
   public static final void pushClip(Graphics graphics) {
      int[] rect = clipStack[++clipDepth];
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      rect[0] = clipX;
      rect[2] = clipX + graphics.getClipWidth();
      rect[1] = clipY;
      rect[3] = clipY + graphics.getClipHeight();
   }

   /**
    * Clips the shared graphics to the part of the rectangle inside the saved clip on top of the
    * stack, so pushClip must be called first.
    */
   public static final boolean isVisible(int x, int y, int w, int h) {
      return intersectClip(graphics, x, y, w, h);
   }

   // Intersects the saved clip with the given rectangle and applies it if not empty
   public static final boolean intersectClip(Graphics graphics, int x, int y, int w, int h) {
      // The overlap is taken with the saved clip, not the current one. A saved clip from 0,0 to
      // 240,320 and a rectangle at -10,300 of 50 by 40 give a clip of 0,300 to 40,320; an empty
      // overlap leaves the clip unchanged and returns false.
      int[] saved = clipStack[clipDepth];
      int left = saved[0];
      int top = saved[1];
      int right = saved[2];
      int bottom = saved[3];
      int xEnd = x + w;
      int yEnd = y + h;
      if(left < x) {
         left = x;
      }
      if(top < y) {
         top = y;
      }
      if(right > xEnd) {
         right = xEnd;
      }
      if(bottom > yEnd) {
         bottom = yEnd;
      }
      if(right > left && bottom > top) {
         graphics.setClip(left, top, right - left, bottom - top);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Seconds within the current minute; 125430 ms gives 5.
    */
   public static final int getSeconds(int ms) {
      return ms % 60000 / 1000;
   }

   /**
    * Hundredths within the current second; 125430 ms gives 43.
    */
   public static final int getCentiseconds(int ms) {
      return ms % 1000 / 10;
   }

	/**
	 * Restores the saved clip and removes it from the stack.
	 */
	public static final void popClip(Graphics graphics) {
      int[] rect = clipStack[clipDepth--];
      int left = rect[0];
      int top = rect[1];
      graphics.setClip(left, top, rect[2] - left, rect[3] - top);
   }
  
}
