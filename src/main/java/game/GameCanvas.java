package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;

/**
 * The one full-screen canvas: a back buffer with its single Graphics,
 * the screen metrics, key state and the loading bar.
 */
public final class GameCanvas extends Canvas {

	public static GameCanvas canvas = null;
	// Graphics of the back buffer, always the same object
	public static Graphics graphics = null;

	public static int width = 0;
	public static int height = 0;
	public static int centerX = 0;
	public static int centerY = 0;
	// default window rectangle
	public static int left = 0;
	public static int top = 0;
	public static int panelWidth = 0;
	public static int panelHeight = 0;
	// width of the battle command window
	public static int menuWidth = 0;
	// minimum picture area above scrolling text
	public static int minTextHeight = 64;

	// key pressed since the last pollKey, and the key held down
	private static int pressedKey = 0;
	private static int heldKey = 0;

	private Image buffer = null;

	// frames shown in the last second
	public int fps = 20;
	private int frames = 0;
	private long fpsStart = 0;
	public boolean paused = false;

	public GameCanvas() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;
		left = 0;
		top = 0;
		panelWidth = width;
		panelHeight = height;
		menuWidth = width * 2 / 3;
		// The buffer is made once at the size read here. Everything is drawn into it through
		// `graphics` and only copied to the screen in paint.
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();
		graphics.setFont(GameUtil.font);
		canvas = this;
		fpsStart = System.currentTimeMillis();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// present the back buffer
	public void flush() {
		repaint();
		// serviceRepaints returns only after the pending paint has run, so the next frame cannot
		// overwrite the buffer while it is being copied.
		serviceRepaints();
		++frames;
		long now = System.currentTimeMillis();
		if (now - fpsStart >= 1000L) {
			// Fps is the frame count scaled to one second, e.g. 23 frames in 1150 ms gives 23 *
			// 1000 / 1150 = 20. The long literal keeps the product in long.
			fps = (int) (frames * 1000L / (now - fpsStart));
			frames = 0;
			fpsStart = now;
		}
	}

	protected void showNotify() {
		paused = false;
	}

	protected void hideNotify() {
		paused = true;
	}

	// digits, -6 and -7 stay; the rest go through their game action
	private int toKey(int keyCode) {
		// 48..57 are KEY_NUM0..KEY_NUM9.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == -6 || keyCode == -7) {
			return keyCode;
		}
		// Arrows and fire become the codes of keys 2, 8, 4, 6 and 5, so callers only ever compare
		// against digit codes. Anything else gives 0.
		switch (getGameAction(keyCode)) {
		case UP:
			return 50;
		case DOWN:
			return 56;
		case LEFT:
			return 52;
		case RIGHT:
			return 54;
		case FIRE:
			return 53;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int key = toKey(keyCode);
		// 0 means no key, so an unmapped key leaves the state alone.
		if (key != 0) {
			// Same lock as the static synchronized readers.
			synchronized (GameCanvas.class) {
				pressedKey = key;
				heldKey = key;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int key = toKey(keyCode);
		synchronized (GameCanvas.class) {
			// Only the last pressed key is tracked. Releasing some other key leaves it held.
			if (heldKey == key) {
				heldKey = 0;
			}
		}
	}

	// the key pressed since the previous call, or 0; never blocks
	public static synchronized int pollKey() {
		int key = pressedKey;
		pressedKey = 0;
		return key;
	}

	// the key held down now, or 0
	public static synchronized int getHeldKey() {
		return heldKey;
	}

	public static synchronized boolean isFirePressed() {
		return heldKey == 53;
	}

	public static synchronized void clearKeys() {
		pressedKey = 0;
		heldKey = 0;
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
		// Resets translation and clip to the full screen, whatever the caller left on g.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, height);
	}

	public static void clearScreen(Graphics g) {
		fillScreen(g, 0);
	}

	public static void fillScreen(Graphics g, int color) {
		fillRect(g, color, 0, 0, width, height);
	}

	public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	// loading bar: black screen, a bar at three quarters of the height
	public static void prepareLoading() {
		clearScreen(graphics);
		setProgress(0);
	}

	public static void setProgress(int percent) {
		Graphics g = graphics;
		int w = width * 2 / 3;
		// With width 240: bar 160 wide at x 40. Percent 50 fills 80.
		int x = (width - w) / 2;
		int y = height * 3 / 4;
		g.setColor(0x492B05);
		g.fillRect(x, y, w, 6);
		g.setColor(0xEEDF8E);
		g.fillRect(x, y, w * Math.min(percent, 100) / 100, 6);
		g.setColor(0xB08C59);
		// The frame sits one pixel outside the 6-pixel bar on every side.
		g.drawRect(x - 1, y - 1, w + 1, 7);
		canvas.flush();
	}

	public static void finishLoading() {
		clearScreen(graphics);
		canvas.flush();
	}
}
