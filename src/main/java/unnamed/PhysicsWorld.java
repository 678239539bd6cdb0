/*
 * Holds the static state of a race between a player kart and an optional ghost, drives it each
 * frame, and draws its HUD and menu screens. initBattle builds the karts, view and stage menus,
 * and startBattle resets them for currentStage. update then reads keys into queued events and
 * input bits for two sub-steps per frame and applies the stage's penalty and score rules. A defeat
 * calls onUnitDefeated, whose 30-frame countdown in update leads to showResult. showResult grades
 * the score against three thresholds, stores the tier in Game flags and opens a result screen.
 * drawPanel redraws only the HUD parts whose bits markDirty, updateStats or setFastForward set in
 * dirtyFlags, and then clears them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated,
 * so callers reach the race through these fields and methods.
 */
public final class PhysicsWorld {
    /**
     * Advanced once per physics sub-step in update, so twice per frame; drawUnitRow reads its low
     * bit to blink finished karts.
     */
    public static int tickCount;
    /**
     * Set by startBattle; while true, update moves only the camera and waits for key 1040 before
     * play starts. checkCondition(11) reports its negation.
     */
    public static boolean introPending = true;
    /**
     * -1 when idle. onUnitDefeated sets 30; update decrements it once per frame and calls
     * showResult when it reads 0, so the result comes on the 31st update after the defeat and the
     * value ends at -1.
     */
    private static int countdown;
    public static boolean turnEnded;
    /**
     * When true, update queues no player keys, startBattle feeds replayData to the player kart,
     * and showResult goes straight to screen 12.
     */
    public static boolean replaying;
    /**
     * Set by showResult to whether Game.rankScore placed the score.
     */
    public static boolean hasSave;
    public static boolean extraFlag;
    /**
     * Row of table 978 for the stage being raced; showResult reads its thresholds from columns 7
     * to 9 and startBattle picks its ghost from Game.ghostReplays.
     */
    public static int currentStage;
    /**
     * Set to the verdict, 1 to 3, when showResult grades a pass.
     */
    public static int selectedIndex;
    public static int lastLevel;
    /**
     * Set by selectLevel; checkCondition(9) tests the tier stored for it.
     */
    public static int selectedLevel;
    /**
     * Read from settings 20 and 21 in initBattle and applied to units[0] by startBattle.
     */
    public static int raceBike;
    public static int raceRider;
    /**
     * Set by applyItemEffect for item type 3, which also marks it in flag set 22.
     */
    private static int pendingItem;
    /**
     * Row of table 977: column 3 picks the result kind and drop filter, column 4 the starting
     * score rule and column 5 the per-step score change.
     */
    public static int stageType;
    /**
     * Value 1 turns on the per-step penalty check against lineX in update and, unless autoPlay,
     * locks turns at start.
     */
    public static int mode;
    /**
     * Fixed-point x with 10 fraction bits, as update shifts the difference right by 10 before
     * dividing by 32.
     */
    public static int lineX;
    /**
     * In mode 1, makes a positive penalty stop the unit instead of queuing event 9.
     */
    public static boolean autoPlay;
    /**
     * Shown as HUD stat 4.
     */
    public static int bonus;
    static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * 1 or 2, set by startBattle: the player plus an optional ghost.
     */
    static int unitCount;
    /**
     * Slot 0 is the player kart; slot 1 is the ghost, used only when unitCount is 2. initBattle
     * creates both.
     */
    public static final Kart[] units = new Kart[2];
    public static TrackRenderer trackRenderer;
    /**
     * Total messages ever added; its low 4 bits choose the next ring slot, so it needs no wrap
     * handling.
     */
    private static int messageCount;
    /**
     * Ring of 16 HUD messages, created anew by startBattle; drawMessages needs them allocated
     * first.
     */
    private static String[] messages;
    /**
     * Remaining draws for each slot, doubled: addMessage sets 80 and each draw takes 2.
     */
    private static byte[] messageTimers;
    /**
     * Reset to 0 by applyDrops when it adds new messages.
     */
    private static int scrollOffset;
    /**
     * Current values of the six HUD numbers, filled by updateStats.
     */
    private static final int[] statValues = new int[6];
    /**
     * Values last turned into digits; startBattle sets them to -1 so every stat is converted on
     * the first update.
     */
    private static final int[] lastStatValues = new int[6];
    /**
     * Decimal digits of all stats laid end to end; each stat takes as many entries as column 4 of
     * its table 32 row.
     */
    private static int[] digits = new int[14];
    /**
     * HUD redraw bits: 65535 in the low 16 bits asks for the whole panel, 64 the fast-forward
     * icon, 256 the boost bar, and table 32 column 2 holds each number field's mask. drawPanel
     * clears them all.
     */
    private static int dirtyFlags;
    /**
     * Changed through setFastForward, which marks bit 64 on a change.
     */
    private static boolean fastForward;
    public static final int[] counters = new int[2];
    /**
     * Enables loading Game.ghostReplays for currentStage as a second unit, and handing replayData
     * to Game on a ranked result.
     */
    public static boolean twoPlayer;
    /**
     * With recording, makes onUnitDefeated copy the player's saved state into replayData.
     */
    public static boolean recordReplay;
    /**
     * Makes startBattle open a byte stream for the player kart (ioMode 1) that onUnitDefeated
     * closes.
     */
    public static boolean recording;
    /**
     * Recorded state of a run; startBattle replays it when replaying is true.
     */
    public static byte[] replayData;
    /**
     * Ghost run data for the current stage, or null when there is no second unit.
     */
    private static byte[] ghostData;
    /**
     * Track x of the marker on the progress strip; its strip position also pins stopped units.
     */
    public static int markerX;
    /**
     * Rows of tables 971 and 984 whose images drawBikeAndRider shows.
     */
    public static int shownBike;
    public static int shownRider;
    /**
     * Positions, with 10 fraction bits, of the two images in drawBikeAndRider, eased toward their
     * targets on each call.
     */
    private static int camX;
    private static int camY;
    private static int panX;
    private static int panY;
    /**
     * Row of table 981 whose column 3 equals the selected stage, or -1 when none; set by
     * selectLevel.
     */
    public static int activeSlot = -1;
    // Bit 0: no contact or limb effects (cheat toggle 0), read by Kart, Ragdoll and SkeletonSolver.
    static int flags;

    private PhysicsWorld() {}

    /**
     * Draws every slot with time left, scanning from slot 15 down to 0 and placing each one
     * fontHeight+2 pixels above the last, so the stack follows slot order rather than age. Each
     * draw takes 2 from the timer, so a message set to 80 shows for 40 draws and stops at exactly
     * 0.
     */
    public static final void drawMessages(Graphics g) {
        // Starts 2 pixels above the 30-pixel band at the bottom that rebuildView leaves out of the
        // view height.
        int y0 = GameLoop.getHeight() - 30 - 2;
        int fontHeight = FontWidths.fontHeight(GameLoop.smallFont);
        int x = GameLoop.getWidth() - 2;
        int start = y0 - fontHeight;
        int i;
        for (i = 15; i >= 0; --i) {
            if (messageTimers[i] > 0) {
                drawText(g, messages[i], x, start, 24);
                messageTimers[i] = (byte) (messageTimers[i] - 2);
                start -= fontHeight + 2;
            }
        }
    }

    /**
     * ORs bits in, so requests pile up until drawPanel clears them.
     */
    public static final void markDirty(int mask) {
        dirtyFlags |= mask;
    }

    /**
     * Slot 3 is always usable, slot 5 only while Game.hasAnyFlag(17, -1) holds; applyChoice tests
     * the same conditions.
     */
    public static final boolean canUseSlot(int i) {
        return i == 3 || i == 5 && Game.hasAnyFlag(17, -1);
    }

    /**
     * For a usable slot, sets its state to 2 and opens menu 5 for slot 3 or menu 3 for slot 5. The
     * first argument to Game.openMenu is 7 for a negative delta and 6 otherwise. Other slots
     * change nothing.
     */
    public static final void applyChoice(int n, int delta) {
        int sfx;
        sfx = delta < 0 ? 7 : 6;
        if (n == 3) {
            Game.slotStates[n] = 2;
            Game.openMenu(sfx, 5);
        }

        if (n == 5 && Game.hasAnyFlag(17, -1)) {
            Game.slotStates[n] = 2;
            Game.openMenu(sfx, 3);
        }
    }

