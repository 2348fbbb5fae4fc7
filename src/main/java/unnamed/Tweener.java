package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sub-widget placed inside a Panel. It is drawn at (current, currentAlt)
 * relative to the panel with the size (offsetX, offsetY), and step() slides it
 * towards (target, targetAlt) by speed pixels, as the pages of a panel do.
 */
public abstract class Tweener {
	// 1 list or text, 3 marquee, 5 separator line
	protected final int kind;
	public int current = 0;
	public int currentAlt = 0;
	public int target = 0;
	public int targetAlt = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int speed = 0;

	public Tweener(int kind) {
		this.kind = kind;
	}

	public abstract void render(Graphics g, int x, int y);

	public void step() {
		if (speed > 0) {
			current = GameUtil.approach(current, target, speed);
			currentAlt = GameUtil.approach(currentAlt, targetAlt, speed);
		} else {
			current = GameUtil.approach(current, target);
			currentAlt = GameUtil.approach(currentAlt, targetAlt);
		}
	}

	public boolean isSettled() {
		return current == target && currentAlt == targetAlt;
	}

	// key routed to the widget by its panel; widgets that take no keys ignore it
	public void handleKey(int keyCode, int keyAction) {
	}
}
