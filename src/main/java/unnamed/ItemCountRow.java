/*
 * Draws one shop row: the ListRow's item name at the left and, only when the price is above zero,
 * the price with 钱 at the right, in a highlight colour when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 商店一行: 商品 + 单价
public final class ItemCountRow implements Renderable {

    public ListRow item = null;

    // 单价
    public int price = 0;

    public ItemCountRow(ListRow row, int price) {
        this.item = row;
        this.price = price;
    }

    public final int getHeight() {
        return GameUtil.lineHeight;
    }

    // 左侧商品名, 右侧单价
    public final void render(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(0xF9DD89);
        } else {
            g.setColor(0);
        }
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the price ends 8 pixels inside the row's
        // right edge.
        g.drawString(this.item.item.label, x + 4, y, 20);
        if (this.price > 0) {
            g.drawString(this.price + "钱", x + width - 8, y, 24);
        }
    }
}
