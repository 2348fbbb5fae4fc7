/*
 * Draws one list row with an item's label and its count on a single line of GameUtil.lineHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListRow implements Renderable {

    // 物品实体与数量
    public Ability item = null;
    public int count = 0;

    public ListRow(Ability itm, int num) {
        this.item = itm;
        this.count = num;
    }

    public ListRow() {
    }

    // 返回行高
    @Override
    public final int getHeight() {
        return GameUtil.lineHeight;
    }

    // 渲染物品名称和数量
    @Override
    public final void render(Graphics g, int offsetX, int offsetY, int width, boolean selected) {
        if (selected) {
            g.setColor(0xF9DD89);
        } else {
            g.setColor(0);
        }
        // Anchor 20 (TOP|LEFT) puts the label 4 px in, and anchor 24 (TOP|RIGHT) below ends the
        // count 8 px before the right edge. item must be set before rendering.
        g.drawString(this.item.label, offsetX + 4, offsetY, 20);
        g.drawString(new StringBuffer().append("").append(this.count).toString(), offsetX + width - 8, offsetY, 24);
    }
}