    /**
     * Draws at most one labelled bar at row i, taking the first that applies: an active effect
     * timer, a penalty, a left streak, a right streak, the name of the kart's state. Once
     * effectActive is true nothing lower is drawn, even when every timer is 0.
     */
    public static void drawUnitStatus(Graphics graphics, Kart kart, int i) {
        if (kart.effectActive) {
            for (int j = 0; j < 5; j++) {
                int timer;
                if ((timer = kart.effectTimers[j]) > 0) {
                    drawStatBar(graphics, GameLoop.getWidth() >> 1, i, Kart.effectTable[j][0], timer, Kart.effectTable[j][1]);
                    return;
                }
            }
            return;
        }
        // The bar fills as the penalty rises toward 0: penalty -5 draws 10 of 15. A positive
        // penalty such as 3 gives value 18 over max 15, so drawStatBar prints the excess, 3,
        // instead of a bar.
        if (kart.penalty != 0 && kart.penalty > -15) {
            drawStatBar(graphics, GameLoop.getWidth() >> 1, i, 160, 15 + kart.penalty, 15);
            return;
        }
        // Streaks show only past 15; the bar fills toward 35 for left or 30 for right, and above
        // that the excess is printed as a number.
        if (kart.leftStreak > 15) {
            drawStatBar(graphics, GameLoop.getWidth() >> 1, i, 48, kart.leftStreak, 35);
            return;
        }
        if (kart.rightStreak > 15) {
            drawStatBar(graphics, GameLoop.getWidth() >> 1, i, 49, kart.rightStreak, 30);
            return;
        }
        int state;
        int nameId;
        // Value 0 with max -1 makes drawStatBar draw only the label, since 0 is not <= -1 and max
        // -1 skips the number.
        if ((state = kart.state) >= 0 && (nameId = ResourceCache.getPixel(970, state, 0)) != -1) {
            drawStatBar(graphics, GameLoop.getWidth() >> 1, i, nameId, 0, -1);
        }
    }

    /**
     * Draws up to five icons each for slides, skids and previous slides, using frames 1, 0 and 2
     * of image 7 in that order. On wide screens the icons run right from 4 plus half a sprite
     * width; on narrower than 160 the i argument, passed as the other coordinate, advances
     * instead. A finished kart skips odd ticks, so it blinks.
     */
    public static void drawUnitRow(Kart kart, int x, int i) {
        if (kart.isFinished() && (tickCount & 1) != 0)
            return;
        int skids = Math.min(kart.skidCount, 5);
        int l = Math.min(kart.slideCount, 5);
        int i1 = Math.min(kart.prevSlideCount, 5);
        int j1 = GameLoop.getSpriteWidth(7);
        int k1 = ResourceCache.getPixel(36, 7, 4);
        // narrow screens stack the icons vertically inside the play area
        boolean flag = GameLoop.getWidth() < 160;
        if (flag) {
            // pushClip saves the clip before isVisible is given the area above the 30-pixel band,
            // and popClip at the end restores it.
            GameLoop.pushClip(GameLoop.graphics);
            GameLoop.isVisible(0, 0, GameLoop.getWidth(), GameLoop.getHeight() - 30);
        }
        int l1 = 4 + (j1 >> 1);
        for (int i2 = 0; i2 < l; i2++) {
            GameLoop.drawIndexedImage(7, l1, i, 1);
            if (flag)
                i += k1 + 1;
            else
                l1 += j1 + 1;
        }

        for (int i2 = 0; i2 < skids; i2++) {
            GameLoop.drawIndexedImage(7, l1, i, 0);
            if (flag)
                i += k1 + 1;
            else
                l1 += j1 + 1;
        }

        for (int i2 = 0; i2 < i1; i2++) {
            GameLoop.drawIndexedImage(7, l1, i, 2);
            if (flag)
                i += k1 + 1;
            else
                l1 += j1 + 1;
        }

        if (flag) {
            GameLoop.popClip(GameLoop.graphics);
        }
    }

    /**
     * Draws string n with a 2-pixel bar under it, fontHeight+2 below y, whose width is value/max
     * of the text width in 10-bit fixed point: w 60, max 15, value 10 gives (60<<10)/15 = 4096,
     * and 10*4096 >> 10 = 40 pixels. A full-width rectangle offset one pixel is drawn before the
     * bar. Above max only the excess is printed; max -1 prints nothing.
     */
    private static final void drawStatBar(Graphics g, int x, int y, int n, int value, int max) {
        // -1 means the table has no text for this entry.
        if (n == -1)
            return;
        String s = ResourceCache.getText(n);
        int w = FontWidths.stringWidth(GameLoop.smallFont, s);
        drawText(g, s, x, y, 17);
        int barY = y + (FontWidths.fontHeight(GameLoop.smallFont) + 2);
        if (value <= max) {
            int barW = (value * ((w << 10) / max)) >> 10;
            int barX = x - (w >> 1);
            g.setColor(0xFF0A0A0A);
            g.fillRect(barX + 1, barY + 1, w, 2);
            g.setColor(0xFFF2D004);
            g.fillRect(barX, barY, barW, 2);
        } else if (max != -1) {
            int over = value - max;
            drawText(g, String.valueOf(over), x, barY, 17);
        }

    }

