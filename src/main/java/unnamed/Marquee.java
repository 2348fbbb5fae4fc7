package unnamed;

import java.util.Vector;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen picture with lines of text scrolling up below it (script
 * credits). When the last line is in view, 5 closes it; the right soft key
 * closes it at any time.
 */
public final class Marquee extends FramedWidget {
	private Image icon = null;
	private Vector lines = new Vector();
	private int scrollOffset = 0;

	public Marquee(Image icon) {
		this.x = 0;
		this.y = 0;
		this.width = GameCanvas.width;
		this.height = GameCanvas.height;
		// Text starts just below the bottom edge and moves up.
		this.scrollOffset = this.height;
		this.icon = icon;
	}

	// the two values of a line have no reader that shows what they mean; lines scroll in order
	public final void addLine(String text, short a, short b) {
		// Lines are narrower by one line height: half a line of margin on each side, matching
		// paint.
		String[] wrapped = GameUtil.wrapText(text, GameUtil.font, width - GameUtil.lineHeight);
		for (int i = 0; i < wrapped.length; i++) {
			lines.addElement(wrapped[i]);
		}
	}

	public final void setIcon(Image img) {
		this.icon = img;
	}

	// top of the text area: below the picture
	private int textTop() {
		// The picture takes at most half the height.
		return icon == null ? 0 : Math.min(icon.getHeight(), height / 2);
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		if (keyCode == -7) {
			return true;
		}
		// Every call, with or without a key, lifts the text by one pixel until the last line's
		// bottom reaches the bottom edge. Until then only -7 has an effect. With height 320 and 20
		// lines of 16, the offset goes from 320 down to 0.
		if (scrollOffset + lines.size() * GameUtil.lineHeight > height) {
			scrollOffset--;
			return false;
		}
		return keyCode == 53;
	}

	public final void paint(Graphics g, int px, int py) {
		GameCanvas.fillRect(g, 0, px, py, width, height);
		if (icon != null) {
			g.drawImage(icon, px + width / 2, py, Graphics.TOP | Graphics.HCENTER);
		}
		int top = py + textTop();
		int ly = py + scrollOffset;
		for (int i = 0; i < lines.size(); i++) {
			// Only lines reaching below the picture and starting above the bottom are drawn.
			// drawText clips them to the text area.
			if (ly + GameUtil.lineHeight > top && ly < py + height) {
				GameUtil.drawText(g, (String) lines.elementAt(i), 0xFFFFFF, ly, px + GameUtil.lineHeight / 2, top, width - GameUtil.lineHeight, py + height - top, false);
			}
			ly += GameUtil.lineHeight;
		}
	}
}
