package unnamed;

import javax.microedition.lcdui.Graphics;

// 商店一行: 商品 + 单价
public final class ItemCountRow implements Renderable {

    public ListRow item = null;

    // 单价
    public int count = 0;

    public ItemCountRow(ListRow row, int price) {
        this.item = row;
        this.count = price;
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
        g.drawString(this.item.item.label, x + 4, y, 20);
        if (this.count > 0) {
            g.drawString(this.count + "钱", x + width - 8, y, 24);
        }
    }
}