    /**
     * Every HUD string goes through here, so all share the small font and one colour.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int mode) {
        GameLoop.drawText(g, GameLoop.smallFont, 0xFFFED803, s, x, y, mode);
    }

    /**
     * Redraws only the HUD areas flagged in dirtyFlags. The panel image 24 is centred and sits at
     * the bottom; for each partial update the area is clipped and image 24 is repainted under it,
     * so old contents are erased before the new ones are drawn.
     */
    public static final void drawPanel(Graphics g, Kart kart) {
        int pw = ResourceCache.getWidth(24);
        int ph = ResourceCache.getHeight(24);
        int sw = GameLoop.getWidth();
        int sh = GameLoop.getHeight();
        // x goes negative when the panel is wider than the screen.
        int x = sw - pw >> 1;
        int y = sh - ph;
        if ((dirtyFlags & 0xffff) == 65535) {
            if (sw > pw) {
                g.setColor(0x5A84E7);
                g.fillRect(0, y, sw, 30);
            }

            GameLoop.drawImageAt(24, x, y);
            int l = x + 1;
            int r = x + pw - 1;
            // Pulls the end pieces back on screen: x -10 and pw 200 (screen 180) give l 1 and r
            // 179, the last column.
            if (x < 0) {
                l -= x;
                r += x;
            }
            GameLoop.drawImageAt(30, l, y + 20);
            GameLoop.drawImageAnchored(31, r, y + 20, 24);
        }
        updateStats(kart);
        // fx is the marker's pixel offset along the strip; 0 counts as no marker in the checks
        // below.
        int fx = scaleToBar(trackRenderer.getTrackFraction(markerX));
        GameLoop.pushClip(GameLoop.graphics);
        int mapX = x + 5;
        int mapY = y + 3;
        GameLoop.isVisible(mapX, mapY, 168, 3);
        // Repaints the panel inside the strip clip to wipe the previous frame's dots.
        GameLoop.drawImageAt(24, x, y);
        // Counts down so the player's dot, unit 0, is painted last and on top.
        for (int u = unitCount - 1; u >= 0; u--) {
            int pos;
            // A stopped unit is pinned one pixel left of the marker at markerX when that marker
            // exists.
            if (units[u].stopped && fx != 0) {
                pos = fx - 1;
            } else {
                pos = scaleToBar(trackRenderer.getTrackFraction(units[u].frontX));
            }
            // Unit 0 uses colour -1 and every other unit -65536.
            g.setColor(u == 0 ? -1 : -65536);
            g.fillRect(mapX + pos, mapY, 3, 3);
        }

        GameLoop.popClip(GameLoop.graphics);
        if (fx > 0) {
            GameLoop.drawImageAnchored(28, x + fx + 5, y + 3 - (ResourceCache.getHeight(28) >> 1), 17);
        }
        // Image 25 stacks ten digit glyphs vertically: dh is one glyph's height and dw one cell's
        // width plus a pixel of spacing.
        int dw = ResourceCache.getWidth(25) + 1;
        int dh = ResourceCache.getHeight(25) / 10;
        int count = ResourceCache.getHeight(32);
        GameLoop.pushClip(GameLoop.graphics);
        // One pass per row of table 32, counted by getHeight(32): column 2 is the field's dirty
        // mask, columns 0 and 1 its offset in the panel, column 3 its first index in digits and
        // column 4 its digit count.
        for (int i = 0; i < count; i++) {
            int mask = ResourceCache.getPixel(32, i, 2);
            if ((dirtyFlags & mask) != 0) {
                int dx = x + ResourceCache.getPixel(32, i, 0);
                int dy = y + ResourceCache.getPixel(32, i, 1);
                int q = ResourceCache.getPixel(32, i, 3);
                int width = ResourceCache.getPixel(32, i, 4);
                for (int j = 0; j < width; j++) {
                    if (GameLoop.isVisible(dx, dy, dw, dh)) {
                        GameLoop.drawImageAt(24, x, y);
                        // Shifts the strip up by digit*dh so only that digit's glyph falls inside
                        // the clipped cell.
                        GameLoop.drawImageAt(25, dx, dy - dh * (digits[q++]));
                    }
                    dx += dw;
                }

            }
        }

        GameLoop.popClip(GameLoop.graphics);
        // With fast-forward off, the icon is erased by repainting the panel inside its rectangle.
        if ((dirtyFlags & 64) != 0) {
            int boostX = x + 4;
            int boostY = y + 13;
            int boostWidth = ResourceCache.getWidth(26);
            int boostHeight = ResourceCache.getHeight(26);

            if (fastForward) {
                GameLoop.drawImageAt(26, boostX, boostY);
            } else {
                GameLoop.pushClip(GameLoop.graphics);
                if (GameLoop.isVisible(boostX, boostY, boostWidth, boostHeight))
                    GameLoop.drawImageAt(24, x, y);
                GameLoop.popClip(GameLoop.graphics);
            }
        }
        // The bar is repainted every frame while boostCount is nonzero. Its width is
        // boostCount*135/256 via 10 fraction bits: boostCount 128 gives 67 pixels, and the cap
        // holds larger counts at 135.
        if (kart.boostCount != 0 || (dirtyFlags & 256) != 0) {
            GameLoop.pushClip(GameLoop.graphics);
            if (GameLoop.isVisible(x + 20, y + 27, 135, 2)) {
                GameLoop.drawImageAt(24, x, y);
                int bar;
                int maxPixelRunLen = 135;
                if ((bar = ((kart.boostCount * maxPixelRunLen << 10) / 256) >> 10) > maxPixelRunLen)
                    bar = maxPixelRunLen;
                g.setColor(0xFFFED803);
                g.fillRect(x + 20, y + 27, bar, 2);
            }
            GameLoop.popClip(GameLoop.graphics);
        }
        // Everything requested is drawn, so the next call starts with no requests.
        dirtyFlags = 0;
    }

    // Sign-extends the low 22 bits.
    private static final int signExtend10(int v) {
        // Shifting left 10 then arithmetically right 10 copies bit 21 into the top bits: 0x3FFFFF
        // becomes -1 while 0x1FFFFF stays 2097151.
        return v << 10 >> 10;
    }

    /**
     * Fills statValues from the kart and, for each value that changed, writes its digits for
     * drawPanel and marks its field dirty. The signed score is multiplied by 60 and split as
     * milliseconds, as formatValue mode 0 does: score 1500 gives 90000, so stat 0 is 1.
     */
    public static final void updateStats(Kart kart) {
        int score = signExtend10(kart.score) * 60;
        statValues[0] = score / 60000;
        statValues[1] = GameLoop.getSeconds(score);
        statValues[2] = GameLoop.getCentiseconds(score);
        statValues[3] = kart.coins;
        statValues[4] = bonus;
        statValues[5] = kart.distance;
        int pos = 0;
        for (int i = 0; i < 6; i++) {
            int digitCount = ResourceCache.getPixel(32, i, 4);
            int value = statValues[i];
            if (value != lastStatValues[i]) {
                lastStatValues[i] = value;
                markDirty(ResourceCache.getPixel(32, i, 2));
                // Values are capped at the field's maximum from column 5 before conversion.
                int max = ResourceCache.getPixel(32, i, 5);
                if (value > max)
                    value = max;
                // div is the place value of the leading digit: max 99 gives 10, so 57 becomes 5
                // then 7; max 999 gives 100. Digits are written left to right.
                int div = (max + 1) / 10;
                for (int d = 0; d < digitCount; d++) {
                    int digit = value / div;
                    value -= digit * div;
                    div /= 10;
                    digits[pos + d] = digit;
                }
            }
            // pos also advances for unchanged stats, so each stat keeps its fixed slots in digits.
            pos += digitCount;
        }
    }

    /**
     * Maps a 10-bit fraction to 0..165 pixels: 512 gives 512*165 >> 10 = 82. The clamp keeps a
     * 3-pixel dot inside the 168-pixel strip.
     */
    private static final int scaleToBar(int distance) {
        int pixels = distance * 165 >> 10;
        return GameLoop.clamp(pixels, 0, 165);
    }

    public static final boolean hasActiveSlot() {
        return activeSlot >= 0;
    }

