/*
 * Draws one or more parsed rich-text lines stacked vertically and centred in a given width.
 * setLines caches their total height and widest line. When selected, the graphics colour changes
 * before drawing, and a tile is drawn at the vertical middle just outside each side of the widest
 * line. blinkCounter is passed to those tiles and cycles 0 to 29, one step per selected render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel implements Renderable {
		public RichText[] lines;

		private int totalHeight;

		private int maxWidth;

		private int blinkCounter;

		public TextPanel(final String text) {
			lines = null;
			totalHeight = 0;
			maxWidth = 0;
			blinkCounter = 0;
			setLines(new RichText[] { RichText.parse(text) });
		}

		public TextPanel(final String[] texts) {
			lines = null;
			totalHeight = 0;
			maxWidth = 0;
			blinkCounter = 0;
			setLines(RichText.parseAll(texts));
		}

		private void setLines(final RichText[] richtext) {
			lines = richtext;
			totalHeight = 0;
			maxWidth = 0;
			if (richtext != null)
				for (int i = 0; i < richtext.length; i++) {
					totalHeight += richtext[i].height;
					maxWidth = Math.max(maxWidth, richtext[i].width);
				}

		}

		public final int getHeight() {
			return totalHeight;
		}

		public final void render(final Graphics graphics, final int x, int y,
				final int width, final boolean selected) {
			if (selected)
				graphics.setColor(0xf7df71);
			else
				graphics.setColor(0xffffff);
			if (lines != null) {
				final int left = x + width / 2 - maxWidth / 2;
				for (int i = 0; i < lines.length; i++) {
					lines[i].draw(graphics, x + width / 2, y, 17);
					y += lines[i].height;
				}

				if (selected) {
					blinkCounter = (blinkCounter + 1) % 30;
					// After the loop, y is the bottom of the text, so y - totalHeight / 2 is its
					// vertical middle.
					GameData.drawTile(graphics, blinkCounter, left - 4, y
							- totalHeight / 2, 10);
					GameData.drawTile(graphics, blinkCounter, left + maxWidth
							+ 4, y - totalHeight / 2, 6);
				}
			}
		}
	}
