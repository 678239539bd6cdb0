/*
 * Holds the game's static data in one place: binary resources, localized texts, persistent records
 * and rectangle helpers. openResources reads the header of /res/res.bin and allocates the
 * per-resource arrays. Each call to loadNextResource then reads one entry into cache, flags,
 * widths and heights. Entries flagged 0x80 are read later by loadResource from their own file, and
 * getPixel and getSample index the loaded arrays according to the stored type. loadLanguage fills
 * texts and keeps unformatted templates in textCache for formatText. The record methods track a
 * loaded bit and a dirty bit per record index, so loadRecord reads a store once and saveRecord
 * writes back only changed data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceCache {
  /**
   * Returns null when no language is loaded or for the index -1. Other negative indices keep their
   * low 8 bits, so a byte index of -2 becomes 254.
   */
  public static final String getText(int p_textIndex) {
    if (texts == null) {
      return null;
    }
    if (p_textIndex == -1) {
      return null;
    }
    if (p_textIndex < 0) {
      p_textIndex = p_textIndex & 255;
    }
    return texts[p_textIndex];
  }

  /**
   * Fills a slot of displayLines, which is created with 24 slots on first use, with the text or,
   * when the text is too wide, a shortened copy ending in "...".
   */
  public static final void setFittedLine(
      String p_l, int p_lineIndex, int p_maxWidth, Font p_font) {
    if (displayLines == null) {
      displayLines = new String[24];
    }
    String v_l = p_l;
    if (FontWidths.stringWidth(p_font, v_l) <= p_maxWidth) {
      displayLines[p_lineIndex] = v_l;
      return;
    }
    // leave room for the trailing "..."
    int v_ellipsis =
        p_maxWidth - FontWidths.charWidth(p_font, '.') * 3;
    int v_length = v_l.length();
    int v_end;
    // Finds the first prefix length whose width reaches the space left for the dots, then keeps
    // one character fewer. For example, with maxWidth 50 and a 2-wide dot the limit is 44; if each
    // character adds 6, the prefix of 8 characters (48) stops the loop, so 7 characters (42) plus
    // "..." (6) are kept, 48 in all.
    for (v_end = 0;
        v_end < v_length
            && FontWidths.stringWidthRange(p_font, v_l, 0, v_end)
                < v_ellipsis;
        ++v_end) {}
    displayLines[p_lineIndex] =
        new StringBuffer()
            .append(v_l.substring(0, v_end - 1))
            .append("...")
            .toString();
  }

  // replaces "%1".."%9" with the matching argument
  private static int fillPlaceholders(
      StringBuffer p_buffer, String[] p_arguments) {
    // Counts replacements, not distinct indices, and stops once it has made as many as there are
    // arguments. "Score %1 of %2" with {"5", "9"} becomes "Score 5 of 9", but "%1 %1" with one
    // argument replaces only the first occurrence.
    int v_replaced = 0;
    int v_length = p_arguments.length;
    for (int v_pos = 0;
        v_pos < p_buffer.length() - 1 && v_replaced < v_length;
        ++v_pos) {
      if (p_buffer.charAt(v_pos) == '%'
          && Character.isDigit(p_buffer.charAt(v_pos + 1))) {
        // '1' selects argument 0. Both deleteCharAt calls use v_pos, because the first removes '%'
        // and shifts the digit into its place.
        int v_index = p_buffer.charAt(v_pos + 1) - '0' - 1;
        p_buffer.deleteCharAt(v_pos);
        p_buffer.deleteCharAt(v_pos);
        if (p_arguments[v_index] != null) {
          p_buffer.insert(v_pos, p_arguments[v_index]);
        }
        v_replaced++;
      }
    }
    return v_replaced;
  }

  public static final void formatText(
      int p_textIndex, String p_argument) {
    formatText(p_textIndex, new String[] {p_argument});
  }

  public static final void formatText(
      int p_textIndex, String p_arg1, String p_arg2) {
    formatText(p_textIndex, new String[] {p_arg1, p_arg2});
  }

  /**
   * Reads the template from textCache and writes the result into texts. Each call therefore starts
   * from the unformatted string, even after earlier calls have replaced the entry in texts.
   */
  public static final void formatText(
      int p_textIndex, String[] p_arguments) {
    StringBuffer v_buffer =
        new StringBuffer(
            textCache[p_textIndex]);
    fillPlaceholders(v_buffer, p_arguments);
    String v_text = v_buffer.toString();
    texts[p_textIndex] = v_text;
  }

  public static final void startMessages(int p_maxMessages) {
    messageCount = 0;
    // A count of zero or less leaves no message array.
    pendingMessages =
        p_maxMessages > 0 ? new String[p_maxMessages] : null;
  }

  public static void selectLanguage(int p_languageIndex) {
    loadLanguage(languageCodes[p_languageIndex]);
  }

  public static void loadLanguage(String p_languageName) {
    // Reloading the current language is skipped, so its formatted texts survive.
    if (currentLanguage != null
        && currentLanguage.equals(p_languageName)) {
      return;
    }
    texts = null;
    textCache = null;
    DataInputStream v_in = openResource("/res/text.lng");
    try {
      v_in.readShort();
      v_in.readByte();
      // Header: a short and a byte that are skipped, the language count, then the number of texts
      // per language.
      int v_languageCount = v_in.readUnsignedByte();
      short v_textCount = v_in.readShort();
      int v_found = 0;
      int v_allStringsLength = 0;
      // language table: two bytes each, then the offset of its strings
      for (int v_language = 0; v_language < v_languageCount; ++v_language) {
        v_in.readByte();
        v_in.readByte();
        // Table entries match languageCodes by position, and a file holding one language matches
        // any name. The matching entry's short is the byte count to skip after the table to reach
        // that language's strings; the other entries' shorts are skipped.
        if (p_languageName.equals(languageCodes[v_language])
            || v_languageCount == 1) {
          v_found = 1;
          languageIndex = v_language;
          v_allStringsLength = v_in.readShort()
              & 0xffff;
        } else {
          v_in.read();
          v_in.read();
        }
      }
      // If no entry matches, texts stays null and currentLanguage keeps its old value.
      if (v_found != 0) {
        if (texts == null) {
          texts = new String[v_textCount];
        }
        currentLanguage = p_languageName;
        v_in.skipBytes(v_allStringsLength);
        for (int v_text = 0;
            v_text < v_textCount;
            ++v_text) {
          texts[v_text] = v_in.readUTF();
        }
      }
    } catch (Exception ex) {

    } finally {
      closeQuietly(v_in);
    }
    // Runs even when loading failed; then texts is null and no templates are copied, as getText
    // also allows. With fewer than 44 texts only those are copied.
    textCache = new String[44];
    if (texts != null) System.arraycopy(texts, 0, textCache, 0, Math.min(texts.length, 44));
  }

  public static final int getResourceType(
      int p_index) {
    // The low 6 bits hold the type; the bits 0x40 and 0x80 only mark how the data is stored.
    return flags[p_index] & 63;
  }

  public static final byte[] getBytes(int p_index) {
    return (byte[])loadResource(p_index);
  }

  private static byte[] getByteArray(int p_index) {
    return (byte[])loadResource(p_index);
  }

  public static final short[] getShortArray(int p_index) {
    return (short[])loadResource(p_index);
  }

  public static final int[] getIntArray(int p_index) {
    return (int[])loadResource(p_index);
  }

  // resources flagged 0x80 are read from their own file on first use
  static final Object loadResource(int p_index) {
    Object v_resource;
    if ((v_resource = cache[p_index]) == null
        && (flags[p_index] & 128) != 0) {
      String v_path = (flags[p_index] & 128)
              != 0
          ? new StringBuffer()
              .append("/res/r")
              .append(p_index)
              .append(".bin")
              .toString()
          : null;
      DataInputStream v_in = null;
      v_in = openResource(v_path);
      try {
        readResource(v_in, p_index, v_in.readByte());
      } catch (Exception ex) {

      } finally {
        closeQuietly(v_in);
      }
      v_resource = cache[p_index];
    }
    return v_resource;
  }

  public static final void releaseResource(
      int p_index) {
    cache[p_index] = null;
    System.gc();
  }

  /**
   * Reads every entry in one pass, using the arrays that openResources allocated. On any error it
   * stops and keeps the entries read so far.
   */
  public static final void loadResourceTable() {
    DataInputStream v_in = null;
    v_in = openResource("/res/res.bin");
    try {
      byte v_type = 0;
      resourceCount = v_in.readShort();
      for (loadIndex = 0;
          loadIndex < resourceCount;
          ++loadIndex) {
        v_type = v_in.readByte();
        readResource(
            v_in, loadIndex, v_type);
      }
    } catch (OutOfMemoryError ex) {

    } catch (Exception ex) {

    } finally {
      closeQuietly(v_in);
    }
    System.gc();
  }

  public static final int getWidth(int p_index) {
    // The stored short is read as unsigned, so sizes up to 65535 survive; a stored (short)40000,
    // which is -25536, comes back as 40000.
    return widths[p_index] & '\uffff';
  }

  public static final int getHeight(int p_index) {
    return heights[p_index] & '\uffff';
  }

  protected static final void openResources() {
    resourceStream = openResource("/res/res.bin");
    try {
      resourceCount =
          resourceStream.readShort();
      // Sixteen more slots than the entries in the file.
      flags =
          new byte[capacity = resourceCount + 16];
      widths = new short[capacity];
      heights = new short[capacity];
      cache = new Object[capacity];
      Game.loadTotal = resourceCount;
      GameLoop.paint();
      loadIndex = 0;
    } catch (Exception ex) {

    }
  }

  // reads one resource per call; false once all are loaded
  protected static final boolean loadNextResource() {
    if (loadIndex < resourceCount) {
      try {
        byte v_type = resourceStream.readByte();
        readResource(
            resourceStream, loadIndex, v_type);
        // Skipped if the read throws; loading then ends with the resources read so far, as the
        // stream has already moved past the failed one.
        ++loadIndex;
        Game.loadCount = loadIndex;
        // Once more entries are loaded than Game.getLoadThreshold(0) returns and Game.activeId is
        // negative, it calls Game.trigger(0, 2000); this can happen again on each later entry
        // while activeId stays negative.
        if (loadIndex > Game.getLoadThreshold(0)
            && Game.activeId < 0) {
          Game.trigger(0, 2000);
        }
        // Repaints once every 32 entries.
        if ((loadIndex & 31) == 0) {
          GameLoop.paint();
        }
        GameLoop.trackPlayTime(
            System.currentTimeMillis());
      } catch (OutOfMemoryError ex) {
        // An error ends the loading: this call still returns true, and the next call takes the
        // closing branch and reports completion.
        loadIndex = resourceCount;
      } catch (Exception ex) {
        loadIndex = resourceCount;
      }
      return true;
    }
    closeQuietly(resourceStream);
    System.gc();
    Game.onResourcesLoaded();
    return false;
  }

  /**
   * Reads one entry whose layout depends on its type: 1 is an image with a length-prefixed
   * encoding, 2 and 9 are byte grids, 3 a short grid, 4 an int grid, and 7 a set of game tables.
   * Each grid stores its width and height as unsigned shorts, followed by width * height values in
   * row order.
   */
  static final void readResource(
      DataInputStream p_in, int p_index, byte p_type)
      throws IOException {
    int v_width = 0;
    int v_height = 0;
    Image v_image = null;
    // flag 0x40: only the type byte is stored
    if ((p_type & 64) != 0) {
      flags[p_index] = p_type;
      return;
    }
    // flag 0x80: data lives in its own file
    if ((p_type & 128) == 0) {
      if (p_type == 1) {
        byte[] v_encoded =
            new byte
                [p_in.readUnsignedShort()];
        readFully(p_in, v_encoded);
        v_image = Image.createImage(v_encoded, 0, v_encoded.length);
        v_width = v_image.getWidth();
        v_height = v_image.getHeight();
        cache[p_index] = v_image;
      }
      if (p_type == 2 || p_type == 9) {
        v_width =
            p_in.readUnsignedShort();
        v_height = p_in.readUnsignedShort();
        byte[] v_bytes =
            new byte[v_width * v_height];
        readFully(p_in, v_bytes);
        cache[p_index] = v_bytes;
      }
      if (p_type == 3) {
        v_width = p_in.readUnsignedShort();
        v_height = p_in.readUnsignedShort();
        short[] v_shorts =
            new short[v_width * v_height];
        for (int v_i = 0;
            v_i < v_shorts.length;
            ++v_i) {
          v_shorts[v_i] = p_in.readShort();
        }
        cache[p_index] = v_shorts;
      }
      if (p_type == 4) {
        v_width = p_in.readUnsignedShort();
        v_height = p_in.readUnsignedShort();
        int[] v_ints =
            new int[v_width * v_height];
        readIntArray(p_in, v_ints);
        cache[p_index] = v_ints;
      }
      int v_row;
      if (p_type == 7) {
        // Type 7 fills static tables in GameLoop and Game instead of cache and leaves the width
        // and height at 0. Its rows are a 4-byte menu list, a flat byte list, 2-byte pairs, 6-byte
        // group headers, and for each header a count followed by 7-byte entries.
        byte[][] v_rows = new byte[p_in.readUnsignedByte()][4];
        for (v_row = 0; v_row < v_rows.length; ++v_row) {
          readFully(p_in, v_rows[v_row]);
        }
        GameLoop.menuEntries = v_rows;
        byte[] v_flat = new byte[p_in
            .readUnsignedByte()];
        readFully(p_in, v_flat);
        Game.dataBytes = v_flat;
        v_rows =
            new byte[p_in.readUnsignedByte()][2];
        for (v_row = 0;
            v_row < v_rows.length;
            ++v_row) {
          readFully(p_in, v_rows[v_row]);
        }
        Game.dataPairs = v_rows;
        v_rows =
            new byte[p_in.readByte()][6];
        for (v_row = 0;
            v_row < v_rows.length;
            ++v_row) {
          readFully(p_in, v_rows[v_row]);
        }
        Game.groupHeaders = v_rows;
        byte[][][] v_groups =
            new byte[v_rows.length][][];
        for (v_row = 0;
            v_row < v_rows.length;
            ++v_row) {
          byte v_entryCount = p_in.readByte();
          v_groups[v_row] =
              new byte[v_entryCount][7];
          for (int v_entry = 0;
              v_entry < v_groups[v_row].length;
              ++v_entry) {
            readFully(p_in,
                v_groups[v_row][v_entry]);
          }
        }
        Game.groupEntries = v_groups;
      }
    }
    // A type already recorded is kept, so an entry flagged 0x80 keeps that flag after its own file
    // is read.
    if (flags[p_index] == 0) {
      flags[p_index] = p_type;
    }
    widths[p_index] = (short)v_width;
    heights[p_index] = (short)v_height;
  }

  public static final int readShortAt(
      byte[] p_buffer, int p_offset) {
    // Reads a signed big-endian 16-bit value: the high byte keeps its sign and the low byte is
    // masked. The bytes 0xFF, 0x10 give -240.
    return p_buffer[p_offset] << 8
        | p_buffer[p_offset + 1] & 255;
  }

  public static final int readFully(
      DataInputStream p_in, byte[] p_destination)
      throws IOException {
    int v_length = p_destination.length;
    int v_total = 0;
    int v_read;
    // Loops because a single read may return fewer bytes than asked. At end of stream it returns
    // the shorter count and leaves the rest of the array as it was.
    while ((v_read = p_in.read(p_destination, v_total,
        v_length - v_total)) != -1) {
      if ((v_total += v_read) >= v_length) {
        break;
      }
    }
    return v_total;
  }

  private static void readIntArray(
      DataInputStream p_in, int[] p_destination)
      throws IOException {
    int v_length = p_destination.length;
    for (int v_i = 0; v_i < v_length; ++v_i) {
      p_destination[v_i] = p_in.readInt();
    }
  }

  public static final DataInputStream openResource(
      String p_path) {
    InputStream v_resource = AppHolder.midlet.getClass()
        .getResourceAsStream(p_path);
    DataInputStream v_stream;
    v_stream = new DataInputStream(v_resource);
    return v_stream;
  }

  public static final int getPixel(
      int p_index, int p_y, int p_x) {
    switch (getResourceType(p_index)) {
    case 2:
      // Row-major lookup by the stored width. Type 2 bytes are signed, while type 9 bytes are
      // masked to 0..255.
      return getBytes(p_index)[p_y * getWidth(p_index) + p_x];
    case 3:
      return getShortArray(p_index)[p_y * getWidth(p_index) + p_x];
    case 4:
      return getIntArray(p_index)[p_y * getWidth(p_index) + p_x];
    case 9:
      return getByteArray(p_index)[p_y * getWidth(p_index) + p_x]
          & 255;
    default:
      return 0;
    }
  }

  /**
   * Same type handling as getPixel, but with a flat offset instead of a row and column.
   */
  public static final int getSample(
      int p_index, int p_offset) {
    switch (getResourceType(p_index)) {
    case 2:
      return getBytes(p_index)[p_offset];
    case 3:
      return getShortArray(p_index)[p_offset];
    case 4:
      return getIntArray(p_index)[p_offset];
    case 9:
      return getByteArray(p_index)[p_offset]
          & 255;
    default:
      return 0;
    }
  }

  // first row whose column p_x holds p_value, or -1
  public static final int indexOfValue(
      int p_index, int p_x, int p_value) {
    // Scans rows in order, so the first match wins.
    int v_rows = getHeight(p_index);
    for (int v_row = 0; v_row < v_rows; ++v_row) {
      if (p_value == getPixel(p_index, v_row, p_x)) {
        return v_row;
      }
    }
    return -1;
  }

  public static final DataInputStream openStream(
      byte[] p_buffer) {
    ByteArrayInputStream v_bytes = new ByteArrayInputStream(p_buffer);
    return new DataInputStream(v_bytes);
  }

  public static final void closeQuietly(InputStream p_stream) {
    try {
      p_stream.close();
    } catch (Exception ex) {

    }
  }

  public static final void closeQuietly(OutputStream p_stream) {
    try {
      p_stream.close();
    } catch (Exception ex) {

    }
  }

  /**
   * Returns the last store error and resets it, so each error is reported once.
   */
  public static final int takeStoreError() {
    int v_error = storeError;
    storeError = 0;
    return v_error;
  }

  public static final byte[] loadRecord(int p_index, boolean p_explicit) {
    // One bit per record index in recordLoaded and recordDirty, so indices must stay below 32.
    int v_bit = 1 << p_index;
    if ((recordLoaded & v_bit) == 0) {
      recordData[p_index] =
          readRecord(recordNames[p_index]);
      // After a failed read the bit stays clear, so the next call tries the store again;
      // recordData then holds null.
      if (storeError == 0) {
        recordLoaded |= v_bit;
      }
    }
    return recordData[p_index];
  }

  public static final int[] loadRecordInts(int p_index) {
    DataInputStream v_in = null;
    int[] v_values = null;
    // Decodes record 0 as big-endian ints. Trailing bytes that do not make a whole int are
    // ignored, so 10 bytes give 2 ints.
    byte[] v_data = loadRecord(0, false);
    if (storeError == 0) {
      v_in = openStream(v_data);
      v_values = new int[v_data.length >> 2];
      try {
        readIntArray(v_in, v_values);
      } catch (Exception ex) {

      } finally {
        closeQuietly(v_in);
      }
      // Drops the raw bytes after decoding and clears the loaded bit, so a later loadRecord(0)
      // reads the record again.
      recordData[0] = null;
      recordLoaded &= ~1;
    }
    return v_values;
  }

  // stores the data and marks the record dirty if it changed
  public static final void setRecord(int p_index, byte[] p_data) {
    int v_bit = 1 << p_index;
    int v_changed = 0;
    // A change is null against non-null, a different length, or any differing byte.
    if (recordData[p_index] == null
        && p_data != null) {
      v_changed = 1;
    }
    if (recordData[p_index] != null
        && p_data == null) {
      v_changed = 1;
    }
    if (recordData[p_index] != null
        && p_data != null
        && recordData[p_index].length != p_data.length) {
      v_changed = 1;
    }
    if (v_changed == 0 && recordData[p_index] != null && p_data != null
        && recordData[p_index].length == p_data.length) {
      int v_length = p_data.length;
      for (int v_i = 0; v_i < v_length; ++v_i) {
        if (recordData[p_index][v_i] != p_data[v_i]) {
          v_changed = 1;
          break;
        }
      }
    }
    recordData[p_index] = p_data;
    if (v_changed != 0) {
      recordDirty |= v_bit;
    }
    // Marking the record loaded makes loadRecord return this data instead of reading the store.
    recordLoaded |= v_bit;
  }

  public static final void setRecord(int p_index, int[] p_messages) {
    // Writes the ints as big-endian bytes into record 0.
    setRecord(0, toBytes(p_messages));
  }

  private static byte[] toBytes(int[] p_field) {
    int v_length = p_field.length;
    ByteArrayOutputStream v_bytes = new ByteArrayOutputStream(v_length << 2);
    DataOutputStream v_out = new DataOutputStream(v_bytes);
    try {
      for (int v_i = 0;
          v_i < v_length;
          ++v_i) {
        v_out.writeInt(p_field[v_i]);
      }
    } catch (Exception ex) {

    } finally {
      closeQuietly(v_out);
    }
    return v_bytes.toByteArray();
  }

  public static final void saveRecord(int p_index) {
    // Runs only for a record that is both dirty and loaded.
    if ((recordDirty & recordLoaded & 1 << p_index) != 0) {
      String v_name = recordNames[p_index];
      byte[] v_data = recordData[p_index];
      RecordStore v_store = null;
      storeError = 0;
      if (v_data != null) {
        try {
          v_store = RecordStore.openRecordStore(v_name, true);
          // An empty store gets a new record; otherwise the first id from the enumeration is
          // overwritten.
          if (v_store.getNumRecords() == 0) {
            v_store.addRecord(v_data, 0, v_data.length);
          } else {
            RecordEnumeration v_records = v_store
                .enumerateRecords(null, null, false);
            int v_recordId = v_records.nextRecordId();
            v_records.destroy();
            v_store.setRecord(v_recordId, v_data, 0, v_data.length);
          }
        } catch (RecordStoreFullException ex) {
          storeError = 2;
        } catch (Exception ex) {
          storeError = 3;
        } finally {
          if (v_store != null) {
            try {
              v_store.closeRecordStore();
            } catch (Exception ex) {

            }
          }
        }
      }
      // The dirty bit stays set after an error, so a later save tries again. Null data writes
      // nothing but still clears the bit.
      if (storeError == 0) {
        recordDirty &= ~(1 << p_index);
      }
    }
  }

  // storeError: 1 missing, 2 full, 3 other failure
  private static final byte[] readRecord(String p_name) {
    RecordStore v_store = null;
    byte[] v_data = null;
    storeError = 0;
    try {
      v_store = RecordStore.openRecordStore(p_name, false);
      if (v_store.getNumRecords() == 0) {
        storeError = 1;
      } else {
        // Reads record id 1.
        v_data = v_store.getRecord(1);
      }
    } catch (RecordStoreNotFoundException ex) {
      storeError = 1;
    } catch (RecordStoreFullException ex) {
      storeError = 2;
    } catch (Exception ex) {
      storeError = 3;
    } finally {
      if (v_store != null) {
        try {
          v_store.closeRecordStore();
        } catch (Exception ex) {

        }
      }
    }
    return v_data;
  }

  public static final void deleteRecord(int p_index) {
    String v_name = recordNames[p_index];
    if (v_name != null) {
      try {
        RecordStore.deleteRecordStore(v_name);
      } catch (Exception ex) {

      }
    }
    // Clears the cached data and both bits even if the store could not be deleted.
    recordData[p_index] = null;
    recordDirty &= ~(1 << p_index);
    recordLoaded &= ~(1 << p_index);
  }

  // rect layout: left, top, right, bottom
  public static final void setRect(
      int[] p_rect, int p_x, int p_y, int p_width, int p_height) {
    p_rect[0] = p_x;
    p_rect[2] = p_x + p_width;
    p_rect[1] = p_y;
    p_rect[3] = p_y + p_height;
  }

  public static final void copyRect(
      int[] p_destination, int[] p_source) {
    System.arraycopy(p_source, 0, p_destination, 0, 4);
  }

  public static final void intersectRect(
      int[] p_destination, int p_x, int p_y, int p_width, int p_height) {
    // Goes through the shared tempRect, which each call overwrites.
    setRect(tempRect, p_x, p_y, p_width, p_height);
    intersectRect(p_destination, tempRect);
  }

  public static final void intersectRect(
      int[] p_destination, int[] p_source) {
    // Each edge moves inward to the tighter of the two. An intersection of disjoint rectangles
    // leaves right below left, which isEmpty reports as empty.
    if (p_destination[0] < p_source[0]) {
      p_destination[0] = p_source[0];
    }
    if (p_destination[1] < p_source[1]) {
      p_destination[1] = p_source[1];
    }
    if (p_destination[2] > p_source[2]) {
      p_destination[2] = p_source[2];
    }
    if (p_destination[3] > p_source[3]) {
      p_destination[3] = p_source[3];
    }
  }

  public static final boolean isEmpty(int[] p_rect) {
    // True when the width or the height is zero or negative: [20, 0, 10, 10] is empty.
    return p_rect[2] > p_rect[0]
        && p_rect[3] > p_rect[1]
            ? false
            : true;
  }

  static final int MBOOSTER_MAX_INSTANCES = 0;

  private static short[] widths;

  private static short[] heights;

  private static byte[] flags;

  /**
   * Loaded objects by resource index; an entry is null until it is read, or after it is released.
   */
  static Object[] cache;

  private static int capacity;

  public static int resourceCount;

  /**
   * Next entry to read, shared by loadNextResource and loadResourceTable.
   */
  static
      int loadIndex;

  private static String[] languageCodes = {
    "EN", "FR", "IT", "DE", "ES"
  };

  public static String currentLanguage;

  public static int languageIndex;

  public static String[] texts;

  static
      String[] textCache;

  static
      String[] pendingMessages;

  static
      int messageCount;

  static
      String[] displayLines;

  private static int storeError;

  static
      String[] recordNames;

  static
      byte[][] recordData;

  private static int recordLoaded;

  static
      int recordDirty;

  private static final int[] tempRect =
      new int[4];

  private static DataInputStream resourceStream;
}
