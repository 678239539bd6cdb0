package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game loop: owns the canvas graphics, the key state, the clip stack and the frame timing,
 * and runs the update/paint cycle on its own thread.
 */
public final class GameLoop implements Runnable {

   static final int MBOOSTER_MAX_INSTANCES = 0;

   protected static volatile boolean running;
   public static int frameCount;
   static long playTime;
   protected static int width;
   protected static int height;
   private static boolean sizeLocked;
   public static int keysToClear;
   static int pressedKeys; // Keys pressed since the last frame
   static int heldKeys; // Keys snapshot for the current frame
   static Canvas canvas;
   static Graphics canvasGraphics;
   public static Graphics graphics;
   public static final Font largeBoldFont = Font.getFont(64, 1, 16);
   public static final Font boldFont = Font.getFont(64, 1, 0);
   public static final Font smallFont = Font.getFont(64, 0, 8);
   static int eventFlags;
   private static int lastFrame = 0;
   protected static byte[][] menuEntries;
   private static int leftMenuItem = -1;
   private static int rightMenuItem = -1;
   private static Font menuFont = smallFont;
   public static boolean menuHidden;
   private static final int[][] clipStack = new int[8][4];
   private static int clipDepth = -1;
   private static long frameDelta;
   private static long fpsTimestamp;
   private static long lastShownTime;
   private static int fpsCountdown = 16;
   private static String fpsText;
   private static StringBuffer fpsBuilder;
   private static String messageText;
   private static int messageTimer;
   private static int toggleState;
   private static final int[] cheatCode = {65536, 128, 32, 32};
   private static int cheatIndex;
   private static long loopTime;
   private static long lastLoopTime;
   private static long sleepTime;
   protected static volatile boolean threadAlive = true;
   private static volatile boolean shutdownStarted;
   private static volatile int threadRunning;
   private static GameLoop instance;
   private static boolean needsReload;
   private static Random random;
   
   static {
	  String s = " ";
	  new StringBuffer().append(s).append((char)40).append((char)32).append((char)41).toString();
	   s = " ";
	   new StringBuffer().append(s).append((char)40).append((char)32).append((char)41).toString();
   }
   
   // Class constructor
   public GameLoop() {
      instance = this;
   }

   // Sets the window size and locks it against further changes
   protected static final void resize(int var0, int var1) {
      if(var0 != width || var1 != height) {
         // Atualiza os tamanhos
         setSize(var0, var1);
         sizeLocked = true;
      }
   }

   // Sets the size of the window
   public static final void setSize(int var0, int var1) {
      if(!sizeLocked) {
         width = var0;
         height = var1;
      }
   }

