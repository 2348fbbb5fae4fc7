/*
 * One entry of the index list, a spirit kind and whether it is known, drawn as one text row that
 * is highlighted when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 图鉴一项: 种类 + 是否已知
public final class IndexListItem implements Renderable {

    public SpiritData info = null;
    public boolean known = false;

    public IndexListItem() {
    }

    public final int getHeight() {
        return GameUtil.lineHeight;
    }

    // 编号 + 名称, 未知的种类不显示名称
    public final void render(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(0xF9DD89);
        } else {
            g.setColor(0);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; info must be set before rendering.
        g.drawString(this.info.kind + " " + (this.known ? this.info.name : "？？？"), x + 4, y, 20);
    }
}