    /**
     * Runs one frame: two camera steps, then either the result countdown, the intro wait, or input
     * handling followed by two simulation sub-steps. Each sub-step queues the player's input,
     * applies mode 1 penalties, moves the cars and applies the stage's score rule.
     */
    public static final void update() {
        for (int i = 0; i < 2; i++) {
            trackRenderer.updateCamera(false);
        }

        // While counting down, no input is read and the cars are not updated; only the camera
        // moves.
        if (countdown >= 0) {
            if (countdown == 0)
                showResult();
            countdown--;
            return;
        }
        // Key 1040 ends the intro. Toggles 4, 5 and 6 each jump straight to the result, which
        // showResult scores as the matching threshold; fast-forward is switched on in every case.
        if (introPending) {
            if (GameLoop.consumeKey(1040)) {
                introPending = false;
                Game.playSound(55);
                if (GameLoop.isToggled(6))
                    showResult();
                else if (GameLoop.isToggled(5))
                    showResult();
                else if (GameLoop.isToggled(4))
                    showResult();
                setFastForward(true);
            }
            return;
        }
        Kart kart = units[0];
        int skip = 0;
        int event;
        // A stable kart takes only key 129, as event 7. Otherwise the first of these keys consumed
        // picks the event, so earlier keys win when several are pending.
        if (kart.isStable()) {
            if (GameLoop.consumeKey(129))
                event = 7;
            else
                event = -1;
        } else if (GameLoop.consumeKey(256)) {
            event = 1;
        } else if (GameLoop.consumeKey(4096)) {
            event = 3;
        } else if (GameLoop.consumeKey(16384)) {
            event = 2;
        } else if (GameLoop.consumeKey(64)) {
            event = 6;
        } else if (GameLoop.consumeKey(32)) {
            event = 4;
        } else if (GameLoop.consumeKey(65536)) {
            event = 5;
        } else {
            event = -1;
        }
        // Later checks override the choice: key 129 after four airborne frames gives 8, and key
        // 32768 gives 10 over everything.
        if (kart.airborneFrames >= 4 && GameLoop.consumeKey(129))
            event = 8;
        if (GameLoop.consumeKey(32768))
            event = 10;
        // Column 4 of the active slot row is a mask of events that slot forbids. With no event, 1
        // << -1 is 1 << 31 in Java, and the event stays -1 either way.
        if (hasActiveSlot() && (1 << event & ResourceCache.getPixel(981, activeSlot, 4)) != 0)
            event = -1;
        int input;
        // With setting 7 on, key 1040 drives fast-forward: holding sends 192 and turns it on, a
        // tap sends 128 and flips it, holding 8196 sends 64 when stable and turns it off, and
        // while it stays on 128 is sent. Without the setting, held keys map straight to 192, 128
        // or 64.
        if (Game.getSetting(7) != 0) {
            if (GameLoop.isHeld(1040)) {
                input = 192;
                setFastForward(true);
            } else if (GameLoop.consumeKey(1040)) {
                input = 128;
                setFastForward(!fastForward);
            } else if (GameLoop.isHeld(8196)) {
                if (kart.isStable()) {
                    input = 64;
                } else
                    input = 0;
                setFastForward(false);
            } else if (fastForward) {
                input = 128;
            } else
                input = 0;
        } else if (GameLoop.isHeld(1040) && GameLoop.isHeld(8196)) {
            input = 192;
        } else if (GameLoop.isHeld(1040)) {
            input = 128;
        } else if (GameLoop.isHeld(8196) && kart.isStable()) {
            input = 64;
        } else
            input = 0;
        if (GameLoop.isLeftHeld())
            skip = 16;
        // Right wins when both keys are held.
        if (GameLoop.isRightHeld())
            skip = 32;
        // Two sub-steps per frame. The event is queued only in the first, since it is cleared
        // after use, while input and skip go in both. During a replay no keys are queued.
        for (int step = 0; step < 2; step++) {
            if (!replaying) {
                if (event >= 0) {
                    kart.queueEvent(event);
                    event = -1;
                }
                kart.queueInput(input);
                kart.queueInput(skip);
            }
            // Mode 1: finished units have their score capped, 85 in state 12 and 75 otherwise, and
            // a positive penalty either stops the unit under autoPlay or queues event 9.
            if (mode == 1) {
                for (int i = 0; i < unitCount; i++) {
                    Kart unit = units[i];
                    if (unit.isFinished()) {
                        if (unit.state == 12) {
                            if (unit.score > 85)
                                unit.score = 85;
                        } else if (unit.score > 75) {
                            unit.score = 75;
                        }
                    }
                    if (autoPlay) {
                        if (unit.penalty > 0) {
                            unit.turnLock = true;
                            // onUnitDefeated runs for any unit stopped here, not only the player,
                            // and each call restarts the 30-frame countdown.
                            if (unit.isStable() && unit.isActive()) {
                                unit.stop();
                                onUnitDefeated();
                            }
                        }
                    } else if (unit.penalty > 0 && unit.isActive()) {
                        unit.queueEvent(9);
                    }
                    if (!unit.stopped) {
                        int x = unit.isActive() ? unit.frontX : trackRenderer.getFocusX();
                        // Integer part of the distance past lineX, divided by 32: 65536 fixed
                        // units ahead gives 64 >> 5 = 2. It is written after the checks above, so
                        // those checks see the previous step's penalty.
                        unit.penalty = x - lineX >> 10 >> 5;
                    }
                }

            }
            trackRenderer.updateCars();
            // Column 5 of the stage type: 4 adds one to each running unit's score per sub-step, 5
            // takes one away and stops the unit at 0. Only unit 0 reaching 0 ends the race.
            int type = ResourceCache.getPixel(977, stageType, 5);
            for (int i = 0; i < unitCount; i++) {
                Kart k2 = units[i];
                if (!k2.stopped)
                    switch (type) {
                        case 4:
                            k2.score++;
                            break;

                        case 5:
                            --k2.score;
                            if (k2.score <= 0) {
                                k2.score = 0;
                                k2.stop();
                                if (i == 0)
                                    onUnitDefeated();
                            }
                            break;
                    }
            }

            tickCount++;
        }
    }

    /**
     * Turns a kart's collected item counts into coins, boost and HUD messages, then zeroes all 18
     * counts, filtered ones included. coins sums column 10 times count and bonusTotal column 11
     * times count, at least 1 once an item passes. Example: two items worth 5 coins with column 11
     * zero give coins 10, bonusTotal 1, gained 10 and boost 10 << 7 >> 10 = 1.
     */
    public static final void applyDrops(Kart kart) {
        int[] items = kart.itemCounts;
        int bonusTotal = 0;
        int coins = 0;
        int prev = messageCount;
        int mask = -1;
        int effect;
        // Drop rule 4 lets only item 14 count and rule 5 only item 15; any other rule counts all
        // items.
        if ((effect = ResourceCache.getPixel(977, stageType, 3)) == 4)
            mask = 16384;
        if (effect == 5)
            mask = 32768;
        for (int i = 0; i < 18; i++) {
            int n;
            if ((n = items[i]) > 0 && (mask & 1 << i) != 0) {
                bonusTotal += ResourceCache.getPixel(970, i, 11) * n;
                coins += ResourceCache.getPixel(970, i, 10) * n;
                if (bonusTotal == 0)
                    bonusTotal = 1;
                boolean hideCount = ResourceCache.getPixel(970, i, 8) != 0;
                kart.hitCounts[i] += n;
                int nameId;
                // Messages are made only for the player; counts above 1 use template 1 unless
                // column 8 hides them.
                if (kart == units[0] && (nameId = ResourceCache.getPixel(970, i, 0)) != -1) {
                    String s = ResourceCache.getText(nameId);
                    if (n > 1 && !hideCount) {
                        ResourceCache.formatText(1, String.valueOf(n), s);
                        addMessage(ResourceCache.getText(1));
                    } else {
                        addMessage(s);
                    }
                }
            }
            items[i] = 0;
        }

        if (kart == units[0]) {
            // A multiplier message appears only above 1, and a coin message only for a positive
            // total.
            if (bonusTotal > 1) {
                ResourceCache.formatText(3, String.valueOf(bonusTotal));
                addMessage(ResourceCache.getText(3));
            }
            if (coins > 0) {
                ResourceCache.formatText(2, String.valueOf(coins));
                addMessage(ResourceCache.getText(2));
            }
            if (prev != messageCount)
                scrollOffset = 0;
        }
        int gained = coins * bonusTotal;
        kart.coins += gained;
        // Boost gains one eighth of the coins gained and stays within 0..256.
        kart.boostCount = GameLoop.clamp(kart.boostCount + (gained << 7 >> 10), 0, 256);
    }

    /**
     * Writes slot messageCount mod 16, so the 17th message replaces the first, and gives it 80
     * timer units.
     */
    private static final void addMessage(String s) {
        int idx = messageCount++ & 0xf;
        messageTimers[idx] = 80;
        messages[idx] = s;
    }

    /**
     * Builds both karts: point positions from table 968, x and y from columns 0 and 1 shifted into
     * 10 fraction bits and column 2 stored in element 6, then chassis and joint constraints are
     * solved. Then creates the view and tracks, reads the chosen bike and rider, and fills stage
     * menus 7 to 11 and menu 26.
     */
    public static final void initBattle() {
        for (int i = 0; i < 2; i++) {
            units[i] = new Kart();
            Kart k2 = units[i];
            k2.tuning = new int[7];
            int count = ResourceCache.getHeight(968);
            k2.points = new int[count][7];
            for (int j = 0; j < count; j++) {
                int[] vertex = k2.points[j];
                int x = ResourceCache.getPixel(968, j, 0);
                int y = ResourceCache.getPixel(968, j, 1);
                int mass = ResourceCache.getPixel(968, j, 2);
                vertex[0] = x << 10;
                vertex[1] = y << 10;
                vertex[6] = mass;
            }

            k2.solveConstraints(k2.chassisSprings, Kart.chassisRods, Kart.chassisHinges);
            k2.solveConstraints(Kart.jointSprings, Kart.jointRods, Kart.jointHinges);
            k2.tempPoints = new int[Kart.frameStride];
        }

        // rebuildView creates trackRenderer, so it must run before initTracks. With no resources loaded it
        // returns early and trackRenderer stays null.
        rebuildView();
        trackRenderer.initTracks();
        markDirty(65535);
        raceBike = Game.getSetting(20);
        raceRider = Game.getSetting(21);
        // Menus 7 to 11 get the stages whose table 978 column 0 is 213 to 217; only menu 11 is
        // reset with flag 1.
        fillSlots(213, 7, 0);
        fillSlots(214, 8, 0);
        fillSlots(215, 9, 0);
        fillSlots(216, 10, 0);
        fillSlots(217, 11, 1);
        // Menu 26 gets one entry per row 0..6 of table 982 plus a closing entry 116.
        for (int i = 0; i < 7; i++)
            Game.addMenuItem(26, ResourceCache.getPixel(982, i, 0), 35, i, 0);

        Game.addMenuItem(26, 116, 3, -1, 0);
    }

