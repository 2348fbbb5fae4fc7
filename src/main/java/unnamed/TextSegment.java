/*
 * Holds one element of a rich-text line: its content in values, a width, and a packed flags word
 * with type, parameter and height in separate bytes. Constructors fill values and size for each
 * kind. draw dispatches on the type and paints the content at (x, y) in the style colour unless
 * the type sets its own. toString gives text types as their text and other types as backslash
 * codes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 富文本分段数据结构
// 一段文本包含：文字、图片、精灵等元素 + 颜色 + 高度
// 类型编码：0=字符, 1=图片, 2=精灵, 3=彩色文字, 4=普通文字, 8=双色文字, 10=位图文字, 11=图片数组
public final class TextSegment {

    // 类型(低8位) + 参数(第8-15位) + 高度(高8位)
    private int flags = 0;

    // 绘制样式(字体、颜色、行高)
    private RichText style = null;

    // 元素内容: Character(字符), Image(图片), AnimationPlayer(精灵), String(文字)
    public Object[] values = null;

    /**
     * Width in pixels, set by the content constructors; the base and int-count constructors leave
     * it 0.
     */
    public int width = 0;

    // 高度 (高8位)
    public final int getHeight() {
        // The unsigned shift reads the top byte back as 0 to 255, with no sign extension.
        return this.flags >>> 24;
    }

    public final void setHeight(int n) {
        // The 0xFFFFFF mask clears the height byte before the new one is ORed in, and & 255 keeps
        // only 8 bits; height 14 sets the top byte to 0x0E.
        this.flags &= 16777215;
        this.flags |= (GameUtil.toByte(n) & 255) << 24;
    }

    // 参数 (第8-15位)
    public final int getParam() {
        return (this.flags >> 8) & 255;
    }

    public final void setParam(int n) {
        // ~0xFF00 clears bits 8 to 15 before the parameter byte is stored there.
        this.flags &= ~65280;
        this.flags |= (GameUtil.toByte(n) & 255) << 8;
    }

    // 类型 (低8位)
    public final int getType() {
        return this.flags & 255;
    }

    public final void setType(byte b) {
        // -256 is 0xFFFFFF00, so only the type byte is cleared.
        this.flags &= -256;
        this.flags |= b & 255;
    }

    // ── 构造函数 ──

    // 基础构造: 设置类型与样式
    public TextSegment(byte type, RichText defStyle) {
        this.setType(type);
        this.style = defStyle;
    }

    // 类型5段: 参数=4
    public TextSegment(int count, RichText defStyle) {
        // Builds a type 5 segment with parameter 4; values stays null, so draw paints nothing for
        // it.
        this((byte)5, defStyle);
        this.setParam(4);
    }

    // 双色文字: 文字、两种颜色, 高度为字体高度+2
    public TextSegment(String text, int bgColor, int fgColor, RichText defStyle) {
        this((byte)8, defStyle);
        this.values = new Object[3];
        this.values[0] = text;
        this.values[1] = new Integer(bgColor);
        this.values[2] = new Integer(fgColor);
        this.width = defStyle.font.stringWidth(text);
        // Height is the font height plus 2; width is the plain string width of the text.
        this.setHeight(2 + defStyle.font.getHeight());
    }

    // 字符段: 参数=1
    public TextSegment(char ch, Font font, RichText defStyle) {
        this((byte)0, defStyle);
        this.setParam(1);
        this.width = font.charWidth(ch);
        this.setHeight(font.getHeight());
        this.values = new Object[1];
        this.values[0] = new Character(ch);
    }

    // 图片段: 参数=4
    public TextSegment(Image img, RichText defStyle) {
        this((byte)1, defStyle);
        this.setParam(4);
        this.width = img.getWidth();
        this.setHeight(img.getHeight());
        this.values = new Object[1];
        this.values[0] = img;
    }

    // 精灵段: 参数=4, 宽高取自精灵
    public TextSegment(AnimationPlayer anim, RichText defStyle) {
        this((byte)2, defStyle);
        this.setParam(4);
        this.width = anim.getMaxWidth();
        this.setHeight(anim.getMaxHeight());
        this.values = new Object[1];
        this.values[0] = anim;
    }

    // 彩色位图文字段: 位图文字 + 颜色
    public TextSegment(BitmapText bt, int fgColor, RichText defStyle) {
        this((byte)10, defStyle);
        this.width = bt.getWidth();
        this.setHeight(bt.getHeight());
        this.values = new Object[2];
        this.values[0] = bt;
        this.values[1] = new Integer(fgColor);
    }

    // ── 绘制 ──

    // 在(x, y)位置按此段的类型绘制
    public final void draw(Graphics g, int x, int y, int param) {
        if (this.values == null) {
            return;
        }
        // Setting the style colour first means each type that does not choose its own colour draws
        // in it.
        g.setColor(this.style.color);

        switch (this.getType()) {

            // 字符
            case 0: {
                // Anchor 20 is TOP|LEFT, used by all the direct Graphics draw calls here.
                Character ch = (Character)this.values[0];
                if (ch != null) {
                    g.drawChar(ch, x, y, 20);
                }
                return;
            }

            // 图片: 低于行高时垂直居中
            case 1: {
                Image img = (Image)this.values[0];
                if (img != null) {
                    if (img.getHeight() < this.style.height) {
                        // Shorter images are centred in the style's line height; with line height
                        // 20 and an image of 12, the image is drawn at y + 4. Taller images start
                        // at y.
                        g.drawImage(img, x, y + (this.style.height - img.getHeight()) / 2, 20);
                    } else {
                        g.drawImage(img, x, y, 20);
                    }
                }
                return;
            }

            // 精灵
            case 2: {
                AnimationPlayer anim = (AnimationPlayer)this.values[0];
                if (anim == null) return;
                // Advances the animation each time the segment is drawn, then paints it through
                // paintBottom at (x, y).
                anim.advance();
                anim.paintBottom(g, x, y);
                return;
            }

            // 彩色文字
            case 3: {
                Integer colorVal = (Integer)this.values[1];
                if (colorVal == null || this.values[0] == null) return;
                // Type 3 replaces the style colour with its own Integer from values[1].
                g.setColor(colorVal);
                g.drawString((String)this.values[0], x, y, 20);
                return;
            }

            // 普通文字
            case 4: {
                if (this.values[0] != null) {
                    g.drawString((String)this.values[0], x, y, 20);
                }
                return;
            }

            // 双色文字
            case 8: {
                if (this.values.length < 3) return;
                int bgColor = 0;
                // Missing colours fall back to 0 for the background and 0xFFFFFF for the
                // foreground; fewer than three values draws nothing.
                int fgColor = 16777215;
                if ((Integer)this.values[1] != null) {
                    bgColor = (Integer)this.values[1];
                }
                if ((Integer)this.values[2] != null) {
                    fgColor = (Integer)this.values[2];
                }
                if (this.values[0] != null) {
                    GameUtil.drawText(g, bgColor, fgColor, (String)this.values[0], x, y, 20);
                }
                return;
            }

            // 彩色位图文字
            case 10: {
                // When present, the segment's own colour replaces the style colour on g before the
                // BitmapText draws.
                if (this.values[1] != null) {
                    g.setColor((Integer)this.values[1]);
                }
                if (this.values[0] != null) {
                    ((BitmapText)this.values[0]).draw(g, x, y, 20);
                }
                return;
            }

            // 图片数组
            case 11: {
                Image[] images = (Image[])this.values[0];
                if (images == null) return;
                for (int i = 0; i < images.length; ++i) {
                    Image img = images[i];
                    // Every image gets the same centre point of the segment's box, x + width/2 and
                    // y + height/2, so the images overlap rather than sit side by side.
                    GameUtil.drawImage(g, img, 0, x + this.width / 2, y + this.getHeight() / 2, 3);
                }
                return;
            }
        }
    }

    @Override
    public final String toString() {
        // A segment with no values prints as null object[type].
        if (this.values == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("null object[");
            sb.append(this.getType());
            sb.append("]");
            return sb.toString();
        }
        switch (this.getType()) {
            case 0: {
                StringBuffer sb = new StringBuffer();
                sb.append("");
                sb.append(((Character)this.values[0]).charValue());
                return sb.toString();
            }
            case 4: {
                return this.values[0].toString();
            }
            case 3: {
                return this.values[0].toString();
            }
            // Types 9, 1 and 2 print as fixed backslash codes; types 6 and 7 append their Integer,
            // so type 6 holding 3 gives \b3.
            case 9: {
                return "\\e";
            }
            case 8: {
                return this.values[0].toString();
            }
            case 1: {
                return "\\i";
            }
            case 2: {
                return "\\a";
            }
            case 10: {
                return this.values[0].toString();
            }
            case 6: {
                StringBuffer sb = new StringBuffer();
                sb.append("\\b");
                sb.append(((Integer)this.values[0]).intValue());
                return sb.toString();
            }
            case 7: {
                StringBuffer sb = new StringBuffer();
                sb.append("\\m");
                sb.append(((Integer)this.values[0]).intValue());
                return sb.toString();
            }
        }
        // Types without a case, such as 5 and 11, print as [Type:n].
        StringBuffer sb = new StringBuffer();
        sb.append("[Type:");
        sb.append(this.getType());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Swaps a segment's style and returns that same style, so a caller can assign it and reuse it
     * in one expression.
     */
    static RichText setStyle(TextSegment segment, RichText style) {
        segment.style = style;
        return style;
    }
}
