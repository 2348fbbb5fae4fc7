/*
 * Displays wrapped text in a fixed box that scrolls by whole lines, with a scroll bar when the
 * text has more lines than the box can hold. setText recounts wrapped lines against the width
 * minus 6 pixels kept for the bar. Key codes 50 and 56 scroll up and down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Tweener {
	public void setText(String text) {
		this.text = text;
		this.lineCount = GameUtil.countLines(text, this.width - 6);
	}

	public void scrollUp() {
		if (this.scrollOffset > 0) {
			this.scrollOffset--;
		}
	}

	/**
	 * Stops once the last line is visible: with 10 lines in a 4-line box, the offset stops at 6.
	 */
	public void scrollDown() {
		if (this.text == null) {
			return;
		}
		int height = this.height / GameUtil.lineHeight;
		if (this.scrollOffset + height < this.lineCount) {
			this.scrollOffset++;
		}
	}

	public void render(Graphics gc, int startX, int startY) {
		if (this.text == null) {
			return;
		}
		int length = this.height / GameUtil.lineHeight;
		if (length == 0) {
			return;
		}
		int needsScrollBar = length < this.lineCount ? 1 : 0;
		// Text is drawn starting scrollOffset lines above the box top and clipped to the box.
		GameUtil.drawText(gc, this.text, this.color,
				startY - this.scrollOffset * GameUtil.lineHeight,
				startX, startY, this.width - 6, this.height, true);
		if (needsScrollBar != 0) {
			GameUtil.drawScrollBar(gc, this.lineCount, this.scrollOffset, length,
					startX + this.width - 6, startY, this.height);
		}
	}

	public void handleKey(int mode, int key) {
		switch (key) {
			case 50:
				this.scrollUp();
				break;
			case 56:
				this.scrollDown();
				break;
		}
	}

	public ScrollingText() {
		super(1);
	}

	private int scrollOffset = 0;
	public int color = 16777215;
	private String text = null;
	private int lineCount = 0;
}