    /**
     * Finds the position of the stage's column 0 value among menu 6's items and returns the item
     * id at that position.
     */
    public static int getLevelGroup(int index) {
        int x = Game.indexOfItem(6, ResourceCache.getPixel(978, index, 0));
        return Game.getItemId(6, x);
    }

    /**
     * Resets menu n and adds each of the 47 stages whose column 0 equals level, as type 45 entries
     * (the type checkCondition(6) looks for) carrying the stage index. The label is the title of
     * the matching table 981 row when one exists, else the stage type's name. A closing entry 116
     * is always appended.
     */
    private static void fillSlots(int level, int n, int flag) {
        Game.resetMenu(n, flag);
        for (int i = 0; i < 47; i++) {
            if (ResourceCache.getPixel(978, i, 0) != level)
                continue;
            int j1 = ResourceCache.getPixel(978, i, 1);
            int k2;
            int k = (k2 = ResourceCache.indexOfValue(981, 3, i)) >= 0
                    ? ResourceCache.getPixel(981, k2, 0)
                    : ResourceCache.getPixel(977, j1, 0);
            Game.addMenuItem(n, k, 45, i, 7);
        }

        Game.addMenuItem(n, 116, 3, -1, 0);
    }

    /**
     * Prepares a run of currentStage: picks the unit count, resets the track, message ring, stat
     * cache and each unit, then loads the replay into the player or sets up the ghost and
     * recording. Needs initBattle first, since it uses units[0] and trackRenderer.
     */
    public static final void startBattle(boolean fromMenu) {
        if (fromMenu)
            Game.beginLoading(205);
        int extra = 0;
        ghostData = null;
        // A ghost is loaded only outside replays in two-player mode; a null entry leaves a single
        // unit.
        if (!replaying && twoPlayer) {
            ghostData = Game.ghostReplays[currentStage][0];
        }
        if (ghostData != null)
            extra++;
        unitCount = GameLoop.clamp(extra + 1, 1, 2);
        units[0].setTuning(raceBike);
        units[0].riderIndex = raceRider;
        trackRenderer.resetState();
        introPending = true;
        tickCount = 0;
        countdown = -1;
        setFastForward(false);
        messages = new String[16];
        messageTimers = new byte[16];
        // All units start at checkpoint 0.
        int spawn = trackRenderer.getCheckpoint(0);
        for (int i = 0; i < unitCount; i++) {
            Kart k1 = units[i];
            k1.visible = true;
            k1.ghost = false;
            k1.initLevel(currentStage);
            k1.restartX = spawn;
            k1.resetRace();
            if (mode == 1 && !autoPlay)
                k1.turnLock = true;
        }

        for (int i = 0; i < lastStatValues.length; i++)
            lastStatValues[i] = -1;

        markDirty(65535);
        // Start rule 2 sets each unit's starting score from column 6; (v << 10) / 1024 gives v
        // back, so 90 stays 90.
        switch (ResourceCache.getPixel(977, stageType, 4)) {
            case 2:
                for (int j1 = 0; j1 < unitCount; j1++)
                    units[j1].score = (ResourceCache.getPixel(978, currentStage, 6) << 10) / 1024;

                break;
        }

        Kart player = units[0];
        if (replaying) {
            player.loadState(replayData);
            player.startReplay();
        } else {
            // syncSecondUnit runs after ghostData is assigned, which it reads, and before the
            // ghost loads its state.
            if (twoPlayer && ghostData != null) {
                Kart ghost = units[1];
                ghost.ghost = true;
                syncSecondUnit();
                ghost.loadState(ghostData);
                ghost.startReplay();
            }
            // Opens the stream that onUnitDefeated closes and keeps as stateData; ioMode 1 marks
            // it open.
            if (recording) {
                player.resetRecording();
                player.saveBuffer = new ByteArrayOutputStream();
                player.saveOut = new DataOutputStream(player.saveBuffer);
                player.ioMode = 1;
            }
        }
        // Snaps the camera to the start before the first frame.
        trackRenderer.updateCamera(true);
        refreshHud();
        if (fromMenu)
            Game.endLoading();
    }

    /**
     * Clears the hint, then shows column 2 text of the active table 981 row when a slot is active.
     */
    private static void refreshHud() {
        Game.setHint((String) null);
        if (hasActiveSlot())
            Game.setHint(ResourceCache.getText(ResourceCache.getPixel(981, activeSlot, 2)));
    }

    /**
     * Marks bit 64 only on a real change, so the icon is repainted once.
     */
    static final void setFastForward(boolean on) {
        if (on != fastForward)
            markDirty(64);
        fastForward = on;
    }

    /**
     * With a ghost, setting 8 decides whether the second unit is drawn.
     */
    public static final void syncSecondUnit() {
        if (ghostData != null) {
            units[1].visible = Game.getSetting(8) != 0;
        }
    }

    /**
     * Searches only the live units; an unknown kart gives 0, the player's index.
     */
    public static final int indexOfUnit(Kart a) {
        for (int i = 0, k = unitCount; i < k; i++)
            if (units[i] == a)
                return i;

        return 0;
    }

    /**
     * Returns units[0] whenever unitCount is positive.
     */
    public static final Kart getCurrentUnit() {
        int index = 0;
        if (0 >= unitCount)
            index = unitCount - 1;
        return units[index];
    }

    /**
     * Starts the 30-frame countdown that leads update to showResult and plays sound 56. While the
     * player is recording with ioMode 1, closes its stream, keeps the bytes as stateData, drops
     * the streams and resets ioMode, so later calls leave that data alone; with recordReplay the
     * saved state becomes replayData.
     */
    static final void onUnitDefeated() {
        countdown = 30;
        Game.playSound(56);
        if (recording)
            if (units[0].ioMode == 1) {
                Kart player = units[0];
                if (player.ioMode == 1) {
                    ResourceCache.closeQuietly(player.saveOut);
                    player.stateData = player.saveBuffer.toByteArray();
                    player.saveOut = null;
                    player.saveBuffer = null;
                    player.ioMode = 0;
                }
                if (recordReplay)
                    replayData = player.saveState();
            }
    }

