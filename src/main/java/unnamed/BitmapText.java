/*
 * Builds a line of text from per-character bitmaps taken from a GlyphFont and paints it pixel by
 * pixel onto a MIDP Graphics. The constructor looks up each glyph once and sums the advance
 * widths, so getWidth is known before any drawing. draw then walks the cached glyphs from left to
 * right and turns each lit run of bits in a glyph row into one horizontal line in the current
 * colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapText {
    private String text;
    private byte[][] glyphs = null;
    private GlyphFont font = null;
    private int width = 0;

    public BitmapText(String text, GlyphFont font) {
        this.text = text;
        this.font = font;
        if (text != null) {
            glyphs = new byte[text.length()][];
            for (int idx = 0; idx < text.length(); idx++) {
                char c = text.charAt(idx);
                glyphs[idx] = font.getGlyph(c);
                // Half-width characters advance by half the font width, so with a 12-pixel font
                // two half-width characters and one full one give 6 + 6 + 12 = 24.
                width += GlyphFont.isHalfWidth(c) ? font.getWidth() / 2 : font.getWidth();
            }
        }
    }

    public final void draw(Graphics gfx, int x, int y, int anchor) {
        if (glyphs == null) {
            return;
        }

        // The anchor argument is ignored; the text is always laid out as TOP | LEFT
        int align = 20;

        // Horizontal alignment
        if ((align & 8) != 0) {         // right
            x -= width;
        } else if ((align & 1) != 0) {  // center
            x -= width >> 1;
        }
        // Vertical alignment
        if ((align & 32) != 0) {        // bottom
            y -= font.getHeight();
        } else if ((align & 2) != 0) {  // middle
            y -= font.getHeight() >> 1;
        }

        int drawX = x;
        for (int i = 0; i < glyphs.length; i++) {
            int[] rowColors = null;
            // Decode and render glyph from font bitmap
            if (glyphs[i] != null) {
                int gw = font.getWidth();
                int gh = font.getHeight();
                int bytesPerRow;
                // A glyph array shorter than the font's full glyph size is treated as a half-width
                // glyph: it is decoded with the narrower row stride and only half the columns.
                if (glyphs[i].length < font.getGlyphSize()) {
                    bytesPerRow = font.getHalfRowBytes();
                    gw /= 2;
                } else {
                    bytesPerRow = font.getRowBytes();
                }
                int x1 = 0;
                outer:
                for (int ty = 0; ty < gh; ty++) {
                    if (rowColors != null && ty <= rowColors.length) {
                        gfx.setColor(rowColors[ty]);
                    }
                    for (int tx = 0; tx < gw; tx++) {
                        // Bits are packed most significant first, with each row padded to whole
                        // bytes: with 2 bytes per row, column 10 of row 3 is byte 3*2+1 = 7, bit
                        // 7-2 = 5.
                        int byteIdx = ty * bytesPerRow + tx / 8;
                        // Stops the whole glyph as soon as the data ends, rather than reading past
                        // the array.
                        if (byteIdx >= glyphs[i].length) {
                            break outer;
                        }
                        int bitIdx = 7 - tx % 8;
                        if ((glyphs[i][byteIdx] & 1 << bitIdx) != 0) {
                            // x1 counts consecutive set bits, and a clear bit flushes the run as
                            // one line ending at the previous column: set bits at tx 2..4 and a
                            // clear bit at 5 draw from drawX+2 to drawX+4.
                            x1++;
                        } else if (x1 > 0) {
                            gfx.drawLine(drawX + tx - 1 - (x1 - 1), y + ty, drawX + tx - 1, y + ty);
                            x1 = 0;
                        }
                    }
                    // Flushes a run that reaches the glyph's right edge and resets the counter, so
                    // the run does not carry into the next row.
                    if (x1 > 0) {
                        gfx.drawLine(drawX + gw - 1 - (x1 - 1), y + ty, drawX + gw - 1, y + ty);
                        x1 = 0;
                    }
                }
            }
            // Advance X position
            if (glyphs[i] != null && glyphs[i].length >= font.getGlyphSize()) {
                drawX += font.getWidth();
            } else {
                drawX += font.getWidth() / 2;
            }
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final String toString() {
        return text;
    }
}
