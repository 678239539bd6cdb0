package unnamed;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus, driven through the phone's keys: saved choices, back, locked levels. */
public class MenuTest {
  @Test
  public void anOptionIsSavedAndBackReturnsToTheMainMenu() throws Exception {
    toMainMenu();
    // Label 326 opens screen 2, where label 331 flips setting 8, so the test works from either
    // starting value.
    choose(326);
    assertEquals(2, Game.group);
    int ghost = Game.getSetting(8);
    choose(331);
    // Setting 8 is a 0/1 toggle, so the expected value is the opposite of the one read before the
    // choice.
    assertEquals(ghost == 0 ? 1 : 0, Game.getSetting(8));
    // The saved value is checked three ways: the cached record, a second read of it, and the raw
    // bytes in the "settings" store.
    assertEquals(Game.getSetting(8), ResourceCache.loadRecordInts(0)[8]);
    // A second read finds the record again.
    assertEquals(Game.getSetting(8), ResourceCache.loadRecordInts(0)[8]);
    assertEquals(Game.getSetting(8), storedInt("settings", 8));
    PhoneHarness.press(PhoneHarness.SOFT_RIGHT);
    assertEquals(1, Game.group);
  }

  @Test
  public void theRiderChosenOnTheBikeScreensIsSaved() throws Exception {
    toMainMenu();
    choose(325);
    assertEquals(3, Game.group);
    // Choosing the bike leads on to the rider screen.
    PhoneHarness.press(PhoneHarness.FIRE);
    assertEquals(5, Game.group);
    // One row past the current rider, wrapping at the row count of resource 984, so the choice
    // differs from the saved rider whenever there is more than one.
    int rider = (Game.getSetting(21) + 1) % ResourceCache.getHeight(984);
    chooseIndex(rider);
    assertEquals(1, Game.group);
    assertEquals(rider, Game.getSetting(21));
    assertEquals(rider, ResourceCache.loadRecordInts(0)[21]);
    assertEquals(rider, storedInt("settings", 21));
  }

  @Test
  public void aLockedLevelDoesNotStart() throws Exception {
    toMainMenu();
    choose(324);
    assertEquals(6, Game.group);
    // The level lists are screens 7 to 11, reached from screen 6 by labels 213 to 217 (206 +
    // list); a list whose entry is disabled is skipped.
    for (int list = 7; list <= 11; list++) {
      if (!Game.isItemEnabled(6, Game.indexOfItem(6, 206 + list)))
        continue;
      for (int i = 0; i < Game.getItemCount(list); i++) {
        // Type 45 items are the levels; the first disabled one is fired.
        if (Game.getItemType(list, i) == 45 && !Game.isItemEnabled(list, i)) {
          choose(206 + list);
          assertEquals(list, Game.group);
          chooseIndex(i);
          // Firing a locked level leaves the screen and mode 1 unchanged.
          assertEquals(list, Game.group);
          assertEquals(1, Game.mode);
          PhoneHarness.press(PhoneHarness.SOFT_RIGHT);
          assertEquals(6, Game.group);
          return;
        }
      }
    }
    // With no locked level to try, the test is skipped rather than failed.
    assumeTrue("every level is open", false);
  }

  /** Goes back to the main menu from wherever the game is, with its keys. */
  static void toMainMenu() throws Exception {
    PhoneHarness.boot();
    // At most 30 steps; each branch presses the key that leaves that state toward mode 1, screen
    // 1.
    for (int i = 0; i < 30 && !(Game.mode == 1 && Game.group == 1); i++) {
      if (Game.mode == 2)
        PhoneHarness.press(PhoneHarness.SOFT_RIGHT);
      else if (Game.group == 13)
        choose(347);
      else if (Game.group == 14 || Game.group == 18)
        PhoneHarness.press(PhoneHarness.FIRE);
      else
        PhoneHarness.press(PhoneHarness.SOFT_RIGHT);
    }
    assertEquals(1, Game.group);
  }

  /** Moves the highlight to the item with this label and fires. */
  static void choose(int label) throws Exception {
    // Screens 16 and 17 show menu 12's items, so their labels are looked up in menu 12.
    int index = Game.indexOfItem(Game.group == 16 || Game.group == 17 ? 12 : Game.group, label);
    assertTrue("no item " + label + " on screen " + Game.group, index >= 0);
    chooseIndex(index);
  }

  static void chooseIndex(int index) throws Exception {
    highlight(index);
    PhoneHarness.press(PhoneHarness.FIRE);
  }

  /** Moves the highlight to item index of the screen's menu. */
  static void highlight(int index) throws Exception {
    int m = Game.group == 16 || Game.group == 17 ? 12 : Game.group;
    // At most 60 presses, one row at a time toward the index; the assert catches a highlight that
    // stuck or jumped past it.
    for (int i = 0; i < 60 && Game.menuSelection[m] != index; i++)
      PhoneHarness.press(Game.menuSelection[m] < index ? PhoneHarness.DOWN : PhoneHarness.UP);
    assertEquals(index, Game.menuSelection[m]);
  }

  /** From the main menu into the first open level's race; returns the level. */
  static int startFirstOpenLevel() throws Exception {
    toMainMenu();
    choose(324);
    for (int list = 7; list <= 11; list++) {
      if (!Game.isItemEnabled(6, Game.indexOfItem(6, 206 + list)))
        continue;
      choose(206 + list);
      for (int i = 0; i < Game.getItemCount(list); i++) {
        if (Game.getItemType(list, i) == 45 && Game.isItemEnabled(list, i)) {
          int level = Game.getItemId(list, i);
          chooseIndex(i);
          // A level leads to screen 4, where label 337 starts the race; two frames later mode 2 is
          // running.
          assertEquals(4, Game.group);
          choose(337);
          PhoneHarness.frames(2);
          assertEquals(2, Game.mode);
          return level;
        }
      }
    }
    throw new AssertionError("no open level");
  }

  /** Turns cheat toggle `row` on or off with the key sequence #, 2, 0, 0 and the row's key. */
  static void cheat(int row, boolean on) throws Exception {
    // The key sequence is only sent when the toggle has to change.
    if (GameLoop.isToggled(row) == on)
      return;
    toMainMenu();
    choose(327); // the pickup list, where the keys do nothing else
    // Column 0 of table 53 is this row's key mask; the matching key is found by trying each key
    // through keyCodeToMask, and the last match wins.
    int mask = ResourceCache.getPixel(53, row, 0);
    int key = 0;
    for (int k : new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
        Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9})
      if (GameLoop.keyCodeToMask(k) == mask)
        key = k;
    assertTrue("no key for cheat row " + row, key != 0);
    for (int k : new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM0, key})
      PhoneHarness.press(k);
    assertEquals(on, GameLoop.isToggled(row));
  }

  /** Int i of the single record of a record store, as the phone keeps it. */
  static int storedInt(String store, int i) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      // Ints sit 4 bytes apart, big-endian as DataInputStream reads them, so int i starts at byte
      // 4 * i; record id 1 is a store's first record.
      in.skipBytes(4 * i);
      return in.readInt();
    } finally {
      rs.closeRecordStore();
    }
  }
}
