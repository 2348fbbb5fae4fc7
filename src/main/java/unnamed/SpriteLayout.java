package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/*
 * 装配规格: one pose of a sprite set, made of parts cut from the set's sheets.
 *
 * In the .s file (SpriteSet.parse) each layout is "u8 partCount" followed by
 *   partCount x { s8 sheetKey     key byte written before a sheet name in the .s header
 *                 s8 frameId      frame id of that sheet (SpriteSheet.frameIds in the .f)
 *                 short x         part centre, relative to the layout origin
 *                 short y         (the feet: bottom centre of the actor)
 *                 s8 transform }  MIDP Sprite transform 0..7
 * The part is drawn centred at (x + dx, y + dy), dx/dy being the frame's pivot offset
 * from the .f; a mirrored layout negates the x offset.
 */
public final class SpriteLayout {
    // index into SpriteSet.frames (looked up at draw time, so palette swaps show)
    private byte[] sheets = null;
    // index into that sheet's frame table
    private byte[] frames = null;
    private short[] partX = null;
    private short[] partY = null;
    private byte[] transforms = null;

    public SpriteLayout(int partCount) {
        sheets = new byte[partCount];
        frames = new byte[partCount];
        partX = new short[partCount];
        partY = new short[partCount];
        transforms = new byte[partCount];
    }

    /**
     * All five fields of a part are read even when its key or frame is not found, which keeps the
     * stream aligned for the next part.
     */
    public final void read(DataInputStream in, SpriteSet set, byte[] pairs) throws IOException {
        for (int i = 0; i < sheets.length; ++i) {
            byte key = in.readByte();
            byte frameId = in.readByte();
            partX[i] = in.readShort();
            partY[i] = in.readShort();
            transforms[i] = in.readByte();

            // sheet key -> sheet index
            sheets[i] = -1;
            // pairs is a flat list of (sheet index, key) pairs. With {0, 7, 1, 9}, key 9 gives
            // sheet 1.
            for (int k = 0; pairs != null && k < pairs.length; k += 2) {
                if (pairs[k + 1] == key) {
                    sheets[i] = pairs[k];
                    break;
                }
            }
            // frame id -> frame index
            frames[i] = -1;
            // Unlike sheetOf, this does no bounds check, so set.frames must be loaded and the
            // index must be in range. A sheet left unresolved (-1) is skipped when drawing and
            // sizing.
            SpriteSheet sheet = sheets[i] < 0 ? null : set.frames[sheets[i]];
            // The frame stays -1 when its id is not in the sheet, and it is passed to the sheet as
            // is.
            if (sheet != null && sheet.frameIds != null) {
                for (int k = 0; k < sheet.frameIds.length; ++k) {
                    if (sheet.frameIds[k] == frameId) {
                        frames[i] = (byte) k;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null for negative or out-of-range indexes and for sets without sheets.
     */
    private static SpriteSheet sheetOf(SpriteSet set, int index) {
        if (index < 0 || set.frames == null || index >= set.frames.length) {
            return null;
        }
        return set.frames[index];
    }

    public final void draw(Graphics g, int x, int y, boolean mirror, SpriteSet set) {
        for (int i = 0; i < sheets.length; ++i) {
            SpriteSheet sheet = sheetOf(set, sheets[i]);
            if (sheet == null) continue;
            // The frame's pivot offset is added to the part position. Mirroring flips the whole
            // sum about x.
            int ox = partX[i] + sheet.getDx(frames[i], transforms[i]);
            int oy = partY[i] + sheet.getDy(frames[i], transforms[i]);
            sheet.draw(g, frames[i], mirror ? x - ox : x + ox, y + oy, mirror, transforms[i]);
        }
    }

    // width of the box around all parts
    public final int getWidth(SpriteSet set) {
        int min = 0;
        int max = 0;
        boolean any = false;
        for (int i = 0; i < sheets.length; ++i) {
            SpriteSheet sheet = sheetOf(set, sheets[i]);
            if (sheet == null) continue;
            int w = sheet.getFrameWidth(frames[i], transforms[i]);
            // The left edge is the centre minus half the width: x 10, dx 2 and w 20 span 2..22.
            int left = partX[i] + sheet.getDx(frames[i], transforms[i]) - w / 2;
            // any lets the first part set both ends, so the origin is not forced into the box. A
            // layout with no drawable parts gives 0.
            if (!any || left < min) min = left;
            if (!any || left + w > max) max = left + w;
            any = true;
        }
        return max - min;
    }

    // height of the box around all parts
    public final int getHeight(SpriteSet set) {
        int min = 0;
        int max = 0;
        boolean any = false;
        for (int i = 0; i < sheets.length; ++i) {
            SpriteSheet sheet = sheetOf(set, sheets[i]);
            if (sheet == null) continue;
            int h = sheet.getFrameHeight(frames[i], transforms[i]);
            // Same as getWidth, applied to y.
            int top = partY[i] + sheet.getDy(frames[i], transforms[i]) - h / 2;
            if (!any || top < min) min = top;
            if (!any || top + h > max) max = top + h;
            any = true;
        }
        return max - min;
    }
}
