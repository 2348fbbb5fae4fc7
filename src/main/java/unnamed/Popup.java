package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A number or word rising over a fighter in battle: y moves by speedY each
 * update until it reaches targetY, then it stays a few frames and is finished.
 */
public final class Popup extends Actor {
	private static final int LINGER = 8;
	public int targetY = 0;
	public int speedY = 0;
	private int value = 0;
	private Image digits = null;
	private String text = null;
	private int color = 0;
	private int lingerFrames = 0;

	public Popup(int value, Image digits) {
		super((byte) 7);
		this.value = value;
		this.digits = digits;
	}

	public Popup(String text, int color) {
		super((byte) 7);
		this.text = text;
		this.color = color;
	}

	public final void update() {
		if (y != targetY) {
			// Steps toward targetY by speedY and never past it. The sign of speedY picks the
			// direction: y 40, target 20, speed -6 gives 34, 28, 22, 20. A speedY of 0 off target
			// never arrives.
			y = speedY < 0 ? Math.max(y + speedY, targetY) : Math.min(y + speedY, targetY);
		} else {
			// Linger frames count only once the target is reached.
			lingerFrames++;
		}
	}

	public final boolean isFinished() {
		// Finished after 8 frames at the target.
		return y == targetY && lingerFrames >= LINGER;
	}

	public final void paint(Graphics g, int px, int py) {
		if (text != null) {
			// Anchored BOTTOM|HCENTER, so px, py is the point the popup rises from.
			GameUtil.drawText(g, 0, color, text, px, py, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			GameUtil.drawSignedNumber(g, digits, value, px, py, Graphics.BOTTOM | Graphics.HCENTER, true);
		}
	}
}
