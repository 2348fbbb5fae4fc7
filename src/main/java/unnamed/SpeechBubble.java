package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;

/**
 * A line of dialogue (script op 1): speaker name, animated portrait and the text, shown in a
 * framed box at the bottom of the screen, three lines a page. The world paints it from its
 * dialogs list; 5 turns the page.
 */
public final class SpeechBubble {
	private static final int LINES = 3;
	private String name = null;
	private String text = null;
	private AnimationPlayer portrait = null;
	private String[] lines = null;
	private int page = 0;

	public SpeechBubble(String name, String text, AnimationPlayer portrait, int flags) {
		this.name = name;
		this.text = text;
		this.portrait = portrait;
	}

	/**
	 * Must run before update or paint, because both read lines. A null text wraps as empty.
	 */
	public final void show() {
		// Leaves an 8 px margin on each side.
		this.lines = GameUtil.wrapText(this.text == null ? "" : this.text, GameUtil.font, GameCanvas.width - 16);
		this.page = 0;
	}

	// true once the last page has been confirmed
	public final boolean update(int key, boolean firePressed) {
		if(this.portrait != null) {
			this.portrait.advance();
		}
		if(key == 53) {
			++this.page;
		}
		// Done once the page start passes the last line. 7 lines need three presses of 5 (page 3,
		// and 9 >= 7). With no lines, the first call ends it.
		return this.page * LINES >= this.lines.length;
	}

	public final void close() {
		this.portrait = null;
	}

	public final void paint(Graphics g) {
		// One line for the name, LINES lines of text, and 8 px of padding.
		int boxH = (LINES + 1) * GameUtil.lineHeight + 8;
		int boxY = GameCanvas.height - boxH - 2;
		g.setColor(0x2D1410);
		g.fillRect(2, boxY, GameCanvas.width - 4, boxH);
		FramedWidget.drawBorderFrame(g, FramedWidget.borderPalette, 2, boxY, GameCanvas.width - 4, boxH);
		int textX = 8;
		if(this.portrait != null) {
			// Centred horizontally on the portrait's widest frame, 8 px in from the edge.
			this.portrait.paint(g, 8 + this.portrait.getMaxWidth() / 2, boxY);
			textX += this.portrait.getMaxWidth();
		}
		if(this.name != null && this.name.length() > 0) {
			GameUtil.drawText(g, 0, 0xF9DD89, this.name, textX, boxY + 4, 20);
		}
		g.setColor(0xFFFFFF);
		for(int i = 0; i < LINES && this.page * LINES + i < this.lines.length; ++i) {
			RichText.parse(this.lines[this.page * LINES + i]).draw(g, 8, boxY + 4 + (i + 1) * GameUtil.lineHeight, 20);
		}
	}
}
