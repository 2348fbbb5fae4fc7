/*
 * Collects text segments, summing their widths and keeping the tallest height, so draw can place
 * the whole line by its anchor and then draw the segments left to right. parse splits a string at
 * colour markers into plain and coloured runs measured with font. Each segment holds a reference
 * to this RichText, and draw saves the caller's colour in color before drawing and sets it back
 * afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 一行富文本: 若干 TextSegment 依次排开
// 同时是各段的绘制样式(字体、颜色、行高)
public final class RichText {

    // 默认文字颜色
    public int color = 0xFFFFFF;

    // 文字段所用字体
    public Font font = GameUtil.font;

    // 各段宽度之和
    public int width = 0;

    // 各段高度的最大值
    public int height = 0;

    private Vector items = new Vector();

    public RichText() {
    }

    public RichText(BitmapText bt, int fgColor) {
        this();
        addElement(bt, fgColor);
    }

    private void add(TextSegment seg) {
        items.addElement(seg);
        width += seg.width;
        height = Math.max(height, seg.getHeight());
    }

    // 彩色位图文字段
    public final void addElement(BitmapText bt, int fgColor) {
        add(new TextSegment(bt, fgColor, this));
    }

    // 双色(描边)文字段
    public final void addText(String text, int bgColor, int fgColor) {
        add(new TextSegment(text, bgColor, fgColor, this));
    }

    public final TextSegment getItem(int i) {
        return (TextSegment) items.elementAt(i);
    }

    public final int getCount() {
        return items.size();
    }

    // 按锚点放置整行, 各段自左向右绘制
    public final void draw(Graphics g, int x, int y, int anchor) {
        // Moves x and y to the line's top-left; with HCENTER at x 100 and a width of 60, drawing
        // starts at 70.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // 普通文字段用调用者当前设置的颜色
        color = g.getColor();
        for (int i = 0; i < items.size(); i++) {
            TextSegment seg = (TextSegment) items.elementAt(i);
            seg.draw(g, x, y, anchor);
            x += seg.width;
        }
        // Puts back the colour read on entry, since segments may change it.
        g.setColor(color);
    }

    // 文字段: runColor < 0 为普通文字(类型4), 否则为彩色文字(类型3)
    private void addRun(String text, int runColor) {
        TextSegment seg;
        if (runColor < 0) {
            seg = new TextSegment((byte)4, this);
            seg.values = new Object[] { text };
        } else {
            seg = new TextSegment((byte)3, this);
            seg.values = new Object[] { text, new Integer(runColor) };
        }
        seg.width = font.stringWidth(text);
        seg.setHeight(font.getHeight());
        add(seg);
    }

    // "#RRGGBB" 开始一段颜色, 单独的 "#" 结束它
    public static RichText parse(String s) {
        // An empty string gives a line with no segments, width 0 and height 0.
        RichText line = new RichText();
        int runColor = -1;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '#') {
                if (isColor(s, i + 1)) {
                    // For "#FF0000ab" this sets runColor to 0xFF0000 and continues at "ab".
                    runColor = Integer.parseInt(s.substring(i + 1, i + 7), 16);
                    i += 7;
                } else {
                    // A '#' not followed by six hex digits ends the colour run and is itself never
                    // drawn.
                    runColor = -1;
                    i++;
                }
                continue;
            }
            // Text runs to the next '#' or the end, so "ab#FF0000cd#ef" gives ab plain, cd in
            // 0xFF0000 and ef plain.
            int end = s.indexOf('#', i);
            if (end < 0) {
                end = s.length();
            }
            line.addRun(s.substring(i, end), runColor);
            i = end;
        }
        return line;
    }

    public static RichText[] parseAll(String[] s) {
        RichText[] lines = new RichText[s.length];
        for (int i = 0; i < s.length; i++) {
            lines[i] = parse(s[i]);
        }
        return lines;
    }

    private static boolean isColor(String s, int from) {
        // Needs six characters after the '#'; Character.digit accepts 0-9 and a-f in either case.
        if (from + 6 > s.length()) {
            return false;
        }
        for (int i = from; i < from + 6; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
