package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sub-widget placed inside a Panel. It is drawn at (left, top)
 * relative to the panel with the size (width, height), and step() slides it
 * towards (targetLeft, targetTop) by speed pixels, as the pages of a panel do.
 */
public abstract class Tweener {
	// 1 list or text, 3 marquee, 5 separator line
	protected final int kind;
	public int left = 0;
	public int top = 0;
	public int targetLeft = 0;
	public int targetTop = 0;
	public int width = 0;
	public int height = 0;
	public int speed = 0;

	public Tweener(int kind) {
		this.kind = kind;
	}

	public abstract void render(Graphics g, int x, int y);

	/**
	 * A speed of 0 or less falls back to the two-argument approach, which takes no explicit step
	 * size.
	 */
	public void step() {
		if (speed > 0) {
			left = GameUtil.approach(left, targetLeft, speed);
			top = GameUtil.approach(top, targetTop, speed);
		} else {
			left = GameUtil.approach(left, targetLeft);
			top = GameUtil.approach(top, targetTop);
		}
	}

	/**
	 * Settled only when both axes have reached their targets. A sliding widget reports false until
	 * then.
	 */
	public boolean isSettled() {
		return left == targetLeft && top == targetTop;
	}

	// key routed to the widget by its panel; widgets that take no keys ignore it
	public void handleKey(int keyCode, int keyAction) {
	}
}