    /**
     * Grades the run and fills the result texts. Table 976 row kind gives the value style (column
     * 0), a multiplier (1), the threshold format (2) and the goal title (3). The score is coins,
     * distance, penalty or the signed score, by kind. A failure text forces a fail; toggles 4 to 6
     * replace the score with a threshold and clear that text.
     */
    private static final void showResult() {
        if (replaying) {
            Game.showScreen(12, false);
            return;
        }
        int kind = ResourceCache.getPixel(977, stageType, 3);
        int thr1 = ResourceCache.getPixel(978, currentStage, 7);
        int thr2 = ResourceCache.getPixel(978, currentStage, 8);
        int thr3 = ResourceCache.getPixel(978, currentStage, 9);
        int format = ResourceCache.getPixel(976, kind, 2);
        int style = ResourceCache.getPixel(976, kind, 0);
        int multiplier = ResourceCache.getPixel(976, kind, 1);
        int goalTitle = ResourceCache.getPixel(976, kind, 3);
        Kart player = units[0];
        int score;
        int shownScore;
        switch (kind) {
            case 1:
            case 4:
            case 5:
                shownScore = score = player.coins;
                break;

            case 2:
                shownScore = score = player.distance;
                break;

            case 3:
                shownScore = score = player.penalty;
                break;

            default:
                shownScore = score = signExtend10(player.score);
                break;
        }
        String valueStr = null;
        // Item stages fail when a required item was never hit; the remaining names become the
        // failure text.
        if (stageType == 4 || stageType == 10) {
            int hitMask = 0;
            for (int i = 0; i < 18; i++)
                if (player.hitCounts[i] > 0)
                    hitMask |= 1 << i;

            StringBuffer buffer = buildItemList(currentStage, hitMask, false);
            if (buffer.length() > 0)
                valueStr = buffer.toString();
        } else if (stageType == 3) {
            int bar = ResourceCache.getPixel(978, currentStage, 10);
            if (signExtend10(player.score) > bar)
                valueStr = formatValue(bar, 0);
        }
        if (GameLoop.isToggled(6)) {
            shownScore = thr3;
            score = thr3;
            valueStr = null;
        } else if (GameLoop.isToggled(5)) {
            shownScore = thr2;
            score = thr2;
            valueStr = null;
        } else if (GameLoop.isToggled(4)) {
            shownScore = thr1;
            score = thr1;
            valueStr = null;
        }
        // 0 = failed, otherwise 1 (best) to 3
        int verdict = 0;
        int scaled;
        // The multiplier lets -1 make lower scores better. With thresholds 100, 80, 60 and
        // multiplier -1, score 70 gives -70, which passes -100 (3) and -80 (2) but not -60, so the
        // verdict is 2.
        if (valueStr == null && (scaled = score * multiplier) >= thr1 * multiplier) {
            verdict = 3;
            if (scaled >= thr2 * multiplier) {
                verdict = 2;
                if (scaled >= thr3 * multiplier)
                    verdict = 1;
            }
        }
        // Text slots 295 and 297 take the goal title and achieved value; 296 gets the failure text
        // or the first threshold.
        String valueLabel = formatValue(shownScore, style);
        ResourceCache.texts[295] = ResourceCache.getText(goalTitle);
        ResourceCache.texts[297] = valueLabel;
        hasSave = false;
        if (verdict == 0) {
            if (valueStr != null) {
                ResourceCache.texts[296] = valueStr;
            } else {
                ResourceCache.texts[296] = formatValue(thr1, format);
            }
            Game.menuSelection[12] = (byte) Game.indexOfItem(12, 219);
        } else {
            String rankName = ResourceCache.getText(ResourceCache.getPixel(972, verdict, 0));
            ResourceCache.texts[298] = rankName;
            // Records the tier for the stage and offers the score to Game.rankScore; only a placed
            // result (not -1) is kept as pending, with the replay attached only in two-player
            // mode.
            applyItem(currentStage, verdict);
            selectedIndex = verdict;
            byte[] replay = null;
            if (twoPlayer && replayData != null)
                replay = replayData;
            boolean success;
            if (success = Game.rankScore(currentStage, shownScore, multiplier) > -1) {
                Game.pendingLevel = currentStage;
                Game.pendingScore = shownScore;
                Game.pendingMultiplier = multiplier;
                Game.pendingReplay = replay;
            }

            hasSave = success;
            if (success)
                ResourceCache.formatText(29, rankName, valueLabel);

            Game.menuSelection[12] = (byte) Game.indexOfItem(12, 220);
        }
        // Screen 17 for a pass, 16 for a fail.
        if (verdict != 0)
            Game.showScreen(17, false);
        else
            Game.showScreen(16, false);
    }

    /**
     * Stores tier (1 best to 3) for level in flag sets 15, 13 or 11, only when it beats the stored
     * one: stored 2 with tier 3 returns early, while tier 1 sets flag 15. Older flags stay set;
     * getItemKind checks the best first.
     */
    public static final void applyItem(int level, int tier) {
        int old = getItemKind(level);
        if (tier == 0 || tier >= old && old != 0)
            return;
        switch (tier) {
            case 1:
                Game.setFlag(15, level);
                return;

            case 2:
                Game.setFlag(13, level);
                return;

            case 3:
                Game.setFlag(11, level);
                return;
        }
    }

    /**
     * Returns the best tier flagged for level, or 0.
     */
    public static final int getItemKind(int level) {
        if (Game.isFlagSet(15, level))
            return 1;
        if (Game.isFlagSet(13, level))
            return 2;
        return Game.isFlagSet(11, level) ? 3 : 0;
    }

