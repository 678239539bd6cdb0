/*
 * Measures text with per-size glyph metrics read from resource tables instead of the device font.
 * loadTables fills a lookup table of supported characters and, for each of four size slots, a cell
 * width, a cell height and a byte array of character widths. sizeIndex maps a Font to one of those
 * slots. charWidth finds a character's position in the table and reads its width for that slot,
 * and stringWidthRange adds those widths up. loadTables must run before any measuring call,
 * because the arrays stay null until it does.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWidths {
	static char[] charTable;
	static byte[] cellWidths;
	static byte[] cellHeights;
	static byte[][] glyphWidths;

	public static void loadTables() {
		if (charTable == null) {
			charTable = (" !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb"+
						 "\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad").toCharArray();
		}
		
		cellWidths = new byte[4];
		cellHeights = new byte[4];
		glyphWidths = new byte[4][];

		for (int i = 0; i < 4; i++) {
			// Row i of resource 6 describes size slot i: column 0 is the glyph image, column 1 the
			// width table and column 2 the size mask used by sizeIndex.
			int glyph = ResourceCache.getPixel(6, i, 0);
			int glyphId = ResourceCache.getPixel(6, i, 1);

			// The glyph image is a grid of 16 columns by 9 rows of cells, so a 128-pixel-wide
			// image gives a cell width of 8.
			cellWidths[i] = (byte) (ResourceCache.getWidth(glyph) / 16);
			cellHeights[i] = (byte) (ResourceCache.getHeight(glyph) / 9);

			glyphWidths[i] = ResourceCache.getBytes(glyphId);
		}
	}

	/**
	 * A character's position in charTable is also its index into each glyphWidths array. The
	 * search is linear, returns the first match if a character is listed twice, and returns -1 for
	 * characters that are not listed.
	 */
	static final int charIndex(char c) {
		char[] table = charTable;
		for (int i = 0; i < table.length; i++) {
			if (c == table[i]) {
				return i;
			}
		}
		return -1;
	}

	public static final int fontHeight(Font font) {
		int index = sizeIndex(font);

		return cellHeights[index];
	}

	public static final int charWidth(Font font, char c) {
		int index;
		byte width = 0;

		// Character 147 is not looked up and takes the width of table entry 0.
		if (c == 147) {
			index = 0;
		} else {
			// these table entries have no width
			switch (index = charIndex(c)) {
	        case 144:
	        case 145:
	        case 146:
	        case 148:
	        	index = -1;

	        	break;
			default:
				break;
			}
		}

		// Characters that are unknown or have no width keep width 0, and no size lookup is done
		// for them.
		if (index != -1) {
			int sizeIdx = sizeIndex(font);

			width = glyphWidths[sizeIdx][index];
		}

		return width;
	}

	public static final int stringWidth(Font font, String s) {
		return stringWidthRange(font, s, 0, s.length());
	}

	public static final int stringWidthRange(Font font, String s, int start, int count) {
		int total = 0;
		int length = s.length();
		
		int end;
		// A count that runs past the end of the string is clamped, so start 3 with count 10 on a
		// 5-character string measures indexes 3 and 4.
		if ((end = start + count) > length) {
			end = length;
		}

		for (int k = start; k < end; k++) {
			int w;
			// Only positive widths are added, so entries that read as negative bytes (stored
			// values above 127) count as 0.
			if ((w = charWidth(font, s.charAt(k))) > 0) {
				total += w;
			}
		}

		return total;
	}

	static final int sizeIndex(Font font) {
		int size;
		// A font size of 0 is changed to 1 so that it can match a bit in the slot masks; nonzero
		// sizes are tested as they are.
		if ((size = font.getSize()) == 0) {
			size++;
		}

		for (int i = 0; i < 4; i++) {
			// The first slot whose mask shares a bit with the size wins; if no slot matches, slot
			// 0 is used.
			if ((size & ResourceCache.getPixel(6, i, 2)) != 0) {
				return i;
			}
		}

		return 0;
	}
}
