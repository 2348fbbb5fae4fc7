/*
 * Reveals a long text full-screen. The text is wrapped once in the constructor, and each key press
 * uncovers the current line a little more. After the last line a prompt appears, and key 53
 * (KEY_NUM5) ends the widget by making handleKey return true.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;

// 滚动文本控件
// 一行一行逐步显示长文本, 全部显示后按键53退出
public final class ScrollText
extends FramedWidget {

    // 分行后的文本数组
    private String[] lines = null;
    // 首行Y偏移量
    private int topY = 0;
    // 当前行遮罩高度
    private int cursorOffset = GameUtil.lineHeight / 3;
    // 当前已显示到第几行
    private int lineIndex = 0;

    public ScrollText(String text) {
        this.y = 0;
        this.x = 0;
        this.width = GameCanvas.width;
        this.height = GameCanvas.height;
        this.lines = GameUtil.wrapText(text, GameUtil.font, this.width - GameUtil.lineHeight);
        if (this.lines != null) {
            // Centres the block vertically, clamped at 0: a 320-px screen with ten 20-px lines
            // gives 160 - 100 = 60.
            this.topY = Math.max(0, this.y + this.height / 2 - this.lines.length * GameUtil.lineHeight / 2);
        }
    }

    // 按键处理: 逐行推进显示, 全部显示后按键53退出
    @Override
    public final boolean handleKey(int keyCode, int modifiers) {
        if (this.lines == null) {
            return true;
        }
        if (this.lineIndex < this.lines.length) {
            // Each key press shrinks the mask through GameUtil.adjust until it reaches 0. The next
            // press moves to the following line and restores a full lineHeight/3 mask.
            if (this.cursorOffset > 0) {
                this.cursorOffset = GameUtil.adjust(this.cursorOffset, -1, GameUtil.lineHeight, 0);
            } else {
                ++this.lineIndex;
                this.cursorOffset = GameUtil.lineHeight / 3;
            }
        } else if (keyCode == 53) {
            return true;
        }
        return false;
    }

    // 渲染已显示行的文本
    @Override
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (this.lines == null) {
            return;
        }
        GameCanvas.fillRect(g, 0, offsetX, offsetY, this.width, this.height);
        g.setColor(0xFFFFFF);
        int drawY = this.topY;
        for (int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], offsetX + this.width / 2, drawY, 17);
            if (this.lineIndex == i) {
                g.setColor(0);
                // Draws three black bars lineHeight/3 apart, each cursorOffset tall. At the full
                // offset they cover the whole line: 18-px lines and offset 6 give bars at +12, +6
                // and +0. At offset 3 only thin strips remain.
                for (int j = 0; j < 3; ++j) {
                    g.fillRect(GameUtil.lineHeight / 2,
                        drawY + GameUtil.lineHeight - j * GameUtil.lineHeight / 3 - this.cursorOffset,
                        this.width - GameUtil.lineHeight,
                        this.cursorOffset);
                }
            }
            // The colour stays black after the current line, so lines not yet reached are drawn in
            // black.
            drawY += GameUtil.lineHeight;
        }
        if (this.lineIndex >= this.lines.length) {
            g.setColor(0xFFFFFF);
            g.drawString("按确定键继续", offsetX + this.width / 2, offsetY + this.height, 33);
        }
    }
}