    /**
     * Turns code into display text by mode: 0 a time, 1 a plain number, 2 template 41, 3 a rank
     * name for 1 to 3; other modes and codes give null. Mode 0 shows negatives as text 314,
     * otherwise multiplies by 60 into milliseconds and pads minutes, seconds and centiseconds to
     * two digits: code 1500 gives 90000 and minutes "01".
     */
    private static String formatValue(int code, int mode) {
        String result = null;
        switch (mode) {
            case 0: {
                if (code < 0) {
                    result = ResourceCache.getText(314);
                    break;
                }
                int ms = code * 60;
                int min = ms / 60000;
                int sec = GameLoop.getSeconds(ms);
                int cs = GameLoop.getCentiseconds(ms);
                String s2 = min >= 10 ? String.valueOf(min) : (new StringBuffer())
                        .append('0').append(String.valueOf(min)).toString();
                String s3 = sec >= 10 ? String.valueOf(sec) : (new StringBuffer())
                        .append('0').append(String.valueOf(sec)).toString();
                String s4 = cs >= 10 ? String.valueOf(cs) : (new StringBuffer())
                        .append('0').append(String.valueOf(cs)).toString();
                ResourceCache.formatText(42, new String[]{s2, s3, s4});
                result = ResourceCache.getText(42);
                break;
            }

            case 1:
                result = String.valueOf(code);
                break;

            case 2:
                ResourceCache.formatText(41, String.valueOf(code));
                result = ResourceCache.getText(41);
                break;

            case 3:
                switch (code) {
                    case 1:
                        result = ResourceCache.getText(163);
                        break;

                    case 2:
                        result = ResourceCache.getText(162);
                        break;

                    case 3:
                        result = ResourceCache.getText(161);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Applies item i and opens menu 18. Items whose type has 0 in table 975 column 2 apply every
     * time; others only once, tracked by flag set 19. Negative i or a used once-only item returns
     * false.
     */
    public static final boolean tryUseItem(int i) {
        if (i >= 0) {
            if (ResourceCache.getPixel(975, ResourceCache.getPixel(979, i, 1), 2) == 0) {
                applyItemEffect(i);
                Game.openMenu(5, 18);
                return true;
            }
            if (!Game.isFlagSet(19, i)) {
                Game.setFlag(19, i);
                applyItemEffect(i);
                Game.openMenu(5, 18);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the item's message template and copies the result to text slot 301. Type 1 shows the
     * amount from column 2; type 2 unlocks the stage in column 2 via flag 17, which
     * checkCondition(7) tests, and names it as fillSlots does; type 3 stores column 2 in
     * pendingItem and marks flag 22, which checkCondition(18) tests.
     */
    private static final void applyItemEffect(int i) {
        int itemType = ResourceCache.getPixel(979, i, 1);
        int textId = ResourceCache.getPixel(979, i, 0);
        int itemTextId = ResourceCache.getPixel(975, itemType, 0);
        switch (itemType) {
            case 1: {
                int gained = ResourceCache.getPixel(979, i, 2);
                ResourceCache.formatText(itemTextId, String.valueOf(gained));
                break;
            }

            case 2: {
                int level = ResourceCache.getPixel(979, i, 2);
                int unitId = ResourceCache.getPixel(978, level, 1);
                Game.setFlag(17, level);
                int k2;
                int i1 = (k2 = ResourceCache.indexOfValue(981, 3, level)) >= 0
                        ? ResourceCache.getPixel(981, k2, 0)
                        : ResourceCache.getPixel(977, unitId, 0);
                ResourceCache.formatText(itemTextId, ResourceCache.getText(i1));
                break;
            }

            case 3:
                pendingItem = ResourceCache.getPixel(979, i, 2);
                Game.setFlag(22, pendingItem);
                ResourceCache.formatText(itemTextId, ResourceCache.getText(textId));
                break;
        }
        ResourceCache.texts[301] = ResourceCache.getText(itemTextId);
    }

    /**
     * Selects stage unit and fills its detail texts: 87 and 88 the slot title and text (empty
     * without a slot), 85 the stage type name, 299 the rules, template 6 the three thresholds and
     * template 29 the best score or a placeholder. The local mode hides the static field, which
     * stays unchanged.
     */
    public static final void selectLevel(int unit) {
        selectedLevel = unit;
        activeSlot = ResourceCache.indexOfValue(981, 3, unit);
        int craftLevel = ResourceCache.getPixel(978, unit, 1);
        int scoreA = ResourceCache.getPixel(978, unit, 7);
        int scoreB = ResourceCache.getPixel(978, unit, 8);
        int scoreC = ResourceCache.getPixel(978, unit, 9);
        int mode = ResourceCache.getPixel(
                976,
                ResourceCache.getPixel(977, craftLevel, 3), 2
        );
        if (hasActiveSlot()) {
            int titleId = ResourceCache.getPixel(981, activeSlot, 1);
            int descId = ResourceCache.getPixel(981, activeSlot, 2);
            String title = ResourceCache.getText(titleId);
            ResourceCache.texts[87] = title;
            String desc = ResourceCache.getText(descId);
            ResourceCache.texts[88] = desc;
        } else {
            ResourceCache.texts[87] = "";
            ResourceCache.texts[88] = "";
        }

        String craftName = ResourceCache.getText(ResourceCache.getPixel(977, craftLevel, 0));
        ResourceCache.texts[85] = craftName;

        int rulesTextId = ResourceCache.getPixel(977, craftLevel, 2);
        // Type 3 rules take a time from column 10; types 4 and 10 take the full list of required
        // items, named from column 1.
        if (craftLevel == 3) {
            String item = formatValue(ResourceCache.getPixel(978, unit, 10), 0);
            ResourceCache.formatText(rulesTextId, item);
        } else {
            if (craftLevel == 4 || craftLevel == 10) {
                StringBuffer buffer = buildItemList(unit, 0, true);
                ResourceCache.formatText(rulesTextId, buffer.toString());
            }
        }
        String rules = ResourceCache.getText(rulesTextId);
        ResourceCache.texts[299] = rules;

        String[] scores = new String[3];
        scores[0] = formatValue(scoreA, mode);
        scores[1] = formatValue(scoreB, mode);
        scores[2] = formatValue(scoreC, mode);
        ResourceCache.formatText(6, scores);
        ResourceCache.texts[300] = "";
        // checkCondition(9) reads selectedLevel, which was set to unit above, so it tests this
        // unit.
        if (checkCondition(9, unit)) {
            int craftId = ResourceCache.getPixel(978, selectedLevel, 1);
            int kind = ResourceCache.getPixel(977, craftId, 3);
            int numFormat = ResourceCache.getPixel(976, kind, 0);
            int saveTitleId = ResourceCache.getPixel(976, kind, 3);
            String score = formatValue(Game.bestScores[selectedLevel][0], numFormat);
            String scoreTitle = ResourceCache.getText(saveTitleId);
            ResourceCache.formatText(29, scoreTitle, score);
        } else {
            ResourceCache.formatText(29, ResourceCache.getText(164), ResourceCache.getText(314));
        }
    }

    /**
     * Lists the items flagged in the stage's column 10 that are not in hitMask, each followed by a
     * newline. includeIndex picks name column 1 instead of 0. With hitMask 0 every required item
     * is listed; an empty result means all were hit.
     */
    private static StringBuffer buildItemList(int unit, int hitMask, boolean includeIndex) {
        StringBuffer buffer = new StringBuffer();
        int itemBits = ResourceCache.getPixel(978, unit, 10);
        for (int i = 0; i < 18; i++) {
            int bit = 1 << i;
            if ((itemBits & bit) != 0 && (hitMask & bit) == 0) {
                int nameId = ResourceCache.getPixel(970, i, includeIndex ? 1 : 0);
                buffer.append(ResourceCache.getText(nameId));
                buffer.append('\n');
            }
        }
        return buffer;
    }

    /**
     * Relabels each item of menu that has an id: enabled items take column 0 of table for their
     * id, disabled ones text 114. The selection moves to the enabled item whose id equals
     * selectedId, if any.
     */
    public static void refreshSlots(int menu, int table, int style, int selectedId) {
        int itemCount = Game.getItemCount(menu);
        for (int i = 0; i < itemCount; i++) {
            int itemId;
            if ((itemId = Game.getItemId(menu, i)) == -1)
                continue;
            if (Game.isItemEnabled(menu, i)) {
                Game.setItemLabel(menu, i, ResourceCache.getPixel(table, itemId, 0));
                if (selectedId >= 0 && itemId == selectedId)
                    Game.menuSelection[menu] = (byte) i;
            } else {
                Game.setItemLabel(menu, i, 114);
            }
        }

    }

    /**
     * Answers menu conditions for argument j; any case not listed is true. 7: stage j below 47 is
     * unlocked by flag 17 or toggle 1. 6: menu j holds a type 45 entry passing 7. 8: a later stage
     * passes 7. 9: the selected stage has a tier. 17: toggle 2 or more than one bit in setting 22.
     * 18: toggle 2 or flag 22 for j.
     */
    public static final boolean checkCondition(int i, int j) {
        switch (i) {
            case 7:
                if (j < 47
                        && (GameLoop.isToggled(1)
                        || Game.isFlagSet(17, j)))
                    return true;
                return false;
            case 12:
                return true;
            case 15:
                if (!replaying)
                    return true;
                return false;
            case 13:
                if (replayData != null)
                    return true;
                return false;
            case 11:
                if (!introPending)
                    return true;
                return false;
            case 14:
                return replaying;
            case 16:
                if (ghostData != null)
                    return true;
                return false;
            case 8:
                if (nextAvailable(currentStage) > -1)
                    return true;
                return false;
            case 9:
                if (getItemKind(selectedLevel) != 0)
                    return true;
                return false;
            case 6: {
                for (int k = 0, l = Game.getItemCount(j); k < l; k++)
                    if (Game.getItemType(j, k) == 45 && checkCondition(7, Game.getItemId(j, k)))
                        return true;

                return false;
            }
            case 17: {
                int k = Game.getSetting(22);
                if (GameLoop.isToggled(2) || GameLoop.bitCount(k) > 1)
                    return true;
                return false;
            }
            case 18:
                if (!GameLoop.isToggled(2) && !Game.isFlagSet(22, j))
                    return false;
                return true;
            case 19:
                return true;
        }
        return true;
    }

    /**
     * Returns the first stage after currentId that passes checkCondition(7), or -1; the scan stops
     * before 47.
     */
    public static final int nextAvailable(int currentId) {
        for (int id = currentId + 1; id < 47; id++)
            if (checkCondition(7, id))
                return id;

        return -1;
    }

    /**
     * Paints menu backgrounds only when Game.menuStyle is nonzero: fills the current clip, darkens
     * the header and the band from 4 above the menu down, draws image 12 for most screens and then
     * a right edge strip.
     */
    public static final void drawBackground(Graphics g, int sel) {
        if (Game.menuStyle != 0) {
            int max = GameLoop.getHeight();
            int w = GameLoop.getWidth();
            GameLoop.graphics.setColor(0xFF500000);
            GameLoop.graphics.fillRect(GameLoop.graphics.getClipX(),
                    GameLoop.graphics.getClipY(),
                    GameLoop.graphics.getClipWidth(),
                    GameLoop.graphics.getClipHeight());
            int top = Game.headerHeight;
            int bot = GameLoop.getMenuY() - 4;
            g.setColor(0xFF420000);
            g.fillRect(0, 0, w, top);
            g.fillRect(0, bot, w, max - bot);
            boolean showBase = true;
            // These screens hide image 12.
            switch (sel) {
                case 3:
                case 5:
                case 16:
                case 17:
                    showBase = false;
                    break;

                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    showBase = false;
                    break;
            }
            if (showBase)
                GameLoop.drawImageAnchored(12, 0, GameLoop.getMenuY(), 36);
            // right edge strip: one vertical line per pixel column of image 11
            int ew = ResourceCache.getWidth(11);
            int col = 0;
            // Takes the first ew ints of resource 11 as column colours; a 0 leaves its column
            // unpainted.
            int[] pixels = ResourceCache.getIntArray(11);
            for (int px = w - ew; px < w; px++) {
                int v;
                if ((v = pixels[col++]) != 0) {
                    g.setColor(v);
                    g.drawLine(px, top, px, bot);
                }
            }

        }
    }

    /**
     * Animates two images in from opposite sides: the front one, the bike when forward, heads to a
     * target at top left and the back one to bottom right. The translation is removed for drawing
     * and restored after. With instant the positions are only reset and nothing is drawn.
     */
    public static final void drawBikeAndRider(Graphics g, boolean forward, boolean instant) {
        int tx = 0;
        int ty = 0;
        if (g != null) {
            tx = g.getTranslateX();
            ty = g.getTranslateY();
            g.translate(-tx, -ty);
        }
        int top = Game.headerHeight + 4;
        int bottom = Game.getContentBottom();
        int resA = ResourceCache.getPixel(971, shownBike, 1);
        int resB = ResourceCache.getPixel(984, shownRider, 1);
        int resFront;
        int resBack;
        if (forward) {
            resFront = resA;
            resBack = resB;
        } else {
            resFront = resB;
            resBack = resA;
        }
        int space = bottom - top;
        int hFront = ResourceCache.getHeight(resFront);
        int hBack = ResourceCache.getHeight(resBack);
        // The left target is 60/1024 of the width in, 14 on a 240-wide screen; the right target
        // leaves 50/1024, 11 pixels, plus the image width.
        int leftX = GameLoop.getWidth() * 60 >> 10;
        // Vertical targets sit a quarter of the spare height in from the top or bottom, clamped to
        // stay inside.
        int leftY = top + (space - hFront >> 2);
        if (leftY < top)
            leftY = top;
        int rightX = GameLoop.getWidth() - ResourceCache.getWidth(resBack) - (GameLoop.getWidth() * 50 >> 10);
        int rightY = bottom - hBack - (space - hBack >> 2);
        if (rightY > bottom - hBack)
            rightY = bottom - hBack;
        int leftXFixed = leftX << 10;
        int leftYFixed = leftY << 10;
        int rightXFixed = rightX << 10;
        int rightYFixed = rightY << 10;
        // The front image starts one image width left of its target and the back image one image
        // height above the screen.
        if (instant) {
            camX = leftXFixed - (ResourceCache.getWidth(resFront) << 10);
            camY = leftYFixed;
            panX = rightXFixed;
            panY = -(ResourceCache.getHeight(resBack) << 10);
        } else if (forward) {
            // Each call covers a quarter of the remaining distance, as << 8 >> 10 multiplies by
            // 256/1024: from 0 toward 14336 the first step is 3584, 3.5 pixels.
            camX += leftXFixed - camX << 8 >> 10;
            camY += leftYFixed - camY << 8 >> 10;
            panX += rightXFixed - panX << 8 >> 10;
            panY += rightYFixed - panY << 8 >> 10;
            GameLoop.drawImageAt(resB, panX >> 10, panY >> 10);
            GameLoop.drawImageAt(ResourceCache.getPixel(971, shownBike, 2), camX >> 10, camY >> 10);
            GameLoop.drawImageAt(resA, camX >> 10, camY >> 10);
        } else {
            camX += rightXFixed - camX << 8 >> 10;
            camY += rightYFixed - camY << 8 >> 10;
            panX += leftXFixed - panX << 8 >> 10;
            panY += leftYFixed - panY << 8 >> 10;
            GameLoop.drawImageAt(resA, camX >> 10, camY >> 10);
            GameLoop.drawImageAt(ResourceCache.getPixel(984, shownRider, 2), panX >> 10, panY >> 10);
            GameLoop.drawImageAt(resB, panX >> 10, panY >> 10);
        }
        if (g != null)
            g.translate(tx, ty);
    }

    public static void drawLabel(Graphics g, int y, int right, int sIdx) {
        drawTextAt(g, y, right, ResourceCache.getText(sIdx));
    }

    /**
     * Ends the text at right in the bold font, but never starts it left of x = 2, so long text is
     * pushed right.
     */
    public static void drawTextAt(Graphics g, int y, int right, String s) {
        int px = right - FontWidths.stringWidth(GameLoop.boldFont, s);
        if (px < 2)
            px = 2;
        GameLoop.drawText(g, GameLoop.boldFont, 0xFFEEA000, s, px, y, 0x14);
    }

    /**
     * Sizes the 3D view to the screen minus the 30-pixel panel band: sets the clip, reallocates
     * pixel buffers on a size change, sets the camera's projection scales and frustum planes,
     * fills the 1024-entry DrawState pool once and loads the sprite table. Later calls keep the
     * renderer and refresh the hint.
     */
    public static final void rebuildView() {
        // Without loaded resources nothing is built, trackRenderer included.
        if (ResourceCache.resourceCount == 0)
            return;
        if (trackRenderer == null) {
            trackRenderer = new TrackRenderer();
        } else {
            refreshHud();
        }
        int width = GameLoop.getWidth();
        int height = GameLoop.getHeight();
        height -= 30;
        TrackRenderer tf = trackRenderer;
        if (tf.buffer == null)
            tf.buffer = new SceneBuffer();
        ResourceCache.setRect(tf.spriteTemp, 0, 0, width, height);
        SceneBuffer sbuf = tf.buffer;
        ResourceCache.setRect(sbuf.viewBounds, 0, 0, width, height);
        ResourceCache.setRect(sbuf.clipRect, 0, 0, width, height);
        ResourceCache.intersectRect(sbuf.clipRect, sbuf.viewBounds);
        Rasterizer.setClipRect(sbuf.clipRect);
        sbuf.viewX = 0;
        sbuf.viewY = 0;
        // The pixel and background buffers are reallocated only when the size changes.
        if (sbuf.pixels == null || width != sbuf.width || height != sbuf.height) {
            sbuf.width = width;
            sbuf.height = height;
            sbuf.pixels = new int[width * height];
            Rasterizer.allocateScanlines(sbuf.height);
            sbuf.backgroundRows = new int[sbuf.width << 2];
        }
        if (sbuf.camera == null)
            sbuf.camera = new Camera();
        Camera camera = sbuf.camera;
        camera.viewX = sbuf.width;
        camera.viewY = sbuf.height;
        // Half the focal length is the x scale, and the y scale follows the aspect in 10-bit fixed
        // point: a 240 by 290 view gives aspect (290 << 10) / 240 = 1237. The projection scales
        // divide the view size, shifted 20 bits, by twice these.
        int halfFocal = camera.focalLength >> 1;
        int aspect = (sbuf.height << 10) / sbuf.width;
        camera.xAxisScale = halfFocal;
        camera.yAxisScale = halfFocal * aspect >> 10;
        camera.xProjScale = (camera.viewX << 20) / (2 * camera.xAxisScale);
        camera.yProjScale = (camera.viewY << 20) / (2 * camera.yAxisScale);
        // frustum side planes: left, right, bottom, top
        camera.localPoints[0].set(-1024, 0, camera.xAxisScale);
        camera.localPoints[0].normalize();
        camera.localPoints[1].set(1024, 0, camera.xAxisScale);
        camera.localPoints[1].normalize();
        camera.localPoints[3].set(0, 1024, camera.yAxisScale);
        camera.localPoints[3].normalize();
        camera.localPoints[2].set(0, -1024, camera.yAxisScale);
        camera.localPoints[2].normalize();
        // Elements 4 and 5 are the +Z and -Z planes.
        camera.localPoints[4].copyFrom(Vector3.UNIT_Z);
        camera.localPoints[5].copyFrom(Vector3.NEG_UNIT_Z);
        sbuf.polyScale = 1;
        // A null slot 0 means the pool was never filled.
        if (sbuf.polys[0] == null)
            for (int i = 0; i < 1024; i++)
                sbuf.polys[i] = new DrawState();

        sbuf.spriteTable = ResourceCache.getIntArray(727);
    }

}