   // Resolves the sprite anchors and sets up the bitmap font tables
   public static final void initTables() {
      // Sprite table 36 has 8 entries of 5 bytes: image id (negative means unused), frame count,
      // anchor x, anchor y, and frame height (written here). The anchor codes are resolved in
      // place, so this must run only once per load.
	  // Sprite table, five bytes per entry
      byte[] var1 = ResourceCache.getBytes(36);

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
            // The image is a vertical strip of frames. Example: height 96 with 4 frames gives 24
            // per frame. A frame count of 0 throws.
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
            // Results are stored as bytes, so values above 127 wrap.
            var1[offset + 4] = (byte)var8;
            var1[offset + 2] = (byte)var9;
            var1[offset + 3] = (byte)var10;
         }
      }
	  
	  if(FontWidths.charTable == null) {
         FontWidths.charTable = " !\"#$%&\'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be\u0020\u0020\u0082\u200b\n\u00a0\u00ad".toCharArray();
      }

      FontWidths.cellWidths = new byte[4];
      FontWidths.cellHeights = new byte[4];
      FontWidths.glyphWidths = new byte[4][];

      for(int var5 = 0; var5 < 4; ++var5) {
         int imageId = ResourceCache.getPixel(6, var5, 0);
         int widthsId = ResourceCache.getPixel(6, var5, 1);
         // Font images are a 16×9 glyph grid. The cell size is the image size divided by the grid.
         FontWidths.cellWidths[var5] = (byte)(ResourceCache.getWidth(imageId) / 16);
         FontWidths.cellHeights[var5] = (byte)(ResourceCache.getHeight(imageId) / 9);
         FontWidths.glyphWidths[var5] = ResourceCache.getBytes(widthsId);
      }

   }
   
   public static final void resetInputState() {
      eventFlags = 0;
      keysToClear = 0;
      pressedKeys = 0;
      heldKeys = 0;
   }

   public static final int getMenuY() {
      return height - (2 + FontWidths.fontHeight(menuFont));
   }

   static final void trackPlayTime(long var0) {
      if(canvas.isShown()) {
         long var2 = Math.abs(var0 - lastShownTime);
         // Only gaps under 672 ms count as play time, so time spent paused or hidden is not added.
         // lastShownTime still advances, so the gap is measured from this paint.
         if(var2 < 672L) {
            // Somente adiciona o tempo real se estiver a jogar
            playTime += var2;
         }
         lastShownTime = var0;
      }
   }

   public static final boolean isToggled(int var0) {
      if((toggleState & 1 << var0) != 0) {
         return true;
      }
      return false;
   }
   
   public static final void paint() {
      try {
         Graphics var10 = canvasGraphics;
         if(threadAlive) {
            canvasGraphics = var10;
            graphics = var10;
            synchronized(var10) {
               // Resets the clip stack each frame, so an unbalanced push/pop from a previous frame
               // cannot carry over.
               clipDepth = -1;
               // Set clip region to window rectangle
               graphics.setClip(0, 0, width, height);
               // Reset translate transformation
               graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

               try {
                  // Any exception from the game's draw is swallowed, so the menu, overlays and
                  // frame counter are still processed.
                  Game.draw(graphics);
               } catch (Throwable e) {}

               if(!menuHidden) {
                  byte var11;
                  if(leftMenuItem != -1) {
                     var11 = menuEntries[leftMenuItem][2];
                     int var3 = 0;
                     int var2 = height - 1;
                     int var4;
                     byte[] var13;
                     if(var11 < 0) {
                        var13 = menuEntries[leftMenuItem];
                        var4 = ResourceCache.readShortAt(var13, 0);
                        String var14 = ResourceCache.getText(var4);
                        var3 += 3;
                        drawText(graphics, menuFont, -1, var14, var3, var2, 36);
                     } else {
                        drawImageWith(var11, var3 + 3, var2, true, 36);
                     }
                  }
				  
                  if(rightMenuItem != -1) {
                     var11 = menuEntries[rightMenuItem][2];
                     int var12 = width - 3;
                     int var8 = height - 1;
                     byte[] var6;
                     if(var11 < 0) {
                        var6 = menuEntries[rightMenuItem];
                        int var5 = ResourceCache.readShortAt(var6, 0);
                        String var9 = ResourceCache.getText(var5);
                        drawText(graphics, menuFont, -1, var9, var12, var8, 40);
                     } else {
                        drawImageWith(var11, var12, var8, true, 40);
                     }
                  }
               }
			   
               long var15 = System.currentTimeMillis();

	       if(isToggled(3)) {
                  --fpsCountdown;
                  if(fpsCountdown == 0) {
                     fpsCountdown = 16;
                     // Milliseconds taken by the last 16 frames, because fpsCountdown restarts at
                     // 16. The shift by 4 below gives the average per frame. Example: 640 ms over
                     // 16 frames gives 40 ms.
                     int var16 = (int)(var15 - fpsTimestamp);
                     fpsTimestamp = var15;
                     var16 >>= 4;
                     // Skipped when frames average under 1 ms, which avoids division by zero.
                     if(var16 > 0) {
                        // FPS in 22.10 fixed point. 1024000/40 = 25600, which is 25.0 fps. The
                        // integer part is var16>>10 and one decimal digit comes from the 10-bit
                        // fraction.
                        var16 = 1024000 / var16;
                        int var18 = var16 >> 10;
                        int var17 = 10 * (var16 - (var18 << 10)) >> 10;
                        if(fpsBuilder == null) {
                           fpsBuilder = new StringBuffer();
                        }

                        fpsBuilder.setLength(0);
                        fpsBuilder.append(var18);
                        fpsBuilder.append('.');
                        fpsBuilder.append(var17);
                        fpsText = fpsBuilder.toString();
                     }
                  }

		  if(fpsText != null) {
                     graphics.setColor(0);
                     int var21 = FontWidths.stringWidth(smallFont, fpsText) + 4;
                     int var17 = FontWidths.fontHeight(smallFont);

                     graphics.fillRect(0, 18, var21, var17 + 6);
                     graphics.setColor(16777215);
                     graphics.setFont(smallFont);
                     graphics.drawString(fpsText, 2, 20, 20);
                  }
		  
		}

               trackPlayTime(var15);

	       if(messageTimer > 0) {
                  graphics.setColor(0);
                  graphics.fillRect(0, (height >> 1) - 2, width, smallFont.getHeight() + 4);
                  graphics.setColor(16777215);
                  graphics.setFont(smallFont);
                  graphics.drawString(messageText, width >> 1, height >> 1, 17);
                  --messageTimer;
               }

               ++frameCount;
            }
         }

         // Presents even when threadAlive is false, so the canvas keeps showing the last frame.
         DisplayUtil.flushCanvas(canvas);
         return;
      } catch (Throwable var24) {
         return;
      }
   }

   /**
    * Waits for a previous loop thread to leave run() (it calls notify when done) before starting a
    * new one, so two loops never run together.
    */
   private static final void startThread() {
      if(!threadAlive) {
         synchronized(instance) {
            if(threadRunning > 0) {
               try {
                  instance.wait();
               } catch (InterruptedException var3) {
               }
            }

            threadAlive = true;
         }

         Thread var1 = new Thread(instance);
         var1.start();
      }

   }

   public static final void onKeyEvent(int key) {
      if(!threadAlive) {
         startThread();
      }

      int keyFlag = keyCodeToMask(key);
      int cheatKey;

      // Cheat input is only tracked outside mode 0. After the full sequence in cheatCode has been
      // entered, the next key picks a toggle from table 53.
      if(Game.mode != 0) {
         if(cheatIndex == cheatCode.length) {
	    int pos = 0;

            // Table 53 has 9 rows. Column 0 is the trigger key mask, 1 is the name text id (-1
            // means no message), 2 and 3 are cheat actions, and the bit in toggleState is set or
            // cleared per row.
            while(pos < 9) {
               cheatKey = ResourceCache.getPixel(53, pos, 0);
               if(keyFlag == (cheatKey & '\uffff')) {
                  int ret = -1;
                  int bit = 1 << pos;
                  // If the toggle is already on, it is switched off. Text 145 is shown with the
                  // name.
                  if((toggleState & bit) != 0) {
                     toggleState &= ~bit;
                     ret = 145;
                  } else if((cheatKey = ResourceCache.getPixel(53, pos, 2)) != 0) {
                     Game.applyCheat(cheatKey, pos);
                  } else {
                     if((cheatKey = ResourceCache.getPixel(53, pos, 3)) != 0) {
                        Game.applyCheat(cheatKey, pos);
                     }

                     toggleState |= bit;
                     ret = 144;
                  }

                  if((cheatKey = ResourceCache.getPixel(53, pos, 1)) != -1 && ret != -1) {
                     String msgId = ResourceCache.getText(cheatKey);
                     String msgState = ResourceCache.getText(ret);
                     String msgText = (new StringBuffer()).append(msgId).append(" ").append(msgState).toString();
                     // A new message is only shown when the previous one has expired. Its 30
                     // frames count down in paint().
                     if(messageTimer <= 0) {
                        messageText = msgText;
                        messageTimer = 30;
                        paint();
                        Thread.yield();
                     }

                     Game.onCheatToggled();
                  }
                  break;
               }
               ++pos;
            }
            // The sequence restarts after any post-sequence key, whether or not it matched a row.
            // The same key is then checked against the first step of the sequence.
            cheatIndex = 0;
         }

         if(cheatCode[cheatIndex] == keyFlag) {
            ++cheatIndex;
         } else {
            cheatIndex = 0;
         }
      }

      // Digit and game-action keys set mask bits. The softkeys (-6, -7) map to 0 and are reported
      // through eventFlags instead.
      if(keyFlag != 0) {
         pressedKeys |= keyFlag;
      } else {
         switch(key) {
         case -7:
            eventFlags |= 262144;
            break;
         case -6:
            // A left-softkey event is raised at most once per frame. Repeats within the same frame
            // are dropped.
            cheatKey = frameCount - lastFrame;
            if(cheatKey > 0) {
               eventFlags |= 131072;
               lastFrame = frameCount;
            }
         }
      }

   }

   public static final boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static final boolean isLeftHeld() {
      // 2050 = 2048|2 (key 6 or game LEFT). Combined with the names, mask 8 is RIGHT, so the
      // left/right pairing should be checked against gameActionToKey.
      return (heldKeys & 2050) != 0;
   }

   public static final boolean isRightHeld() {
      // 520 = 512|8 (key 4 or game RIGHT).
      return (heldKeys & 520) != 0;
   }

   /**
    * Tests the snapshot taken for this frame, but clears the live pressed set, so the key does not
    * re-fire next frame.
    */
   public static final boolean consumeKey(int mask) {
      if(isHeld(mask)) {
         pressedKeys &= ~mask;
         return true;
      }
      return false;
   }

   public static final boolean consumeRight() {
      if(isRightHeld()) {
         // -521 is ~520, which clears both bits tested in isRightHeld.
         pressedKeys &= -521;
         return true;
      }
      return false;
   }

   public static final boolean consumeLeft() {
      if(isLeftHeld()) {
         // -2051 is ~2050.
         pressedKeys &= -2051;
         return true;
      }
      return false;
   }

   private static final int gameActionToKey(int key) {
      int ret = 0;

      // getGameAction may throw for unmapped codes. The exception leaves 0, which becomes no key.
      try {
         ret = canvas.getGameAction(key);
      } catch (Exception var3) {
      }

      switch(ret) {
      // Maps MIDP game actions to masks: UP→1, LEFT→8, RIGHT→2, DOWN→4, FIRE→16. Other actions map
      // to 0.
      case 1:
         ret = 1;
         break;
      case 2:
         ret = 8;
         break;
      case 5:
         ret = 2;
         break;
      case 6:
         ret = 4;
         break;
      case 8:
         ret = 16;
         break;
      default:
         ret = 0;
      }

      return ret;
   }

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

      int var4 = mask;
      if(mask == 0) {
         // Softkeys never go through getGameAction, so they cannot be mistaken for a game action.
         if(key != -6 && key != -7) {
            var4 = gameActionToKey(key);
         } else {
            var4 = 0;
         }
      }

      return var4;
   }


   public static final void stop() {
      try {
         synchronized(instance) {
            threadAlive = false;
         }

         Game.onInterrupt();
      } catch (Exception var3) {
      }

      // Cleared after the stop so that a later start can run again. start runs at most once
      // until stop is called.
      shutdownStarted = false;
   }

   public static final void start() {
      if(!shutdownStarted) {
         shutdownStarted = true;

         try {
            Game.onInterrupt();
            startThread();
         } catch (Exception var1) {
         }
      }
   }

   public final void run() {
      // A second thread entering while one is running exits at once, which keeps a single loop.
      synchronized(instance) {
         if(threadRunning > 0) {
            return;
         }

         ++threadRunning;
      }

      running = true;
      long now = System.currentTimeMillis();
      lastLoopTime = now;
      lastShownTime = now;
      // playTime is set to the current clock and then increased by elapsed gaps, so it works as an
      // absolute timestamp.
      playTime = now;
      // After a reload the caches are rebuilt in this order. The tables need the reloaded
      // resources, and the state is restored before the first paint.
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
            // Snapshots the keys for this frame. Keys queued in keysToClear are removed from the
            // live set only after the snapshot, so the game still sees them once.
            heldKeys = pressedKeys;
            pressedKeys &= ~keysToClear;
            keysToClear = 0;
            Game.update();
         } catch (Throwable var6) {
         }

         paint();
         frameDelta = Math.abs((loopTime = System.currentTimeMillis()) - lastLoopTime);
         // Target frame length is 74 ms in mode 2 and 42 ms otherwise. The sleep is always at
         // least 2 ms so other threads get time. Example: a 30 ms frame sleeps 12 ms.
         sleepTime = Math.max(2L, (Game.mode == 2 ? 74L : 42L) - frameDelta);

         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException var5) {
         }

         lastLoopTime = System.currentTimeMillis();
      }

      if(running && Game.reloadRequested) {
         for(int var1 = 0; var1 < ResourceCache.resourceCount; ++var1) {
            // Slot 991 is kept when the cache is cleared.
            if(var1 != 991) {
               ResourceCache.cache[var1] = null;
            }
         }

        ResourceCache.resourceCount = 0;
        ResourceCache.loadIndex = 0;
        // Collects garbage before and after dropping the physics buffer, to free memory before the
        // reload.
        System.gc();
        if(PhysicsWorld.field != null) PhysicsWorld.field.buffer = null;
        System.gc();
        needsReload = true;
        Game.reloadRequested = false;

        try {
           Game.prepareReload();

           try {
              Thread.sleep(750L);
           } catch (Exception var4) {
           }

		boolean var2 = DisplayUtil.openUrl(AppHolder.midlet, Game.screen);
           if(var2) {
              Game.restart();
           } else {
              Game.showMessage(0, 2);
           }
        } catch (Exception var7) {
        }
      }

      // running=false means the app is exiting. threadAlive=false alone only pauses, and the
      // thread releases its slot so startThread can resume.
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
      drawImageAnchored(imageIndex, x, y, 20);
   }

   public static final void drawImageAnchored(int imageIndex, int x, int y, int flipX) {
      drawSprite(graphics, imageIndex, x, y, true, flipX);
   }

   private static void drawImageWith(int imageIndex, int x, int y, boolean setFullAlpha, int flipX) {
      drawSprite(graphics, imageIndex, x, y, true, flipX);
   }

   private static void drawSprite(Graphics canvas, int imageIndex, int x, int y, boolean setFullAlpha, int flipX) {
	  int type;
      if((type = ResourceCache.getResourceType(imageIndex)) == 1) {
         canvas.drawImage((Image)ResourceCache.loadResource(imageIndex), x, y, flipX);
      } else if(type != 4) {
         if(type == 5) {
            return;
         }
      } else {
         int var12 = ResourceCache.getWidth(imageIndex);
         int[] var16 = ResourceCache.getIntArray(imageIndex);
         int var10 = ResourceCache.getHeight(imageIndex);
         int var9 = y;
         int var8 = x;
         // The anchor bits follow Graphics: 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER.
         if((flipX & 8) != 0) {
            var8 -= var12;
         }

         if((flipX & 32) != 0) {
            var9 -= var10;
         }

         if((flipX & 1) != 0) {
            var8 -= var12 >> 1;
         }

         if((flipX & 2) != 0) {
            var9 -= var10 >> 1;
         }

         flipX = canvas.getTranslateX();
         int var7 = canvas.getTranslateY();
         // Works in untranslated coordinates so the clip and drawRGB offsets line up.
         canvas.translate(-flipX, -var7);
         var8 += flipX;
         var9 += var7;
         int[] var17 = DisplayUtil.clipScratch;
         int var14 = canvas.getClipX();
         y = canvas.getClipY();
         x = canvas.getClipWidth();
         type = canvas.getClipHeight();
         ResourceCache.setRect(var17, var14, y, x, type);
         ResourceCache.intersectRect(var17, var8, var9, var12, var10);
         if(!ResourceCache.isEmpty(var17)) {
            x = var17[0];
            y = var17[1];
            type = var17[2] - x;
            var14 = var17[3] - y;
            var10 = x - var8;
            var8 = y - var9;
            // Offset into the pixel array where the visible part starts. Rows are imgWidth pixels
            // long.
            imageIndex = var10 + var8 * var12;

            try {
               canvas.drawRGB(var16, imageIndex, var12, x, y, type, var14, setFullAlpha);
            } catch (Exception var11) {
            }
         }

         canvas.translate(flipX, var7);
      }

   }

   public static final void drawText(Graphics canvas, Font font, int align, String text, int startX, int startY, int fontStyle) {
      int textLen = text.length();
      int fontStyle2 = fontStyle;
      // Despite the names, startY2 holds x and startX2 holds y.
      int startY2 = startX;
      int startX2 = startY;
      if(fontStyle2 != 0) {
         if((fontStyle2 & 1) != 0) {
            startY2 -= FontWidths.stringWidth(font, text) >> 1;
         } else if((fontStyle2 & 8) != 0) {
            startY2 -= FontWidths.stringWidth(font, text);
         }

         if((fontStyle2 & 32) != 0) {
            startX2 -= FontWidths.fontHeight(font);
         } else if((fontStyle2 & 64) != 0) {
            startX2 -= FontWidths.fontHeight(font) - 2;
         }
      }

      int fontIndex = 0;
      int fontSize = font.getSize();
	  // SIZE_MEDIUM is 0, so it is treated as bit 1 for the mask test.
	  if(fontSize == 0) {
         fontSize = 1;
      }

	  int var14;
      while(true) {
         if(fontIndex < 4) {
            // Uses the first font whose column 3 equals align and whose size bits (column 2)
            // include the font's size. Otherwise it falls back to a font chosen by size.
            if(ResourceCache.getPixel(6, fontIndex, 3) == align && (ResourceCache.getPixel(6, fontIndex, 2) & fontSize) != 0) {
               var14 = fontIndex;
               break;
            }

            ++fontIndex;
            continue;
         }

         var14 = FontWidths.sizeIndex(font);
         break;
      }

	  Image fontImage = (Image)ResourceCache.loadResource(ResourceCache.getPixel(6, var14, 0));
      byte glyphWidth = FontWidths.cellWidths[var14];
	  int cellHeight = FontWidths.cellHeights[var14];
      byte[] var10 = FontWidths.glyphWidths[var14];
	  if(textLen > text.length()) {
         textLen = text.length();
      }

      pushClip(canvas);
      // Loop pintar o texto
      for(int pos4 = 0; pos4 < textLen; ++pos4) {
         char ch = text.charAt(pos4);
         int glyph;
         // Maps this character to glyph 0.
         if(ch == '\u0093') {
            glyph = 0;
         } else {
            glyph = FontWidths.charIndex(ch);

            switch(glyph) {
            case 144:
            case 145:
            case 146:
            case 148:
               // These glyph indices are not drawn and do not advance the pen.
               glyph = -1;
			   break;
            }
         }

         byte advance;
         // Zero-width glyphs are skipped. Glyph index g sits at column g&15 and row g>>4 in the
         // grid.
         if(glyph != -1 && (advance = var10[glyph]) > 0) {
			fontStyle2 = glyph & 15;
            int var16 = glyph >> 4;
            // Clips to one cell so that only this glyph of the sheet shows when the whole image is
            // drawn offset.
            if(intersectClip(canvas, startY2, startX2, glyphWidth, cellHeight)) {
			   canvas.drawImage(fontImage, startY2 - fontStyle2 * glyphWidth, startX2 - var16 * cellHeight, 20);
            }
            startY2 += advance;
         }
      }
	  popClip(canvas);
   }
  
   public static final void drawIndexedImage(int index, int x, int y, int frame) {
      Graphics var8 = graphics;
      byte[] var1 = ResourceCache.getBytes(36);
      int var6 = index * 5;
      byte var5 = var1[var6];
      byte anchorX = var1[var6 + 2];
      byte anchor = var1[var6 + 3];
      byte var7 = var1[var6 + 4];
      int width = ResourceCache.getWidth(var5);
      int drawX = x - anchorX;
      int drawY = y - anchor;
      // var8 was just read from graphics, so only the second branch runs.
      if(var8 != graphics) {
         pushClip(var8);
         if(intersectClip(var8, drawX, drawY, width, var7)) {
            drawSprite(var8, var5, drawX, drawY - frame * var7, true, 20);
         }

         popClip(var8);
      } else {
         pushClip(graphics);
         if(isVisible(drawX, drawY, width, var7)) {
            drawImageAnchored(var5, drawX, drawY - frame * var7, 20);
         }

         popClip(graphics);
      }

   }
   
   static final void prepareTables() {
      byte[] var1 = ResourceCache.getBytes(36);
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

   public static final int getSpriteWidth(int imgIndex) {
      imgIndex = ResourceCache.getPixel(36, imgIndex, 0);
      return ResourceCache.getWidth(imgIndex);
   }

   /**
    * Bitwise integer square root, with rounding up when the remainder exceeds the root. The result
    * is shifted left by 5, a ×32 scale.
    */
   public static final long integerSqrtLong(long n) {
      long var2 = 0L;
      long var0 = n;
      long pos = 1073741824L;

      do {
         long var4 = var2 + pos;
		 var2 >>= 1;
         if(var4 <= var0) {
            var0 -= var4;
			var2 += pos;
         }
         pos >>= 2L;
      } while(pos != 0L);

      if(var2 < var0) {
         ++var2;
      }

      return var2 << 5;
   }

   public static final int integerSqrt(int n) {
	  int var1 = 0;
      int var2 = n;
      int pos = 1073741824;

      int var3;
      do {
         var3 = var1 + pos;
	     var1 >>= 1;
         if(var3 <= var2) {
            var2 -= var3;
			var1 += pos;
         }
         pos >>= 2;
      } while(pos != 0);

      var3 = var1;
      if(var1 < var2) {
         var3 = var1 + 1;
      }
      return var3 << 5;
   }
   
   public static final int sin(int a) {
      // The full circle is 1024 units. The table covers one quarter (0..256) and is mirrored for
      // the others. Example: sin(768) = -table[256].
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

   public static final int cos(int x) {
	  return sin(x + 256);
   }

   public static final int randomRange(int min, int max) {
      if(random == null) {
         random = new Random();
      }
      if(max == min) {
         return min;
      } else {
         int var1;
         max -= min;
         var1 = random.nextInt();
         if(var1 < 0) {
            var1 = -var1;
         }

         // nextInt may return MIN_VALUE, whose negation is still negative. The result lies in
         // [min, max) and is never max.
         return min + var1 % max;
      }
   }


   /**
    * The result is sqrt((a²+b²)/1024)×32, i.e. sqrt(a²+b²). The sum is truncated to int after the
    * shift.
    */
   public static final int distance(int var0, int var1) {
      long var2 = var0;
      long var4 = var1;
      var0 = (int)((var2 * var2 + var4 * var4) >> 10);
      return integerSqrt(var0);
   }
  
   public static final int bitCount(int var0) {
      int var1 = var0;
      // Standard parallel popcount.
      var0 = var0 - (var1 >>> 1 & 1431655765);
      var1 = (var0 >>> 2 & 858993459) + (var0 & 858993459);
      var0 = var1 + (var1 >>> 4) & 252645135;
      var1 = var0 + (var0 >>> 8);
      var1 +=  var1 >>> 16;
      return var1 & 63;
   }
  
   public static final int clamp(int var0, int var1, int var2) {
      int var3 = var0;
      if(var0 < var1) {
         var3 = var1;
      }

      var0 = var3;
      if(var3 > var2) {
         var0 = var2;
      }

      return var0;
   }

   // Dimensões
   public static final int getWidth() {
      return width;
   }

   public static final int getHeight() {
      return height;
   }

   public static final void pushClip(Graphics graphics) {
      // Pre-increment. With no push, clipDepth is -1, so the first push uses slot 0. The stack has
      // 8 slots, so the ninth nested push overflows the array.
      int[] var1 = clipStack[++clipDepth];
      int var2 = graphics.getClipX();
      int var3 = graphics.getClipY();
      var1[0] = var2;
      var1[2] = var2 + graphics.getClipWidth();
      var1[1] = var3;
      var1[3] = var3 + graphics.getClipHeight();
   }

   public static final boolean isVisible(int x, int y, int w, int h) {
      return intersectClip(graphics, x, y, w, h);
   }

   // Intersects the saved clip with the given rectangle and applies it if not empty
   public static final boolean intersectClip(Graphics graphics, int x, int y, int w, int h) {
      // Reads the clip saved by the last pushClip, not the current one. A caller must push before
      // intersecting and pop afterwards to restore the clip.
      int[] var5 = clipStack[clipDepth];
      int left = var5[0];
      int top = var5[1];
      int right = var5[2];
      int bottom = var5[3];
      int var6 = x + w;
      int var7 = y + h;
      if(left < x) {
         left = x;
      }
      if(top < y) {
         top = y;
      }
      if(right > var6) {
         right = var6;
      }
      if(bottom > var7) {
         bottom = var7;
      }
      // Empty or inverted overlap returns false and leaves the clip unchanged. Callers skip
      // drawing in that case.
      if(right > left && bottom > top) {
         graphics.setClip(left, top, right - left, bottom - top);
         return true;
      } else {
         return false;
      }
   }

   public static final int getSeconds(int var0) {
      // Takes milliseconds and gives the seconds within the minute. Example: 125300 gives 5.
      return var0 % 60000 / 1000;
   }

   public static final int getCentiseconds(int var0) {
      return var0 % 1000 / 10;
   }

	public static final void popClip(Graphics graphics) {
      // Post-decrement: restores the rectangle saved by the matching pushClip and frees its slot.
      // Pushes and pops must stay paired, or later frames read a stale depth.
      int[] var1 = clipStack[clipDepth--];
      int var3 = var1[0];
      int var4 = var1[1];
      graphics.setClip(var3, var4, var1[2] - var3, var1[3] - var4);
   }
  
}
