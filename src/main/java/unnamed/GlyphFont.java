/*
 * Holds a bitmap font loaded from a resource, mapping each character code to its raw dot-matrix
 * bytes. load reads a short count, then for each entry a char and a glyph block whose size depends
 * on isHalfWidth. getGlyph later looks the bytes up by character. Glyphs are 12 dots square, so a
 * full-width glyph takes 2 bytes per row (24 bytes) and a half-width one 1 byte per row (12
 * bytes).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// 位图点阵字库
// 保存半角点阵字符与全角点阵字符
public final class GlyphFont {

    // 字符宽度(全角宽度)
    private int glyphWidth = 12;

    // 字符高度
    private int glyphHeight = 12;

    // 字符(全角)每行的字节长度
    private int rowBytes = this.glyphWidth / 8 + ((this.glyphWidth % 8 == 0) ? 0 : 1);

    // 半角字符每行的字节长度
    private int halfRowBytes = this.glyphWidth / 8 + ((this.glyphWidth % 8 == 0) ? 0 : 1);

    // 字库数据表
    // key: 字符编码(Integer)
    // value: 点阵字节数组
    private Hashtable glyphs = null;

    // 获取字库中字符的点阵
    public final byte[] getGlyph(char ch) {
        if (this.glyphs == null) {
            throw new NullPointerException("no reference");
        }
        // Returns null for any character the loaded file did not contain.
        return (byte[])this.glyphs.get(new Integer(ch));
    }

    // 载入字库文件, 字符尺寸固定为12x12
    public static GlyphFont load(String path, int w, int h) {
        DataInputStream dis = null;
        InputStream is = null;
        is = "".getClass().getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        dis = new DataInputStream(is);
        GlyphFont glyphFont = new GlyphFont(12, 12);
        int charBytesF = glyphFont.rowBytes * 12;
        int charBytesH = glyphFont.halfRowBytes * 12;
        glyphFont.glyphs = new Hashtable();
        try {
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                char charValue = dis.readChar();
                Integer key = new Integer(charValue);
                byte[] bs = null;
                if (GlyphFont.isHalfWidth(charValue)) {
                    bs = new byte[charBytesH];
                } else {
                    bs = new byte[charBytesF];
                }
                dis.readFully(bs);
                glyphFont.glyphs.put(key, bs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            glyphFont = null;
        } finally {
            GameUtil.closeQuietly(is);
            GameUtil.closeQuietly(dis);
        }
        return glyphFont;
    }

    private GlyphFont(int w, int h) {
        this.glyphWidth = w;
        this.glyphHeight = h;
        // Rounds up to whole bytes: 12 dots gives 12/8 = 1 plus 1 for the remainder, 2 bytes; the
        // half width of 6 dots gives 0 plus 1, so 1 byte.
        this.rowBytes = w / 8 + ((w % 8 == 0) ? 0 : 1);
        int half = w / 2;
        this.halfRowBytes = half / 8 + ((half % 8 == 0) ? 0 : 1);
    }

    public final int getHeight() {
        return this.glyphHeight;
    }

    public final int getWidth() {
        return this.glyphWidth;
    }

    public final int getRowBytes() {
        return this.rowBytes;
    }

    public final int getHalfRowBytes() {
        return this.halfRowBytes;
    }

    public final int getGlyphSize() {
        return this.rowBytes * this.glyphHeight;
    }

    // '!'到'\u0080'之间的字符使用半角点阵
    public static boolean isHalfWidth(char ch) {
        if (ch >= '!' && ch <= '\u0080') {
            return true;
        }
        return false;
    }
}
