package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's own flow, all static: the loading screen, the screens and menus, the saved settings,
 * the race with its results, best scores and ghosts, pause, cheats, sound and the more-games link.
 * Mode 0 loads, 1 shows a screen, 2 runs a race.
 *
 * Screens and menus share one id space, the groups of the type-7 resource (src/main/data/menus.txt):
 * groupHeaders rows are 6 bytes: title text id (big-endian short), menuStyle, left and right soft key
 * row (-1 none), back target (a group, -1 the level list last used, -2 the race). groupEntries rows
 * are 7 bytes: label text id (big-endian short), type (the action run on select), id, condition
 * (PhysicsWorld.checkCondition, 0 always), arg (an option's row of dataPairs), one unused byte.
 * dataBytes holds the default of each settings int; dataPairs the value labels (off, on) of an
 * option as text ids in signed bytes. Soft key rows carry their action in byte 3: 1 select, 2 back,
 * 3 pause.
 */
final class Game {
    static int mode;
    static String linkUrl;
    static boolean reloadRequested;
    static int loadTotal;
    static int loadCount;
    static int activeId = -1;
    static byte[] dataBytes;
    static byte[][] dataPairs;
    static byte[][] groupHeaders;
    static byte[][][] groupEntries;
    static byte[] menuSelection;
    static byte[] slotStates;
    static int menuStyle;
    static int headerHeight;
    static int[][] bestScores;
    static byte[][][] ghostReplays;
    static int pendingLevel = -1;
    static int pendingScore;
    static int pendingMultiplier;
    static byte[] pendingReplay;
    // the screen shown in mode 1, -1 in a race
    static int group = -1;

    // Item types: the action run when an item is chosen.
    private static final int OPEN = 1, RETURN = 2, BACK = 3, TOGGLE = 4, START = 5, RETRY = 6, NEXT = 7,
            REPLAY = 8, RESUME = 9, QUIT = 10, LINK = 11, EXIT = 12, STOP_REPLAY = 13, BIKE = 14, RIDER = 15,
            LEVEL = 45;
    private static final int LEVELS = 47;
    private static final int RANKS = 3;
    // an empty best-score slot, beaten by any score
    private static final int EMPTY = Integer.MIN_VALUE;

    private static int[] settings;
    private static int[][] itemLabels;
    private static int[][] itemTypes;
    private static int[][] itemIds;
    private static int[][] itemConds;
    private static int[][] itemArgs;
    private static int[] itemCounts;
    private static final int[] shown = new int[48];
    private static int leftKey = -1;
    private static int rightKey = -1;
    private static int listGroup = 7;
    private static int savedGroup = 1;
    private static int pendingAction;
    private static int pendingId;
    private static int messageText = -1;
    private static int loadingText = -1;
    private static String hint;
    private static boolean loadStarted;
    private static int crashFrames;
    private static final Player[] players = new Player[4];
    private static int playing = -1;

    private Game() {}

    static final void update() {
        // Read once and cleared, so each event is handled in one frame at most.
        int ev = GameLoop.eventFlags;
        GameLoop.eventFlags = 0;
        if (mode == 0) {
            if (!loadStarted) {
                loadStarted = true;
                // Until the menu data gives the defaults, settings holds what slot 0 had, or null.
                settings = ResourceCache.loadRecordInts(0);
                ResourceCache.takeStoreError();
                String locale = System.getProperty("microedition.locale");
                // A locale such as "en-US" becomes "EN"; without one the English texts load.
                ResourceCache.loadLanguage(locale != null && locale.length() >= 2 ? locale.substring(0, 2).toUpperCase() : "EN");
                ResourceCache.openResources();
                return;
            }
            // A few resources per frame keep the progress bar moving; onResourcesLoaded ends mode 0.
            long end = System.currentTimeMillis() + 30;
            // Stops after 30 ms, when loading ends, or once onResourcesLoaded has switched the
            // mode.
            while (mode == 0 && ResourceCache.loadNextResource() && System.currentTimeMillis() < end) {
            }
            return;
        }
        if (mode == 2) {
            // 393216 is 131072 | 262144, either soft key; in a race both open pause menu 13.
            if ((ev & 393216) != 0) {
                openGroup(13);
                return;
            }
            PhysicsWorld.update();
            // With the line crossed (mode 1) a crash is final, as turnLock holds the respawn, so the
            // run ends here once the fall has played.
            Kart k = PhysicsWorld.units[0];
            if (mode == 2 && PhysicsWorld.mode == 1 && k.turnLock && !k.isActive() && !k.stopped) {
                // The run ends on the 40th frame of the fall, once.
                if (++crashFrames == 40) {
                    k.stop();
                    PhysicsWorld.onUnitDefeated();
                }
            } else {
                crashFrames = 0;
            }
            return;
        }
        int m = itemsOf(group);
        if (GameLoop.consumeKey(129))
            move(m, -1);
        else if (GameLoop.consumeKey(8196))
            move(m, 1);
        if (group == 3 || group == 5) {
            // Either side flips between the bike and the rider screen.
            int delta = GameLoop.consumeRight() ? 1 : GameLoop.consumeLeft() ? -1 : 0;
            if (delta != 0 && PhysicsWorld.canUseSlot(group))
                PhysicsWorld.applyChoice(group, delta);
            followChoice();
        }
        int action = 0;
        if (GameLoop.consumeKey(1040))
            action = 1;
        // Soft keys override the select key; only actions 1 and 2 do anything here.
        if ((ev & 131072) != 0 && leftKey >= 0)
            action = GameLoop.menuEntries[leftKey][3];
        if ((ev & 262144) != 0 && rightKey >= 0)
            action = GameLoop.menuEntries[rightKey][3];
        if (action == 1) {
            int i = menuSelection[m];
            // A highlighted locked item does nothing.
            if (i >= 0 && i < itemCounts[m] && isItemEnabled(m, i))
                choose(itemTypes[m][i], itemIds[m][i]);
        } else if (action == 2) {
            choose(BACK, -1);
        }
    }

    static final void draw(Graphics g) {
        int w = GameLoop.getWidth();
        int h = GameLoop.getHeight();
        if (mode == 0) {
            // The fonts are not loaded yet, so the loading screen is a bar only.
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            int bw = w - 40;
            g.setColor(0xFFFED803);
            g.drawRect(20, h >> 1, bw, 7);
            if (loadTotal > 0)
                g.fillRect(22, (h >> 1) + 2, (bw - 3) * loadCount / loadTotal, 4);
            return;
        }
        if (mode == 2)
            drawRace(g);
        else
            drawMenu(g, w, h);
        if (loadingText >= 0) {
            int fh = FontWidths.fontHeight(GameLoop.smallFont);
            g.setColor(0xFF420000);
            // Shift binds looser than minus, so h - fh >> 1 is (h - fh) / 2: 98 for h 208 and fh
            // 12.
            g.fillRect(0, (h - fh >> 1) - 6, w, fh + 12);
            drawString(g, GameLoop.smallFont, -1, ResourceCache.getText(loadingText), w >> 1, h - fh >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawRace(Graphics g) {
        Kart k = PhysicsWorld.units[0];
        PhysicsWorld.trackRenderer.renderScene(g, false);
        PhysicsWorld.drawPanel(g, k);
        int fh = FontWidths.fontHeight(GameLoop.smallFont);
        PhysicsWorld.drawUnitStatus(g, k, 4);
        PhysicsWorld.drawUnitRow(k, 0, 2 * fh + 14);
        PhysicsWorld.drawMessages(g);
        if (PhysicsWorld.introPending) {
            int y = drawLines(g, ResourceCache.getText(PhysicsWorld.replaying ? 351 : 350), GameLoop.getHeight() / 3, 0xFFFED803);
            drawLines(g, hint, y + 4, -1);
        }
    }

    private static void drawMenu(Graphics g, int w, int h) {
        int m = itemsOf(group);
        int sel = menuSelection[m];
        int selId = sel >= 0 && sel < itemCounts[m] ? itemIds[m][sel] : -1;
        if (menuStyle != 0) {
            PhysicsWorld.drawBackground(g, group);
        } else {
            g.setColor(0xFF420000);
            g.fillRect(0, 0, w, h);
            // Any failure in these renderers leaves the plain filled background.
            try {
                if (group == 13) {
                    // The paused race stays behind its menu.
                    PhysicsWorld.markDirty(65535);
                    drawRace(g);
                } else if (group == 26) {
                    PhysicsWorld.trackRenderer.renderModel(g, ResourceCache.getPixel(982, selId < 0 ? 0 : selId, 2));
                } else {
                    PhysicsWorld.trackRenderer.paintIdle(g, group >= 7 && group <= 11 && selId >= 0 ? selId : PhysicsWorld.selectedLevel);
                }
            } catch (Throwable t) {
            }
            g.setColor(0xFF420000);
            g.fillRect(0, 0, w, headerHeight);
        }
        int y = headerHeight + 4;
        switch (group) {
            case 3:
            case 5:
                PhysicsWorld.drawBikeAndRider(g, group == 3, false);
                break;
            case 4:
                y = drawLines(g, ResourceCache.texts[87], y, 0xFFFED803);
                y = drawLines(g, ResourceCache.texts[88], y, -1);
                y = drawLines(g, ResourceCache.texts[299], y + 2, -1);
                y = drawLines(g, ResourceCache.texts[6], y + 2, -1);
                drawLines(g, ResourceCache.texts[29], y + 2, 0xFFFED803);
                break;
            case 16:
            case 17:
                y = drawLines(g, ResourceCache.texts[295], y, 0xFFFED803);
                y = drawLines(g, ResourceCache.texts[297], y, -1);
                if (group == 16) {
                    drawLines(g, ResourceCache.texts[296], y + 2, -1);
                } else {
                    y = drawLines(g, ResourceCache.texts[298], y + 2, 0xFFFED803);
                    if (PhysicsWorld.hasSave)
                        drawLines(g, ResourceCache.texts[29], y, -1);
                }
                break;
            case 18:
                drawLines(g, ResourceCache.texts[301], y, -1);
                break;
            case 14:
                drawLines(g, ResourceCache.getText(messageText), y, -1);
                break;
        }
        drawString(g, GameLoop.boldFont, 0xFFEEA000, ResourceCache.getText(ResourceCache.readShortAt(groupHeaders[group], 0)), w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        // The items: a list under the title, or at most five rows at the bottom of a screen that
        // shows something of its own; the highlight scrolls the rows.
        int lh = FontWidths.fontHeight(GameLoop.smallFont) + 4;
        int n = 0;
        int pos = 0;
        for (int i = 0; i < itemCounts[m]; i++) {
            if (isShown(m, i)) {
                if (i == sel)
                    pos = n;
                shown[n++] = i;
            }
        }
        int top = headerHeight + 4;
        int bottom = getContentBottom();
        int rows = (bottom - top) / lh;
        // Groups 1, 2, 6 and 7 to 11 are plain lists using the whole height; other screens keep at
        // most five rows at the bottom.
        boolean content = group != 2 && group != 6 && (group < 7 || group > 11) && group != 1;
        if (content && rows > 5)
            rows = 5;
        if (rows > n)
            rows = n;
        y = content ? bottom - rows * lh : top;
        int right = w - ResourceCache.getWidth(11) - 6;
        // The window stays at the top until the highlight passes it, then keeps it on the last
        // row: 5 rows with the highlight at 7 show rows 3 to 7.
        for (int k = pos < rows ? 0 : pos - rows + 1, end = k + rows; k < end; k++) {
            int i = shown[k];
            if (i == sel) {
                g.setColor(0xFF803000);
                g.fillRect(4, y, right - 2, lh - 1);
            }
            drawString(g, GameLoop.smallFont, i == sel ? 0xFFFED803 : -1, ResourceCache.getText(itemLabels[m][i]), 8, y + 2, Graphics.TOP | Graphics.LEFT);
            // A toggle shows label 0 or 1 of its dataPairs row, by whether the setting is nonzero.
            if (itemTypes[m][i] == TOGGLE)
                PhysicsWorld.drawTextAt(g, y + 2, right, ResourceCache.getText(dataPairs[itemArgs[m][i]][settings[itemIds[m][i]] != 0 ? 1 : 0]));
            else if (!isItemEnabled(m, i) && itemTypes[m][i] != BIKE)
                PhysicsWorld.drawLabel(g, y + 2, right, 114);
            y += lh;
        }
    }

    private static void drawString(Graphics g, Font font, int colour, String s, int x, int y, int anchor) {
        if (s != null)
            GameLoop.drawText(g, font, colour, s, x, y, anchor);
    }

    /**
     * Draws s centred, broken at '\n' and wrapped at spaces to the screen width; returns the y
     * under the last line.
     */
    private static int drawLines(Graphics g, String s, int y, int colour) {
        if (s == null)
            return y;
        Font f = GameLoop.smallFont;
        int w = GameLoop.getWidth() - 16;
        int len = s.length();
        int start = 0;
        while (start < len) {
            int end = start;
            int cut = -1;
            // Extends the line while it fits, remembering the last space as the break point.
            while (end < len && s.charAt(end) != '\n' && FontWidths.stringWidthRange(f, s, start, end + 1 - start) <= w) {
                if (s.charAt(end) == ' ')
                    cut = end;
                end++;
            }
            // A line that ran out of room breaks at its last space, unless no space lies after
            // start.
            if (end < len && s.charAt(end) != '\n' && cut > start)
                end = cut;
            // A character wider than the line still takes a line of its own, so the loop always
            // advances.
            if (end == start && s.charAt(end) != '\n')
                end++;
            drawString(g, f, colour, s.substring(start, end), GameLoop.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += FontWidths.fontHeight(f) + 2;
            // The break character is dropped; two newlines in a row give a blank row.
            start = end < len && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        return y;
    }

    // Screens 16 and 17 list the items of menu 12, as showResult expects.
    private static int itemsOf(int g) {
        return g == 16 || g == 17 ? 12 : g;
    }

    // Unmet items are left out, except levels, groups and bikes, which show as locked.
    private static boolean isShown(int m, int i) {
        int type = itemTypes[m][i];
        return type == LEVEL || type == OPEN || type == BIKE || isItemEnabled(m, i);
    }

    private static void move(int m, int delta) {
        // Walks towards delta, skipping hidden items; no wrap, and the selection stays if none is
        // found.
        for (int i = menuSelection[m] + delta; i >= 0 && i < itemCounts[m]; i += delta) {
            if (isShown(m, i)) {
                menuSelection[m] = (byte) i;
                return;
            }
        }
    }

    // The bike and rider art follows the highlighted entry.
    private static void followChoice() {
        int i = menuSelection[group];
        int id = i >= 0 && i < itemCounts[group] ? itemIds[group][i] : -1;
        // With Back highlighted (id -1) the art shows the saved choice.
        PhysicsWorld.shownBike = group == 3 && id >= 0 ? id : getSetting(20);
        PhysicsWorld.shownRider = group == 5 && id >= 0 ? id : getSetting(21);
    }

    static final void openMenu(int transition, int g) {
        // transition: 5 a reward, 6 and 7 a flip right or left; screens change at once here.
        openGroup(g);
    }

    static final void showScreen(int g, boolean firstItem) {
        // A medal opens the next level of table 978; row L of 979 is level L's own reward, given
        // when the result screen is left.
        if (g == 17 && PhysicsWorld.currentStage + 1 < LEVELS)
            setFlag(17, PhysicsWorld.currentStage + 1);
        if (firstItem)
            menuSelection[itemsOf(g)] = 0;
        // Keys held in the race (throttle) must not choose an item.
        GameLoop.resetInputState();
        openGroup(g);
    }

    private static void openGroup(int g) {
        mode = 1;
        group = g;
        byte[] header = groupHeaders[g];
        menuStyle = header[2];
        headerHeight = FontWidths.fontHeight(GameLoop.boldFont) + 8;
        leftKey = header[3];
        rightKey = header[4];
        GameLoop.setMenuItems(leftKey, rightKey);
        int m = itemsOf(g);
        int sel = menuSelection[m];
        // A stale or hidden selection moves to the first shown item, or stays -1 if none is shown.
        if (sel < 0 || sel >= itemCounts[m] || !isShown(m, sel)) {
            menuSelection[m] = -1;
            move(m, 1);
        }
        if (g == 3 || g == 5) {
            followChoice();
            // Coming from the other choice screen (state 2, set by applyChoice) the art slides
            // over; from anywhere else it starts afresh.
            if (slotStates[3] != 2 && slotStates[5] != 2)
                PhysicsWorld.drawBikeAndRider(null, g == 3, true);
            slotStates[3] = slotStates[5] = 0;
            slotStates[g] = 1;
        }
        PhysicsWorld.markDirty(65535);
    }

    private static void choose(int type, int id) {
        // Leaving a result screen keeps its score, then gives the level's reward, whose screen runs
        // the chosen action after it.
        if (group == 16 || group == 17) {
            // Back from a result goes to the level list last used.
            if (type == BACK) {
                type = OPEN;
                id = listGroup;
            }
            // Kept so RETURN from message screen 14, or the reward screen, can run the choice
            // later.
            pendingAction = type;
            pendingId = id;
            // commitScores clears pendingLevel, so a second call saves nothing and returns true.
            if (!commitScores()) {
                showMessage(0, 1);
                openGroup(14);
                return;
            }
            int level = PhysicsWorld.currentStage;
            // A reward taken shows its own screen; the chosen action waits in pendingAction.
            if (group == 17 && level < ResourceCache.getHeight(979) && PhysicsWorld.tryUseItem(level)) {
                refreshChoices();
                return;
            }
        }
        switch (type) {
            case OPEN:
                if (id >= 7 && id <= 11)
                    listGroup = id;
                openGroup(id);
                break;
            case RETURN:
                messageText = -1;
                choose(pendingAction, pendingId);
                break;
            case BACK: {
                int back = groupHeaders[group][5];
                if (back == -2)
                    resume();
                else
                    openGroup(back < 0 ? listGroup : back);
                break;
            }
            case TOGGLE:
                // Toggling writes 0 or 1, whatever nonzero value was stored.
                settings[id] = settings[id] != 0 ? 0 : 1;
                saveSettings();
                // Either way the tune playing stops.
                if (id == 1)
                    stopSound();
                if (id == 8)
                    PhysicsWorld.syncSecondUnit();
                break;
            case START:
                startRace(PhysicsWorld.selectedLevel, false);
                break;
            case RETRY:
                startRace(PhysicsWorld.currentStage, false);
                break;
            case NEXT: {
                int next = PhysicsWorld.nextAvailable(PhysicsWorld.currentStage);
                listGroup = PhysicsWorld.getLevelGroup(next);
                PhysicsWorld.selectLevel(next);
                openGroup(4);
                break;
            }
            case REPLAY:
                startRace(PhysicsWorld.currentStage, true);
                break;
            case RESUME:
                resume();
                break;
            case QUIT:
                stopSound();
                openGroup(listGroup);
                break;
            case STOP_REPLAY:
                stopSound();
                openGroup(12);
                break;
            case LINK:
                // GameLoop.run leaves the loop, frees the cache and opens the address.
                linkUrl = ResourceCache.getText(318);
                reloadRequested = true;
                GameLoop.threadAlive = false;
                break;
            case EXIT:
                saveSettings();
                GameLoop.running = false;
                break;
            case BIKE:
                settings[20] = id;
                PhysicsWorld.raceBike = id;
                saveSettings();
                PhysicsWorld.refreshSlots(3, 971, 0, id);
                if (PhysicsWorld.canUseSlot(3))
                    PhysicsWorld.applyChoice(3, 1);
                break;
            case RIDER:
                settings[21] = id;
                PhysicsWorld.raceRider = id;
                saveSettings();
                PhysicsWorld.refreshSlots(5, 984, 0, id);
                // After a rider is chosen, the rider screen's back target opens.
                openGroup(groupHeaders[5][5]);
                break;
            case LEVEL:
                PhysicsWorld.selectLevel(id);
                openGroup(4);
                break;
        }
    }

    private static void resume() {
        mode = 2;
        group = -1;
        // No left soft key in a race; the right one shows soft key row 2.
        GameLoop.setMenuItems(-1, 2);
        GameLoop.resetInputState();
        PhysicsWorld.markDirty(65535);
    }

    /**
     * Sets the race state that PhysicsWorld reads, loads the level and starts it. Stages whose
     * score kind is 3 (the distance past a line) run PhysicsWorld mode 1, the line being row 1 of
     * the level's start table.
     */
    private static void startRace(int level, boolean replay) {
        stopSound();
        int stage = ResourceCache.getPixel(978, level, 1);
        PhysicsWorld.currentStage = level;
        PhysicsWorld.stageType = stage;
        PhysicsWorld.mode = ResourceCache.getPixel(977, stage, 3) == 3 ? 1 : 0;
        PhysicsWorld.autoPlay = true;
        PhysicsWorld.twoPlayer = true;
        PhysicsWorld.recording = true;
        PhysicsWorld.recordReplay = true;
        PhysicsWorld.replaying = replay;
        // A replay keeps the last recorded run in replayData.
        if (!replay)
            PhysicsWorld.replayData = null;
        PhysicsWorld.raceBike = PhysicsWorld.shownBike = getSetting(20);
        PhysicsWorld.raceRider = PhysicsWorld.shownRider = getSetting(21);
        PhysicsWorld.bonus = 0;
        pendingLevel = -1;
        PhysicsWorld.trackRenderer.setLevel(level);
        int starts = ResourceCache.getPixel(978, level, 3);
        // Row 1 of the start table is the line when it exists; otherwise checkpoint 0 is used.
        PhysicsWorld.lineX = starts >= 0 && ResourceCache.getHeight(starts) > 1
                ? PhysicsWorld.trackRenderer.getCheckpoint(1) : PhysicsWorld.trackRenderer.getCheckpoint(0);
        // The HUD marks the line in mode 1; a marker far left of the level draws none.
        PhysicsWorld.markerX = PhysicsWorld.mode == 1 ? PhysicsWorld.lineX : -(1 << 30);
        PhysicsWorld.startBattle(true);
        crashFrames = 0;
        resume();
    }

    static final void beginLoading(int textId) {
        loadingText = textId;
        GameLoop.paint();
    }

    static final void endLoading() {
        loadingText = -1;
        PhysicsWorld.markDirty(65535);
    }

    static final void setHint(String s) {
        hint = s;
    }

    static final int getContentBottom() {
        return GameLoop.getMenuY() - 4;
    }

    // Menus: fixed items come from groupEntries; the lists 3, 5, 7-11 and 26 are filled in code.

    static final void resetMenu(int menu, int flag) {
        // Menu 11 passes flag 1; all lists behave alike here.
        itemCounts[menu] = 0;
        menuSelection[menu] = 0;
    }

    static final void addMenuItem(int menu, int label, int type, int id, int cond) {
        // No bounds check: a menu holds at most 48 items, the size of these arrays and of shown.
        int i = itemCounts[menu]++;
        itemLabels[menu][i] = label;
        itemTypes[menu][i] = type;
        itemIds[menu][i] = id;
        itemConds[menu][i] = cond;
        itemArgs[menu][i] = 0;
    }

    static final int getItemCount(int menu) {
        return itemCounts[menu];
    }

    static final int getItemId(int menu, int i) {
        return itemIds[menu][i];
    }

    static final int getItemType(int menu, int i) {
        return itemTypes[menu][i];
    }

    static final boolean isItemEnabled(int menu, int i) {
        return PhysicsWorld.checkCondition(itemConds[menu][i], itemIds[menu][i]);
    }

    static final void setItemLabel(int menu, int i, int textId) {
        itemLabels[menu][i] = textId;
    }

    static final int indexOfItem(int menu, int label) {
        for (int i = 0; i < itemCounts[menu]; i++)
            if (itemLabels[menu][i] == label)
                return i;
        return -1;
    }

    private static void buildMenus() {
        int n = groupHeaders.length;
        itemLabels = new int[n][48];
        itemTypes = new int[n][48];
        itemIds = new int[n][48];
        itemConds = new int[n][48];
        itemArgs = new int[n][48];
        itemCounts = new int[n];
        menuSelection = new byte[n];
        slotStates = new byte[n];
        for (int g = 0; g < n; g++) {
            for (int i = 0; i < groupEntries[g].length; i++) {
                byte[] e = groupEntries[g][i];
                // Fixed entries come first; buildChoices appends to menus 3 and 5 after any fixed
                // ones.
                addMenuItem(g, ResourceCache.readShortAt(e, 0), e[2], e[3], e[4]);
                itemArgs[g][i] = e[5];
            }
        }
    }

    // The bike and rider lists, one entry per row of tables 971 and 984.
    private static void buildChoices() {
        for (int i = 0; i < ResourceCache.getHeight(971); i++)
            addMenuItem(3, ResourceCache.getPixel(971, i, 0), BIKE, i, 18);
        addMenuItem(3, 116, BACK, -1, 0);
        for (int i = 0; i < ResourceCache.getHeight(984); i++)
            addMenuItem(5, ResourceCache.getPixel(984, i, 0), RIDER, i, 0);
        addMenuItem(5, 116, BACK, -1, 0);
        refreshChoices();
    }

    private static void refreshChoices() {
        PhysicsWorld.refreshSlots(3, 971, 0, getSetting(20));
        PhysicsWorld.refreshSlots(5, 984, 0, getSetting(21));
    }

    // Loading

    static final int getLoadThreshold(int slot) {
        // the resource that holds sound slot i
        return 60 + slot;
    }

    static final void trigger(int slot, int ms) {
        // The loader starts the title tune (slot 0) once its resource is read; it plays once.
        playTune(60 + slot);
        // activeId keeps the slot until stopSound.
        activeId = slot;
    }

    static final void onResourcesLoaded() {
        // loadNextResource calls this on every call after the end.
        if (mode != 0)
            return;
        GameLoop.initTables();
        buildMenus();
        int[] stored = settings;
        settings = new int[dataBytes.length];
        for (int i = 0; i < settings.length; i++)
            settings[i] = stored != null && i < stored.length ? stored[i] : dataBytes[i];
        loadScores();
        PhysicsWorld.initBattle();
        buildChoices();
        openGroup(1);
    }

    // Settings and flags: record slot 0. Flags indexed by level use two ints: bit idx of
    // settings[flag + (idx >> 5)].

    static final int getSetting(int i) {
        return settings[i];
    }

    static final boolean isFlagSet(int flag, int idx) {
        // Flag 17, idx 40 is bit 8 of settings[18].
        return (settings[flag + (idx >> 5)] & 1 << (idx & 31)) != 0;
    }

    static final void setFlag(int flag, int idx) {
        settings[flag + (idx >> 5)] |= 1 << (idx & 31);
        saveSettings();
    }

    static final boolean hasAnyFlag(int flag, int except) {
        // Two ints per flag set give 64 indices.
        for (int i = 0; i < 64; i++)
            if (i != except && isFlagSet(flag, i))
                return true;
        return false;
    }

    private static void saveSettings() {
        ResourceCache.setRecord(0, settings);
        ResourceCache.saveRecord(0);
        ResourceCache.takeStoreError();
    }

    // Best scores (slot 1: LEVELS x RANKS ints) and ghosts (slot 2: per level an int length, 0 for
    // none, then the replay bytes).

    static final int rankScore(int level, int score, int multiplier) {
        for (int k = 0; k < RANKS; k++) {
            int best = bestScores[level][k];
            // The multiplier sets the direction: 1 ranks higher scores first, -1 lower. A tie
            // ranks after the score already there.
            if (best == EMPTY || score * multiplier > best * multiplier)
                return k;
        }
        return -1;
    }

    private static void loadScores() {
        bestScores = new int[LEVELS][RANKS];
        ghostReplays = new byte[LEVELS][1][];
        for (int l = 0; l < LEVELS; l++)
            for (int k = 0; k < RANKS; k++)
                bestScores[l][k] = EMPTY;
        DataInputStream in = null;
        try {
            // A short or unreadable record keeps what was read; the rest stay EMPTY or without a
            // ghost.
            byte[] data = ResourceCache.loadRecord(1, false);
            if (data != null) {
                in = ResourceCache.openStream(data);
                for (int l = 0; l < LEVELS; l++)
                    for (int k = 0; k < RANKS; k++)
                        bestScores[l][k] = in.readInt();
            }
            data = ResourceCache.loadRecord(2, false);
            if (data != null) {
                in = ResourceCache.openStream(data);
                for (int l = 0; l < LEVELS; l++) {
                    int n = in.readInt();
                    if (n > 0) {
                        ghostReplays[l][0] = new byte[n];
                        ResourceCache.readFully(in, ghostReplays[l][0]);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null)
                ResourceCache.closeQuietly(in);
        }
        ResourceCache.takeStoreError();
    }

    /**
     * Puts the pending score (set by showResult) in its place and saves; a new best brings its
     * replay as the level's ghost. Returns false when the store is full.
     */
    private static boolean commitScores() {
        int level = pendingLevel;
        pendingLevel = -1;
        int k;
        if (level < 0 || (k = rankScore(level, pendingScore, pendingMultiplier)) < 0)
            return true;
        int[] row = bestScores[level];
        // Shifts rank k and below down one, dropping the last: k 0 moves row[0..1] to row[1..2].
        System.arraycopy(row, k, row, k + 1, RANKS - k - 1);
        row[k] = pendingScore;
        boolean ghost = k == 0 && pendingReplay != null;
        // Only a new first place replaces the ghost.
        if (ghost)
            ghostReplays[level][0] = pendingReplay;
        pendingReplay = null;
        int error = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int l = 0; l < LEVELS; l++)
                for (int r = 0; r < RANKS; r++)
                    out.writeInt(bestScores[l][r]);
            ResourceCache.setRecord(1, bytes.toByteArray());
            ResourceCache.saveRecord(1);
            error = ResourceCache.takeStoreError();
            if (ghost) {
                // Rewritten only when the ghost changed; each level writes its length, 0 for none,
                // then the bytes.
                bytes.reset();
                for (int l = 0; l < LEVELS; l++) {
                    byte[] replay = ghostReplays[l][0];
                    out.writeInt(replay == null ? 0 : replay.length);
                    if (replay != null)
                        out.write(replay);
                }
                ResourceCache.setRecord(2, bytes.toByteArray());
                ResourceCache.saveRecord(2);
                // The first error of the two saves is the one kept.
                if (error == 0)
                    error = ResourceCache.takeStoreError();
            }
        } catch (Exception e) {
        } finally {
            ResourceCache.closeQuietly(out);
        }
        // Only error 2 makes this false; any other lets the game go on.
        return error != 2;
    }

    // Pause, cheats

    static final void onInterrupt() {
        // Runs on both stop and start: a race goes to its pause menu and stays there.
        stopSound();
        GameLoop.resetInputState();
        if (mode == 2)
            openGroup(13);
        PhysicsWorld.markDirty(65535);
    }

    static final void applyCheat(int code, int row) {
        // Codes of table 53: 1 unlocks every level for good, 2 every bike.
        if (mode == 0)
            return;
        if (code == 1)
            for (int i = 0; i < LEVELS; i++)
                settings[17 + (i >> 5)] |= 1 << (i & 31);
        // -1 sets all 32 bits.
        if (code == 2)
            settings[22] = -1;
        saveSettings();
        onCheatToggled();
    }

    static final void onCheatToggled() {
        // Toggles 1 and 2 open levels and bikes, toggle 0 is PhysicsWorld.flags bit 0.
        PhysicsWorld.flags = GameLoop.isToggled(0) ? PhysicsWorld.flags | 1 : PhysicsWorld.flags & ~1;
        refreshChoices();
        PhysicsWorld.markDirty(65535);
    }

    // Sound: type-2 MIDI resources 60 (title), 61 (race start, 55), 62 (finish, 56), 63 (crash,
    // 57). Setting 1 turns sound off, setting 2 vibration.

    static final void playSound(int id) {
        // Ids 54..57 map to resources 60..63, the four players.
        playTune(id + 6);
    }

    static final void playEffect(int id) {
        playTune(id + 6);
        if (getSetting(2) != 0) {
            try {
                Display.getDisplay(AppHolder.midlet).vibrate(200);
            } catch (Throwable t) {
            }
        }
    }

    private static void playTune(int resource) {
        // With no slot 0 record, settings is still null while loading, so the title tune plays.
        if (settings != null && settings.length > 1 && settings[1] == 0)
            return;
        // One tune at a time.
        stopSound();
        // Each sound gets one player, made on its first use and then replayed from the start.
        int i = resource - 60;
        try {
            if (players[i] == null) {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceCache.getBytes(resource)), "audio/midi");
                players[i].prefetch();
            }
            players[i].setMediaTime(0);
            players[i].start();
            playing = i;
        } catch (Throwable t) {
            // No player or no sound device: the game goes on silent.
        }
    }

    private static void stopSound() {
        if (playing >= 0) {
            try {
                players[playing].stop();
            } catch (Throwable t) {
            }
            playing = -1;
        }
        // Cleared even when nothing was playing.
        activeId = -1;
    }

    // The more-games link: GameLoop.run frees the cache, opens the address, then either exits
    // (restart) or reports (showMessage); the next start reloads and resumes.

    static final void prepareReload() {
        saveSettings();
        stopSound();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null)
                players[i].close();
            players[i] = null;
        }
        // In a race group is -1, so the reload returns to group 1.
        savedGroup = group < 0 ? 1 : group;
    }

    static final void restart() {
        saveSettings();
        GameLoop.running = false;
    }

    static final void showMessage(int kind, int reason) {
        // reason 1: the store is full, 2: the link went to the phone without exiting (texts 371, 372)
        messageText = 370 + reason;
    }

    static final void restoreState() {
        if (PhysicsWorld.trackRenderer != null)
            PhysicsWorld.trackRenderer.needsReload = true;
        mode = 1;
    }

    static final void resumeAfterReload() {
        openGroup(savedGroup);
        // A pending message shows first; RETURN then reopens the saved group.
        if (messageText >= 0) {
            pendingAction = OPEN;
            pendingId = savedGroup;
            openGroup(14);
        }
    }
}
