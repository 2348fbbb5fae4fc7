/*
 * Draws a bar of one-pixel horizontal lines, one per border palette colour, so its height equals
 * the palette length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBar extends Tweener {
	private static int[] barColors;
	/**
	 * Initialising colorCount also points barColors at the shared palette array.
	 */
	public static final int colorCount = (ColorBar.barColors = FramedWidget.borderPalette).length;
	
	
	public ColorBar() {
		super(5);
		super.height = ColorBar.colorCount;
	}
	
	public final void setPosition(int px, int py) {
	}
	
	public final void render(Graphics g, int px, int py) {
		int mx = px + super.width - 1;
		for(int i = 0; i < barColors.length; i++) {
			int iy = py + i;
			g.setColor(barColors[i]);
			g.drawLine(px, iy, mx, iy);
		}
	}
}
