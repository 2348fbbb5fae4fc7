/*
 * Rows that draw themselves at a position and width, marked when selected, and report their
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void render(Graphics g, int x, int y, int width, boolean selected);
    int getHeight();
}
