/*
 * Packs readable game data into binary files. It reads every .txt file under a data directory in
 * sorted path order and writes a resource index, optional per-resource side files and a text
 * table. readFile splits each file into text lines and "@" blocks. define turns each block into a
 * type byte plus a payload, using grid, menu, png and the font helpers, and stores it in the
 * shared static maps. write serialises those maps only after every file has been read. The static
 * where string follows the line being parsed, so each fail message names its file and line.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Build step: packs the readable sources in src/main/data (every *.txt below it, in sorted path order) into the files the
 * game reads: /res/res.bin, /res/r<N>.bin and /res/text.lng (format: ResourceCache). Usage: ResPack <dataDir> <outDir>.
 * Source lines: "# comment", "T <id> <text>", "@<id> <kind> [args] [ext]" followed by the data lines of that resource.
 * Any malformed line stops the build with a message and exit code 1.
 */
public class ResPack {
  // same characters, in the same order, as FontWidths.charTable (glyph sheets and width tables follow it)
  static final String CHARS = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
      + "\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb"
      + "\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4"
      + "\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc"
      + "\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad";

  /**
   * A TreeMap, so lastKey gives the highest id; write emits a placeholder byte for each gap below
   * it.
   */
  static final Map<Integer, byte[]> resources = new TreeMap<>(); // id -> type byte + payload
  /**
   * define puts an entry here for every id it puts in resources, so write can unbox
   * external.get(id) for each stored resource.
   */
  static final Map<Integer, Boolean> external = new TreeMap<>();
  /**
   * Values already have each literal backslash-n replaced by a newline.
   */
  static final Map<Integer, String> texts = new TreeMap<>();
  static String where; // "file:line" of the line being read, for error messages

  /**
   * Keeps each data line's position, so grid and menu can report an error at the data line rather
   * than at the "@" head.
   */
  record Row(String where, String[] v) {}

  public static void main(String[] args) throws IOException {
    // Lets the AWT image, font and PNG work below run without a display.
    System.setProperty("java.awt.headless", "true");
    if (args.length != 2) {
      System.err.println("usage: ResPack <dataDir> <outDir>");
      System.exit(2);
    }
    try {
      List<Path> files;
      try (Stream<Path> s = Files.walk(Path.of(args[0]))) {
        // Sorting makes the read order, and so the first definition of a duplicate id, the same on
        // every build.
        files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
      }
      for (Path f : files) {
        readFile(f);
      }
      write(Path.of(args[1]));
    } catch (IllegalArgumentException e) {
      System.err.println("ResPack: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * A block runs from an "@" line to the next "@" line or the end of the file, so no block spans
   * two files. "T" lines inside a block do not close it.
   */
  static void readFile(Path f) throws IOException {
    List<String> lines = Files.readAllLines(f);
    String[] head = null; // tokens of the open "@" line
    List<Row> rows = new ArrayList<>();
    String headWhere = null;
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n).strip();
      where = f + ":" + (n + 1);
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("T ")) {
        // The limit of 3 keeps spaces inside the text; "T 5" alone defines text 5 as the empty
        // string.
        String[] t = line.split(" ", 3);
        int id = (int) range(t[1], 0, 32767);
        // put returns the earlier value, so a non-null result means the id was already used in
        // this or an earlier file.
        if (texts.put(id, t.length > 2 ? t[2].replace("\\n", "\n") : "") != null) {
          throw fail("text " + id + " defined twice");
        }
      } else if (line.startsWith("@")) {
        // A new head closes the previous block before its own rows start.
        if (head != null) {
          define(head, rows, headWhere);
        }
        head = line.split("\\s+");
        headWhere = where;
        rows = new ArrayList<>();
      } else if (head == null) {
        throw fail("data line outside a resource");
      } else {
        // Values split on whitespace or commas, so "1, 2 3" gives three values.
        rows.add(new Row(where, line.split("[\\s,]+")));
      }
    }
    if (head != null) {
      define(head, rows, headWhere);
    }
  }

