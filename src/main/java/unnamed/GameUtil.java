/*
 * Static helpers shared by the game screens: resource and record-store input and output, integer
 * maths and random values, text measuring, wrapping and coloured drawing, image loading with
 * palette swapping, anchored image drawing, digit-strip numbers and screen fades. The text
 * routines measure with the shared font and lineHeight fields, so their widths match what drawText
 * paints. Drawing helpers that narrow the clip save it with saveClip first and restore it at the
 * end. The fades need a GameCanvas whose flush shows what was drawn, and fadeIn also needs a
 * Screen that repaints itself at each step.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import game.GameCanvas;

/**
 * Static helpers: timing, streams, images, text, numbers and random values.
 */
public final class GameUtil {

	// the font every Graphics draws with (nobody calls setFont)
	public static Font font = Font.getDefaultFont();
	/**
	 * Used as the pixel step between lines in drawText and as the row height of the list items.
	 */
	public static int lineHeight = font.getHeight();
	/**
	 * Used by randomInt, randomRange and shakeOffset; nextInt can also take any other Random.
	 */
	public static Random random = new Random();

	// glyphs of the digit strips: 0-9, then these three
	private static final int SLASH = 10;
	private static final int PLUS = 11;
	private static final int MINUS = 12;
	/**
	 * The strip width divided by this gives the width of one glyph.
	 */
	private static final int GLYPHS = 13;

	/**
	 * CRC-32 lookup table, built by crc32 on its first call and kept for later palette swaps.
	 */
	private static int[] crcTable = null;

	private GameUtil() {
	}

	//--------------------------------------------------------------------------
	// timing and streams

