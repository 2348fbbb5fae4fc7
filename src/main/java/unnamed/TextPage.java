/*
 * Shows a title and a block of text in a Window, with the text held in a ScrollingText inset 4
 * pixels from the panel edges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A titled page of text in a Window: 2/8 scroll, 5 closes.
 */
public final class TextPage extends Panel {
	private String text = null;
	private ScrollingText page = new ScrollingText();

	public TextPage(String title, String text) {
		super(title);
		this.text = text;
	}

	public final void update() {
		// Setting each target equal to the position keeps the widget from sliding in when step
		// runs.
		page.left = page.targetLeft = 4;
		page.top = page.targetTop = 4;
		page.width = width - 8;
		page.height = height - 8;
		page.setText(text);
		addWidget(page);
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		switch (keyCode) {
			case 50:
				page.scrollUp();
				return false;
			case 56:
				page.scrollDown();
				return false;
			// Only 5 returns true and ends the page; every other key returns false.
			case 53:
				return true;
			default:
				return false;
		}
	}

	public final void render(Graphics g, int x, int y) {
		drawItems(g, x, y);
	}

	public final void onFocus() {
	}

	public final void onBlur() {
	}
}