  static void define(String[] head, List<Row> rows, String headWhere) throws IOException {
    where = headWhere;
    int id = (int) range(head[0].substring(1), 0, 32767);
    boolean ext = head[head.length - 1].equals("ext");
    // head is "@<id> <kind> args... [ext]". For "@5 ext", ext is true and argc is -1, so the next
    // check reports a missing kind, as it does for "@5" alone.
    int argc = head.length - (ext ? 3 : 2);
    if (head.length < 2 || argc < 0) {
      throw fail("missing kind");
    }
    String kind = head[1];
    String[] a = new String[argc];
    System.arraycopy(head, 2, a, 0, argc);
    // Table kinds and menu take data lines and no arguments; every other kind takes arguments and
    // no data lines.
    boolean table = kind.matches("int|short|byte|ubyte|menu");
    if (table ? a.length > 0 : !rows.isEmpty()) {
      throw fail(kind + (table ? " takes no arguments" : " takes no data lines"));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int type;
    switch (kind) {
      // Each range accepts both signed and unsigned spellings: 0xFFFFFFFF parses to 4294967295 and
      // is written as the int -1. byte and ubyte write identical bytes and differ only in the type
      // byte.
      case "int": type = 4; grid(out, rows, 4, -0x80000000L, 0xFFFFFFFFL); break;
      case "short": type = 3; grid(out, rows, 2, -32768, 65535); break;
      case "byte": type = 2; grid(out, rows, 1, -128, 255); break;
      case "ubyte": type = 9; grid(out, rows, 1, -128, 255); break;
      case "image": {
        args(a, 3, 3);
        type = 1;
        BufferedImage img = new BufferedImage((int) range(a[0], 1, 4096), (int) range(a[1], 1, 4096),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // The boolean true keeps the top byte as alpha, so 0x80FF0000 fills half-transparent red.
        g.setColor(new Color((int) range(a[2], -0x80000000L, 0xFFFFFFFFL), true));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        png(out, img);
        break;
      }
      case "intimage": {
        args(a, 3, 3);
        // Shares type 4 and the width/height short header with "int", so this is an int table of h
        // rows of w, every value c.
        type = 4;
        int w = (int) range(a[0], 1, 65535);
        int h = (int) range(a[1], 1, 65535);
        int c = (int) range(a[2], -0x80000000L, 0xFFFFFFFFL);
        out.writeShort(w);
        out.writeShort(h);
        for (int i = 0; i < w * h; i++) {
          out.writeInt(c);
        }
        break;
      }
      case "font": {
        // 16 x 9 cells, cell i = CHARS[i], white on transparent, each glyph clipped to its cell
        args(a, 3, 4);
        type = 1;
        int cw = (int) range(a[0], 1, 127);
        int ch = (int) range(a[1], 1, 127);
        // a[2] is the point size; an optional a[3] must be "bold".
        Font font = font(a, 2);
        BufferedImage img = new BufferedImage(16 * cw, 9 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        // Rejects fonts whose glyphs would be clipped at the top or bottom of a cell.
        if (fm.getAscent() + fm.getDescent() > ch) {
          throw fail("cell height " + ch + " < font height " + (fm.getAscent() + fm.getDescent()));
        }
        // Only the first 144 characters of CHARS, 16 columns by 9 rows, get a cell.
        for (int i = 0; i < 144; i++) {
          char c = CHARS.charAt(i);
          if (fm.charWidth(c) > cw) {
            throw fail("cell width " + cw + " < advance " + fm.charWidth(c) + " of '" + c + "'");
          }
          // Cell i sits at column i & 15 and row i >> 4; for example, i = 37 gives column 5, row
          // 2, with x = 5 * cw and y = 2 * ch.
          int x = (i & 15) * cw;
          int y = (i >> 4) * ch;
          // The clip keeps any overhang from leaking into neighbouring cells.
          g.setClip(x, y, cw, ch);
          // drawString places text by its baseline, so adding the ascent puts the top of the glyph
          // at the top of the cell.
          g.drawString(String.valueOf(c), x, y + fm.getAscent());
        }
        png(out, img);
        break;
      }
      case "fontwidths": {
        // Written like a byte table one row high: width CHARS.length(), height 1, then one advance
        // per character, capped at 127 so it stays positive as a signed byte.
        args(a, 1, 2);
        type = 2;
        // metrics measures on a throwaway 1x1 image, since no sheet is drawn here.
        FontMetrics fm = metrics(font(a, 0));
        out.writeShort(CHARS.length());
        out.writeShort(1);
        for (int i = 0; i < CHARS.length(); i++) {
          out.writeByte(Math.min(127, fm.charWidth(CHARS.charAt(i))));
        }
        break;
      }
      case "digits": {
        // 10 cells stacked vertically, the digits 0..9, white on transparent
        args(a, 3, 3);
        type = 1;
        int cw = (int) range(a[0], 1, 127);
        int ch = (int) range(a[1], 1, 127);
        BufferedImage img = new BufferedImage(cw, 10 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (int) range(a[2], 1, 127)));
        g.setColor(Color.WHITE);
        // The bounds of "0" centre every digit vertically. The baseline sits at (ch - height) / 2
        // - y; with ch 20, height 12 and y -12, that is 4 + 12 = 16.
        Rectangle2D box = g.getFont().createGlyphVector(g.getFontRenderContext(), "0").getVisualBounds();
        for (int d = 0; d < 10; d++) {
          g.setClip(0, d * ch, cw, ch);
          // Each digit is centred horizontally by its own advance.
          g.drawString(String.valueOf(d), (cw - g.getFontMetrics().charWidth('0' + d)) / 2,
              d * ch + (int) Math.round((ch - box.getHeight()) / 2 - box.getY()));
        }
        png(out, img);
        break;
      }
      case "sound": {
        // a format-0 standard MIDI file, 96 ticks per quarter at 120 bpm, each note 1/8 s (24 ticks)
        if (a.length == 0) {
          throw fail("sound needs notes");
        }
        type = 2;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The track opens with a tempo meta event at delta 0 and closes with the end-of-track meta
        // event.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        for (String s : a) {
          int note = (int) range(s, 0, 127);
          // Note-on at velocity 100 after delta 0, then note-off after delta 24. Both deltas are
          // below 128, so each fits one variable-length byte.
          track.writeBytes(new byte[] {0, (byte) 0x90, (byte) note, 100, 24, (byte) 0x80, (byte) note, 0});
        }
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(midi);
        // The header chunk has length 6, format 0, one track and a division of 96.
        m.writeBytes("MThd");
        m.writeInt(6);
        m.writeShort(0);
        m.writeShort(1);
        m.writeShort(96);
        m.writeBytes("MTrk");
        m.writeInt(track.size());
        track.writeTo(m);
        // The payload is framed like a byte table one row high: the length (at most 65535), a
        // height of 1, then the file bytes.
        out.writeShort(size(midi.size()));
        out.writeShort(1);
        midi.writeTo(out);
        break;
      }
      case "menu":
        type = 7;
        menu(out, rows);
        break;
      default:
        throw fail("unknown kind " + kind);
    }
    where = headWhere;
    byte[] payload = bytes.toByteArray();
    // The entry is the type byte followed by the payload; write copies it as is.
    byte[] entry = new byte[payload.length + 1];
    entry[0] = (byte) type;
    System.arraycopy(payload, 0, entry, 1, payload.length);
    if (resources.put(id, entry) != null) {
      throw fail("resource " + id + " defined twice");
    }
    external.put(id, ext);
  }

  // a grid of numbers: width = values in the first row, every row the same width
  static void grid(DataOutputStream out, List<Row> rows, int size, long min, long max) throws IOException {
    if (rows.isEmpty()) {
      throw fail("no data rows");
    }
    // The header is width and height as shorts, then the values row by row. Rows "1 2 3" and "4 5
    // 6" with size 2 give 00 03 00 02 and then six shorts.
    int w = rows.get(0).v.length;
    out.writeShort(size(w));
    out.writeShort(size(rows.size()));
    for (Row r : rows) {
      String[] row = r.v;
      where = r.where;
      if (row.length != w) {
        throw fail("row of " + row.length + " values in a table " + w + " wide: " + String.join(" ", row));
      }
      for (String v : row) {
        long n = range(v, min, max);
        // writeShort and writeByte keep only the low bits, so -1 and 255 both become the byte FF.
        if (size == 4) {
          out.writeInt((int) n);
        } else if (size == 2) {
          out.writeShort((int) n);
        } else {
          out.writeByte((int) n);
        }
      }
    }
  }

  // K text image b3 | B bytes.. | P a b | G group h0..h5 | E label e2..e6  (see dataformat.md)
  static void menu(DataOutputStream out, List<Row> rows) throws IOException {
    // Each line kind goes to its own buffer, so K, B, P, G and E lines may be interleaved; the
    // output order is fixed below.
    ByteArrayOutputStream keys = new ByteArrayOutputStream();
    ByteArrayOutputStream flat = new ByteArrayOutputStream();
    ByteArrayOutputStream pairs = new ByteArrayOutputStream();
    Map<Integer, byte[]> headers = new TreeMap<>();
    Map<Integer, ByteArrayOutputStream> entries = new TreeMap<>();
    int keyCount = 0;
    int pairCount = 0;
    // E lines attach to the group of the latest G line.
    int group = -1;
    for (Row row : rows) {
      String[] r = row.v;
      where = row.where;
      switch (r[0]) {
        case "K":
          args(r, 4, 4);
          int text = (int) range(r[1], 0, 65535);
          // The text id is written big-endian, followed by the two byte values.
          keys.write(new byte[] {(byte) (text >> 8), (byte) text, (byte) range(r[2], -128, 255),
              (byte) range(r[3], -128, 255)});
          keyCount++;
          break;
        case "B":
          for (int i = 1; i < r.length; i++) {
            flat.write((int) range(r[i], -128, 255));
          }
          break;
        case "P":
          args(r, 3, 3);
          pairs.write((int) range(r[1], -128, 255));
          pairs.write((int) range(r[2], -128, 255));
          pairCount++;
          break;
        case "G":
          args(r, 8, 8);
          // The cap of 126 keeps the group count, the highest id plus one, within one byte.
          group = (int) range(r[1], 0, 126);
          byte[] h = new byte[6];
          for (int i = 0; i < 6; i++) {
            h[i] = (byte) range(r[i + 2], -128, 255);
          }
          if (headers.put(group, h) != null) {
            throw fail("group " + group + " defined twice");
          }
          entries.put(group, new ByteArrayOutputStream());
          break;
        case "E":
          args(r, 7, 7);
          if (group < 0) {
            throw fail("E before any G");
          }
          int label = (int) range(r[1], -32768, 65535);
          // write(int) keeps the low 8 bits. Each E line adds exactly 7 bytes: a 2-byte label and
          // five values.
          entries.get(group).write(label >> 8);
          entries.get(group).write(label);
          for (int i = 2; i < 7; i++) {
            entries.get(group).write((int) range(r[i], -128, 255));
          }
          break;
        default:
          throw fail("unknown menu line " + String.join(" ", r));
      }
    }
    // The count is the highest group plus one; for example, G 0 and G 3 give 4 groups, and groups
    // 1 and 2 get six zero header bytes and no entries.
    int groups = headers.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>) headers).lastKey() + 1;
    if (keyCount > 255 || flat.size() > 255 || pairCount > 255) {
      throw fail("more than 255 soft keys, bytes or pairs");
    }
    // Layout: key count and keys, byte count and bytes, pair count and pairs, group count, all
    // headers, then per group an entry count and its 7-byte entries.
    out.writeByte(keyCount);
    keys.writeTo(out);
    out.writeByte(flat.size());
    flat.writeTo(out);
    out.writeByte(pairCount);
    pairs.writeTo(out);
    out.writeByte(groups);
    for (int g = 0; g < groups; g++) {
      out.write(headers.getOrDefault(g, new byte[6]));
    }
    for (int g = 0; g < groups; g++) {
      ByteArrayOutputStream e = entries.getOrDefault(g, new ByteArrayOutputStream());
      if (e.size() / 7 > 127) {
        throw fail("group " + g + " has more than 127 entries");
      }
      out.writeByte(e.size() / 7);
      e.writeTo(out);
    }
  }

  static void write(Path dir) throws IOException {
    // Stale r<N>.bin files are deleted first, so a resource no longer marked ext leaves no side
    // file behind.
    Files.createDirectories(dir);
    try (Stream<Path> old = Files.list(dir)) {
      for (Path p : old.filter(p -> p.getFileName().toString().matches("r\\d+\\.bin")).collect(Collectors.toList())) {
        Files.delete(p);
      }
    }
    int count = resources.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>) resources).lastKey() + 1;
    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bin);
    out.writeShort(count);
    for (int id = 0; id < count; id++) {
      byte[] entry = resources.get(id);
      if (entry == null) {
        // An id with no resource still takes one byte, so the index position matches the id.
        out.writeByte(0x40); // no payload
      } else if (external.get(id)) {
        // The index holds only the type byte with its high bit set; the side file holds the whole
        // entry.
        out.writeByte(entry[0] | 0x80); // payload in r<id>.bin, which starts with its own type byte
        Files.write(dir.resolve("r" + id + ".bin"), entry);
      } else {
        out.write(entry);
      }
    }
    Files.write(dir.resolve("res.bin"), bin.toByteArray());

    // At least 302 texts are always written; ids without a text are written as empty strings.
    int textCount = Math.max(302, texts.isEmpty() ? 0 : ((TreeMap<Integer, String>) texts).lastKey() + 1);
    ByteArrayOutputStream lng = new ByteArrayOutputStream();
    out = new DataOutputStream(lng);
    // Header: short 0, byte 0, a language count of 1, the text count, the code "EN" and short 0.
    // Each writeUTF string carries a 2-byte length prefix.
    out.writeShort(0);
    out.writeByte(0);
    out.writeByte(1); // one language, used for any locale
    out.writeShort(textCount);
    out.writeBytes("EN");
    out.writeShort(0);
    for (int id = 0; id < textCount; id++) {
      out.writeUTF(texts.getOrDefault(id, ""));
    }
    Files.write(dir.resolve("text.lng"), lng.toByteArray());
    System.out.println("ResPack: " + count + " resources, " + textCount + " texts -> " + dir);
  }

  static Font font(String[] a, int i) {
    // For "@9 font 8 12 10 bold", a is [8, 12, 10, bold], and font(a, 2) returns 10-point bold.
    boolean bold = a.length > i + 1 && a[i + 1].equals("bold");
    if (a.length > i + 1 && !bold) {
      throw fail("expected 'bold', got " + a[i + 1]);
    }
    return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, (int) range(a[i], 1, 127));
  }

  static FontMetrics metrics(Font font) {
    Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    g.setFont(font);
    return g.getFontMetrics();
  }

  static void png(DataOutputStream out, BufferedImage img) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    // The length is written as an unsigned short, so larger PNGs are rejected.
    if (png.size() > 65535) {
      throw fail("image over 65535 bytes");
    }
    out.writeShort(png.size());
    png.writeTo(out);
  }

  static void args(String[] a, int min, int max) {
    if (a.length < min || a.length > max) {
      throw fail("expected " + (min == max ? "" + min : min + ".." + max) + " values, got " + a.length);
    }
  }

  static int size(int n) {
    // Counts are written with writeShort, so anything above 65535 would not fit.
    if (n > 65535) {
      throw fail("size " + n + " over 65535");
    }
    return n;
  }

  // decimal, negative, or hex 0x... (up to 0xFFFFFFFF, which wraps to int)
  static long range(String s, long min, long max) {
    long v;
    try {
      // The sign is stripped before the hex check, so "-0x10" gives -16; a 0x prefix is only
      // recognised right after it.
      boolean neg = s.startsWith("-");
      String t = neg ? s.substring(1) : s;
      v = t.startsWith("0x") || t.startsWith("0X") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
      v = neg ? -v : v;
    } catch (NumberFormatException e) {
      throw fail("not a number: " + s);
    }
    // Both bounds are inclusive.
    if (v < min || v > max) {
      throw fail(s + " is outside " + min + ".." + max);
    }
    return v;
  }

  /**
   * fail returns rather than throws, so callers write "throw fail(...)" and the compiler sees that
   * the branch ends. The message is prefixed with where.
   */
  static IllegalArgumentException fail(String message) {
    return new IllegalArgumentException(where + ": " + message);
  }
}
