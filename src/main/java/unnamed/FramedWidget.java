/*
 * Base for bordered, key-driven screens. update polls a key from GameCanvas, passes it to
 * handleKey, and repaints only while the widget is visible and the key was not consumed.
 * Subclasses set state, which getResult returns, and use the static border helpers, which draw one
 * inset rectangle per palette colour.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for widgets that handle keyboard input
 * and draw themselves inside a bordered frame.
 */
public abstract class FramedWidget extends Screen {
	protected int state = 1;
	// Optional border decoration image.
	public static Image frameImage = null;
	private static int defaultBorderColor = 0xFFFDB0;
    public static int accentColor = 0x25788A;
	public int borderColor = defaultBorderColor;
	public int fillColor = accentColor;
	public static final int[] borderPalette = {0xB08C59, 0xEEDF8E, 0x9F9359, 0x492B05};
    public int width = 0;
    public int height = 0;
    public int margin = 4;
    private int[] activePalette = borderPalette;

	public FramedWidget() { super(5); }
	protected final void paint(Graphics g) { paint(g, x, y); }
	public abstract boolean handleKey(int keyCode, int keyAction);
	/**
	 * Uses the widget's own width and height, not a passed size.
	 */
	protected final void drawRoundedFill(Graphics g, int fx, int fy) {
		g.setColor(fillColor);
		g.fillRoundRect(fx, fy, width - 1, height - 1, 15, 15);
	}
	protected void paintContent(Graphics g, int fx, int fy, int fw, int fh) {
		drawBorderFrame(g, activePalette, fx, fy, fw, fh);
	}
	public final boolean update() {
        boolean consumed = handleKey(GameCanvas.pollKey(), GameCanvas.getHeldKey());
        if (visible) {
            if (!consumed) {
                repaint();
            }
        }
        return consumed;
    }
	
	/**
	 * Each colour ci draws a rectangle inset by ci pixels on every side: ci 0 is bw-1 by bh-1 at
	 * (bx, by), and ci 1 is bw-3 by bh-3 at (bx+1, by+1). frameImage is drawn afterwards so it
	 * sits on top of the lines.
	 */
	public static void drawBorderFrame(Graphics g, int[] colors, int bx, int by, int bw, int bh) {
        if (colors != null) {
            int ci = 0;
            while (true) {
                if (ci < colors.length) {
                    g.setColor(colors[ci]);
                    g.drawRect(bx + ci, by + ci, bw - ci * 2 - 1, bh - (ci + 1) * 2 + 1);
                    ci++;
                } else {
                    break;
                }
            }
        }
        if (frameImage != null) {
            GameUtil.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0, bx, by, 20);
            GameUtil.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, bx + bw, by, 24);
        }
    }
	
	/**
	 * Draws the same rectangles as drawBorderFrame, without the frameImage overlay.
	 */
	public static void drawColorBorder(Graphics g, int[] colors, int bx, int by, int bw, int bh) {
		if (colors != null) {
			for (int ci = 0; ci < colors.length; ci++) {
				g.setColor(colors[ci]);
				g.drawRect(bx + ci, by + ci, bw - ci * 2 - 1, bh - (ci + 1) * 2 + 1);
			}
		}
	}
	public final int getResult() {
		return state;
	}
}