	public static void sleep(long ms) {
		// Interrupts are ignored, so a caller cannot tell a shortened sleep from a full one.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A null stream is accepted, so finally blocks can call this without checking; close errors
	 * are ignored.
	 */
	public static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	// the whole resource, or null when it is missing
	public static byte[] readResource(String path) {
		// Resolved through the String class, so a path is taken from the jar root only when it
		// starts with '/'.
		InputStream in = "".getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * The data is kept as record 1: a save to an empty store adds it and later saves overwrite it,
	 * which is where loadRecord reads. Null data leaves the store untouched.
	 */
	public static void saveRecord(String store, byte[] data) {
		if (data == null) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeRecord(rs);
		}
	}

	// the first record of the store, or null when there is none
	public static byte[] loadRecord(String store) {
		RecordStore rs = null;
		try {
			// Opened without creating it, so a store that was never saved raises
			// RecordStoreNotFoundException and quietly yields null, while other errors are logged.
			rs = RecordStore.openRecordStore(store, false);
			if (rs.getNumRecords() == 0) {
				return null;
			}
			return rs.getRecord(1);
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeRecord(rs);
		}
	}

	/**
	 * Close errors are ignored so they never replace the result or the exception of the try block.
	 */
	private static void closeRecord(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	//--------------------------------------------------------------------------
	// bytes

	public static short toUnsigned(int v) {
		// Gives the low byte as 0..255; for example, -1 gives 255.
		return (short) (v & 0xFF);
	}

	public static byte toByte(int v) {
		return (byte) v;
	}

	// big-endian unsigned 16-bit value at off
	public static int unsignedAt(byte[] b, int off) {
		// Example: the bytes 0x01 and 0x02 give 258.
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static int indexOf(short[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares by identity (==) rather than equals, so an equal but distinct object is not found.
	 */
	public static boolean contains(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == o) {
				return true;
			}
		}
		return false;
	}

	// a script value as a flag: set or not
	public static byte flagValue(int v) {
		return (byte) (v != 0 ? 1 : 0);
	}

	//--------------------------------------------------------------------------
	// random values

	// uniform between 0 and n (n excluded, either sign); 0 for n == 0
	public static int randomInt(int n) {
		return nextInt(random, n);
	}

	public static int nextInt(Random r, int n) {
		if (n == 0) {
			return 0;
		}
		// The unsigned shift clears the sign bit so the remainder is not negative; the sign of n
		// is applied afterwards. Example: n = -6 gives a value in -5..0.
		int v = (r.nextInt() >>> 1) % Math.abs(n);
		return n < 0 ? -v : v;
	}

	public static int randomRange(int lo, int hi) {
		// The result runs from lo up to hi, with hi excluded; when hi < lo it lies in (hi, lo].
		return lo + randomInt(hi - lo);
	}

	// between -a and a
	public static int shakeOffset(int a) {
		// Example: a = 3 draws 0..6 and shifts it to -3..3.
		return randomInt(2 * a + 1) - a;
	}

	//--------------------------------------------------------------------------
	// numbers

	public static int clamp(int v, int max, int min) {
		if (v > max) {
			v = max;
		}
		if (v < min) {
			v = min;
		}
		return v;
	}

	public static int adjust(int v, int d, int max, int min) {
		return clamp(v + d, max, min);
	}

	// half the way to b, at least one step
	public static int approach(int a, int b) {
		// Integer division truncates toward zero, so when a and b are one apart the half step is 0
		// and the remaining step is taken instead. Example: from 0 to 5 the calls give 2, 3, 4,
		// then 5.
		int d = (b - a) / 2;
		if (d == 0) {
			d = b - a;
		}
		return a + d;
	}

	// at most step toward b
	public static int approach(int a, int b, int step) {
		// Never overshoots b; when a equals b the result is b.
		if (a < b) {
			return Math.min(a + step, b);
		}
		return Math.max(a - step, b);
	}

	/**
	 * Each call moves both coordinates half way, so repeated calls land exactly on (tx, ty).
	 */
	public static int[] moveToward(int x, int y, int tx, int ty) {
		return new int[] { approach(x, tx), approach(y, ty) };
	}

	public static int absDiff(int a, int b) {
		return Math.abs(a - b);
	}

	// Manhattan distance
	public static int distance(int x1, int y1, int x2, int y2) {
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	// integer square root
	public static long growthFactor(long n) {
		long r = 0;
		// Counts up from 0 while the next square still fits: n = 10 stops at 3, and a negative n
		// gives 0.
		while ((r + 1) * (r + 1) <= n) {
			r++;
		}
		return r;
	}

	// degrees, fixed point x1024
	public static int sin(int deg) {
		// Adding 0.5 before floor rounds to the nearest value: sin(30) is 512 and sin(90) is 1024.
		return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 1024 + 0.5);
	}

	public static int cos(int deg) {
		return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 1024 + 0.5);
	}

	// the point pct percent of the way from (cx, cy) to (px, py)
	public static int[] computePoint(int cx, int cy, int px, int py, int pct) {
		// Clamping keeps the point on the segment; 50 percent from (0, 0) to (10, 20) gives (5,
		// 10).
		pct = clamp(pct, 100, 0);
		return new int[] { cx + (px - cx) * pct / 100, cy + (py - cy) * pct / 100 };
	}

	public static int blendColor(int c1, int c2, int pct) {
		// Each channel is blended on its own, so pct 0 gives c1 and pct 100 gives c2, and alpha
		// bits are dropped. Example: 0xFF0000 and 0x0000FF at 50 give 0x7F007F.
		int r = ((c1 >> 16 & 0xFF) * (100 - pct) + (c2 >> 16 & 0xFF) * pct) / 100;
		int g = ((c1 >> 8 & 0xFF) * (100 - pct) + (c2 >> 8 & 0xFF) * pct) / 100;
		int b = ((c1 & 0xFF) * (100 - pct) + (c2 & 0xFF) * pct) / 100;
		return r << 16 | g << 8 | b;
	}

	//--------------------------------------------------------------------------
	// clip

	public static int[] saveClip(Graphics g) {
		// Stored as x, y, width and height, the order in which restoreClip passes them to setClip.
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	public static void restoreClip(Graphics g, int[] c) {
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	//--------------------------------------------------------------------------
	// text; "#RRGGBB" switches colour, a lone '#' goes back to the base colour

	// length of the colour mark at i, or 0
	private static int markLength(String s, int i) {
		// A full mark needs six hex digits after '#' inside the string; anything shorter or not
		// hex counts as a one-character lone '#'. Example: "#FF0000a" gives 7, and "#FF" at the
		// end gives 1.
		if (s.charAt(i) != '#') {
			return 0;
		}
		if (i + 7 <= s.length()) {
			int k = i + 1;
			while (k < i + 7 && Character.digit(s.charAt(k), 16) >= 0) {
				k++;
			}
			if (k == i + 7) {
				return 7;
			}
		}
		return 1;
	}

	public static int stringWidth(String s) {
		int w = 0;
		int max = 0;
		for (int i = 0; i < s.length(); i++) {
			// Marks add no width and '\n' starts a new line, so the result is the widest line in
			// pixels, measured with the shared font.
			int mark = markLength(s, i);
			if (mark > 0) {
				i += mark - 1;
			} else if (s.charAt(i) == '\n') {
				w = 0;
			} else {
				w += font.charWidth(s.charAt(i));
				max = Math.max(max, w);
			}
		}
		return max;
	}

	// lines no wider than maxWidth, broken at '\n' and between characters
	public static String[] wrapText(String text, Font f, int maxWidth) {
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		int start = 0;
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int mark = markLength(text, i);
			if (mark > 0) {
				// Marks are skipped whole and add no width, so a line never breaks inside a mark.
				i += mark - 1;
			} else if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				w = 0;
			} else {
				int cw = f.charWidth(c);
				// The i > start test keeps at least one character on each line, so a character
				// wider than maxWidth still gets its own line rather than an empty one.
				if (w + cw > maxWidth && i > start) {
					lines.addElement(text.substring(start, i));
					start = i;
					w = 0;
				}
				w += cw;
			}
		}
		// The text after the last break is always added, so empty text gives one empty line and a
		// trailing '\n' gives an empty last line.
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int countLines(String text, int w) {
		return text == null ? 0 : wrapText(text, font, w).length;
	}

	// outlined text: four times in edgeColor around, once in color
	public static void drawText(Graphics g, int edgeColor, int color, String s, int x, int y, int anchor) {
		// The edge copies are offset one pixel left, right, up and down, and the main colour is
		// drawn last, on top of them.
		g.setColor(edgeColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// effect 1 = outlined, otherwise plain
	public static void drawEffectString(Graphics g, int edgeColor, int color, int effect, String s, int x, int y, int anchor) {
		if (effect == 1) {
			drawText(g, edgeColor, color, s, x, y, anchor);
		} else {
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		}
	}

	// text block from (clipX, textTop), a line per lineHeight, clipped to the rectangle
	public static void drawText(Graphics g, String text, int color, int textTop, int clipX, int clipY, int clipW, int clipH, boolean wrap) {
		if (text == null) {
			return;
		}
		// Without wrap, lines break only at '\n'.
		String[] lines = wrap ? wrapText(text, font, clipW) : wrapText(text, font, Integer.MAX_VALUE);
		int[] clip = saveClip(g);
		g.clipRect(clipX, clipY, clipW, clipH);
		// The colour carries over from one line to the next until a mark changes it.
		int current = color;
		int y = textTop;
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			int x = clipX;
			int i = 0;
			while (i < line.length()) {
				int mark = markLength(line, i);
				if (mark == 7) {
					// The six hex digits become the new RGB colour, so "#00FF00" switches to
					// green.
					current = Integer.parseInt(line.substring(i + 1, i + 7), 16);
					i += 7;
				} else if (mark == 1) {
					current = color;
					i++;
				} else {
					int end = i;
					// Draws the run up to the next '#' in one call, then moves x by its width so
					// the next run continues on the same line.
					while (end < line.length() && line.charAt(end) != '#') {
						end++;
					}
					String part = line.substring(i, end);
					g.setColor(current);
					g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
					x += font.stringWidth(part);
					i = end;
				}
			}
			// Lines are spaced by lineHeight; lines outside the rectangle are still drawn and the
			// clip hides them.
			y += lineHeight;
		}
		restoreClip(g, clip);
	}

	// thin bar at x (6 px), thumb at first/total, visible/total long
	public static void drawScrollBar(Graphics g, int total, int first, int visible, int x, int y, int h) {
		g.setColor(0x492B05);
		g.fillRect(x + 1, y, 4, h);
		// Example: total 20, first 5, visible 10 and h 100 put the thumb at y + 25, 50 pixels
		// tall; it is at least 2 pixels tall and kept inside the bar.
		int thumbY = y + h * first / total;
		int thumbH = Math.max(2, h * visible / total);
		g.setColor(0xEEDF8E);
		g.fillRect(x + 1, Math.min(thumbY, y + h - thumbH), 4, thumbH);
	}

	//--------------------------------------------------------------------------
	// images

	// null when the resource is missing
	public static Image loadImage(String path) {
		try {
			// Any failure, such as a missing or undecodable file, gives null.
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// the PNG with its PLTE data replaced by the palette (in place), decoded
	public static Image decodeImage(byte[] png, byte[] palette) {
		if (palette != null) {
			// Skips the 8-byte PNG signature; each chunk holds a 4-byte length, a 4-byte type, the
			// data and a 4-byte CRC, hence the step of 12 + len.
			int pos = 8;
			while (pos + 8 <= png.length) {
				int len = readInt(png, pos);
				if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
					// Only the first min(len, palette length) bytes are replaced, so a shorter
					// palette leaves the remaining original entries in place.
					System.arraycopy(palette, 0, png, pos + 8, Math.min(len, palette.length));
					// The chunk CRC covers the type and the data, so it is recomputed over len + 4
					// bytes from the type and written big-endian after the data, keeping the chunk
					// valid PNG.
					int crc = crc32(png, pos + 4, len + 4);
					int at = pos + 8 + len;
					png[at] = (byte) (crc >>> 24);
					png[at + 1] = (byte) (crc >>> 16);
					png[at + 2] = (byte) (crc >>> 8);
					png[at + 3] = (byte) crc;
					break;
				}
				pos += 12 + len;
			}
		}
		// With no palette, or no PLTE chunk, the bytes are decoded unchanged.
		return Image.createImage(png, 0, png.length);
	}

	public static Image loadPalettedImage(String pngPath, String palPath) {
		byte[] png = readResource(pngPath);
		if (png == null) {
			return null;
		}
		// A missing palette resource gives null here, so the image is decoded with its own
		// palette.
		return decodeImage(png, readResource(palPath));
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	private static int crc32(byte[] b, int off, int len) {
		if (crcTable == null) {
			int[] table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					// Builds the reflected CRC-32 table for polynomial 0xEDB88320, the checksum
					// that PNG chunks use.
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				table[n] = c;
			}
			crcTable = table;
		}
		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			// Masking with 0xFF turns the signed byte into a valid table index.
			c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}

	// transform t followed by a horizontal mirror
	public static int mirrorTransform(int t) {
		// Pairs the javax.microedition.lcdui.game.Sprite transform constants: none with mirror,
		// rot180 with mirror-rot180, rot90 with mirror-rot270, and rot270 with mirror-rot90; other
		// values come back unchanged.
		switch (t) {
		case 0:
			return 2;
		case 2:
			return 0;
		case 1:
			return 3;
		case 3:
			return 1;
		case 4:
			return 5;
		case 5:
			return 4;
		case 6:
			return 7;
		case 7:
			return 6;
		}
		return t;
	}

	public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	// skips missing images, empty regions and regions outside the image
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		if (img == null || sw <= 0 || sh <= 0 || sx < 0 || sy < 0
				|| sx + sw > img.getWidth() || sy + sh > img.getHeight()) {
			return;
		}
		// MicroEmulator puts RIGHT and BOTTOM anchored regions one pixel off: anchor them at the top left
		if ((anchor & Graphics.RIGHT) != 0) {
			// Transforms 4 to 7 turn the region by 90 or 270 degrees, so its drawn width is sh and
			// its drawn height is sw. Example: sw 24, sh 32, transform 5 and a RIGHT anchor give x
			// -= 32 and a LEFT anchor.
			x -= transform >= 4 ? sh : sw;
			anchor ^= Graphics.RIGHT | Graphics.LEFT;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= transform >= 4 ? sw : sh;
			anchor ^= Graphics.BOTTOM | Graphics.TOP;
		}
		g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
	}

	public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h) {
		if (img == null) {
			return;
		}
		int[] clip = saveClip(g);
		// clipRect intersects with the current clip, so tiles beyond the rectangle are cut off.
		g.clipRect(x, y, w, h);
		// Tiles start at the top-left of the rectangle, and the last row and column may be
		// partial.
		for (int ty = y; ty < y + h; ty += img.getHeight()) {
			for (int tx = x; tx < x + w; tx += img.getWidth()) {
				g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		restoreClip(g, clip);
	}

	// a line per colour, filled over pct percent of w
	public static void drawBar(Graphics g, int x, int y, int w, int emptyColor, int[] rowColors, int pct) {
		// Example: w 40 at 25 percent fills 10 pixels of each row, x to x + 9, and draws x + 10 to
		// x + 39 in the empty colour; the bar is rowColors.length pixels tall.
		int filled = w * clamp(pct, 100, 0) / 100;
		for (int i = 0; i < rowColors.length; i++) {
			if (filled < w) {
				g.setColor(emptyColor);
				g.drawLine(x + filled, y + i, x + w - 1, y + i);
			}
			if (filled > 0) {
				g.setColor(rowColors[i]);
				g.drawLine(x, y + i, x + filled - 1, y + i);
			}
		}
	}

	public static void fillPolygon(Graphics g, int ox, int oy, int[] xs, int[] ys, int color) {
		g.setColor(color);
		// Draws a triangle fan from the first vertex, which fills convex polygons; fewer than
		// three points draw nothing.
		for (int i = 1; i < xs.length - 1; i++) {
			g.fillTriangle(ox + xs[0], oy + ys[0], ox + xs[i], oy + ys[i], ox + xs[i + 1], oy + ys[i + 1]);
		}
	}

	public static void drawPolygon(Graphics g, int ox, int oy, int[] xs, int[] ys, int color) {
		g.setColor(color);
		for (int i = 0; i < xs.length; i++) {
			// The modulo joins the last vertex back to the first, which closes the outline.
			int j = (i + 1) % xs.length;
			g.drawLine(ox + xs[i], oy + ys[i], ox + xs[j], oy + ys[j]);
		}
	}

	//--------------------------------------------------------------------------
	// digit strips: 13 equal glyphs side by side

	private static void drawGlyphs(Graphics g, Image strip, String s, int x, int y, int anchor) {
		if (strip == null) {
			return;
		}
		int gw = strip.getWidth() / GLYPHS;
		int gh = strip.getHeight();
		int w = s.length() * gw;
		// Anchors are applied by hand to the width of the whole string and the glyph height, and
		// then each glyph is drawn top-left. Example: "12" in 8-pixel glyphs, centred at x 100,
		// starts at x 92.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= gh / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= gh;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Any other character maps to c - '0', and drawRegion skips an index that falls
			// outside the strip.
			int index = c == '/' ? SLASH : c == '+' ? PLUS : c == '-' ? MINUS : c - '0';
			drawRegion(g, strip, index * gw, 0, gw, gh, 0, x + i * gw, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int anchor) {
		drawGlyphs(g, strip, String.valueOf(value), x, y, anchor);
	}

	public static void drawSlash(Graphics g, Image strip, int x, int y, int anchor) {
		drawGlyphs(g, strip, "/", x, y, anchor);
	}

	public static void drawSignedNumber(Graphics g, Image strip, int value, int x, int y, int anchor, boolean showPlus) {
		// Example: -5 gives "-5", 5 with showPlus gives "+5", and 0 with showPlus gives "+0".
		drawGlyphs(g, strip, (value < 0 ? "-" : showPlus ? "+" : "") + Math.abs(value), x, y, anchor);
	}

	//--------------------------------------------------------------------------
	// transitions

	private static void shade(Graphics g, int alpha) {
		// One row of black at the given alpha, which drawRGB, with alpha processing on, blends
		// over each screen line in turn.
		int[] row = new int[GameCanvas.width];
		for (int i = 0; i < row.length; i++) {
			row[i] = alpha << 24;
		}
		for (int y = 0; y < GameCanvas.height; y++) {
			g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
		}
	}

	// darken what is on screen in a few steps
	public static void fadeOut(Graphics g, GameCanvas c) {
		// Each pass lays another quarter-opaque black over what is already there, so the screen
		// darkens step by step over five 50 ms passes.
		for (int step = 0; step < 5; step++) {
			shade(g, 0x40);
			c.flush();
			sleep(50L);
		}
	}

	// show the screen from black in a few steps
	public static void fadeIn(Graphics g, GameCanvas c, Screen s) {
		// Alpha runs 0xC0, 0x80, 0x40, 0: the screen is repainted and shaded less at each step,
		// and the last step shows it unshaded.
		for (int alpha = 0xC0; alpha >= 0; alpha -= 0x40) {
			s.paintAtPos(g);
			if (alpha > 0) {
				shade(g, alpha);
			}
			c.flush();
			sleep(50L);
		}
	}
}
