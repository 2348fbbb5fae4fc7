package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A message box in the middle of the screen. It closes by itself after its
 * time, or, when the time is not positive, waits for a key; 5 or the right
 * soft key close it early.
 */
public final class MessageToast extends FramedWidget {
	private String text = null;
	private long millis = 0;
	private long startTime = 0;

	public MessageToast(String text) {
		// Three seconds by default.
		this(text, 3000L);
	}

	public MessageToast(String text, long millis) {
		this.text = text;
		this.millis = millis;
		int maxWidth = GameCanvas.width - 16 - 2 * margin;
		int lines = GameUtil.countLines(text, maxWidth);
		// Width fits the text, capped at maxWidth, plus margins and 4 px padding on each side.
		this.width = Math.min(maxWidth, GameUtil.stringWidth(text)) + 2 * margin + 8;
		this.height = lines * GameUtil.lineHeight + 2 * margin + 8;
		this.x = (GameCanvas.width - this.width) / 2;
		this.y = (GameCanvas.height - this.height) / 2;
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		long now = System.currentTimeMillis();
		// The timer starts at the first handleKey call, not at construction, so waiting time
		// before the toast is shown does not count.
		if (startTime == 0) {
			startTime = now;
		}
		if (keyCode == 53 || keyCode == -7) {
			return true;
		}
		// millis of 0 or less never times out. Only 5 or -7 close it then.
		return millis > 0 && now - startTime >= millis;
	}

	public final void paint(Graphics g, int px, int py) {
		drawPanel(g, px, py, width, height, fillColor);
		int inset = margin + 4;
		GameUtil.drawText(g, text, 0xFFFFFF, py + inset, px + inset, py + inset, width - 2 * inset, height - 2 * inset, true);
	}

	// rounded box filled with color inside the frame colours
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRoundRect(x, y, w - 1, h - 1, 15, 15);
		FramedWidget.drawColorBorder(g, FramedWidget.borderPalette, x, y, w, h);
	}
}
