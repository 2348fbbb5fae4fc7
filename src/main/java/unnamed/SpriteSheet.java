/*
 * Holds per-frame source rectangles and offsets for a sprite image and draws frames from it. load
 * reuses a sheet cached by GameData, sharing its frame arrays and reloading only the image when
 * another variant is asked for; otherwise loadFrom parses the '.f' resource. getDx, getDy,
 * getFrameWidth and getFrameHeight adjust stored values by direction code, so positioning stays
 * consistent when a frame is turned or flipped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public String name = null;
    public int variant = 0;
    public Image image = null;
    public byte[] frameIds = null;
    private byte[] frameX = null;
    private byte[] frameY = null;
    private byte[] frameW = null;
    private byte[] frameH = null;
    private byte[] dirDx = null;
    private byte[] dirDy = null;

    private SpriteSheet(String resourceName, int l) {
        name = resourceName;
        variant = l;
    }

    /**
     * The stored offset (dx, dy) maps as: 1 to (dx, -dy), 2 to (-dx, dy), 3 to (-dx, -dy), 5 to
     * (-dy, dx), 6 to (dy, -dx), anything else unchanged. An out-of-range frame gives 0.
     */
    public final int getDx(int frameIdx, int dir) {
        if (frameIdx < 0 || frameIdx >= dirDx.length) return 0;
        byte tmpdx = dirDx[frameIdx];
        byte tmpdy = dirDy[frameIdx];
        switch (dir) {
            case 1:
                return tmpdx;
            case 2:
                return -tmpdx;
            case 3:
                return -tmpdx;
            case 5:
                return -tmpdy;
            case 6:
                return tmpdy;
        }
        return tmpdx;
    }

    /**
     * Gives the y half of getDx's mapping, e.g. dx 4, dy 2 under direction 5 gives (-2, 4).
     */
    public final int getDy(int frameIdx, int dir) {
        if (frameIdx < 0 || frameIdx >= dirDx.length) return 0;
        byte tmpdx = dirDx[frameIdx];
        byte tmpdy = dirDy[frameIdx];
        switch (dir) {
            case 1:
                return -tmpdy;
            case 2:
                return tmpdy;
            case 3:
                return -tmpdy;
            case 5:
                return tmpdx;
            case 6:
                return -tmpdx;
        }
        return tmpdy;
    }

    public final void draw(Graphics g, byte frameIndex, int x, int y, boolean mirror, byte facing) {
        if (frameX == null) return;
        if (frameIndex < 0 || frameIndex >= frameX.length) {
            return;
        }
        // Rectangles are stored as bytes and read unsigned, so each coordinate and size spans 0 to
        // 255.
        int imgX = GameUtil.toUnsigned(frameX[frameIndex]);
        int imgY = GameUtil.toUnsigned(frameY[frameIndex]);
        int imgW = GameUtil.toUnsigned(frameW[frameIndex]);
        int imgH = GameUtil.toUnsigned(frameH[frameIndex]);
        // Mirroring converts the facing transform through GameUtil.mirrorTransform; the source
        // rectangle stays the same.
        if (mirror) {
            GameUtil.drawRegion(g, image, imgX, imgY, imgW, imgH, GameUtil.mirrorTransform(facing), x, y, 3);
        } else {
            GameUtil.drawRegion(g, image, imgX, imgY, imgW, imgH, facing, x, y, 3);
        }
    }

    public static SpriteSheet load(String resourceName, int l) {
        if (resourceName == null) return null;
        SpriteSheet sf = GameData.findEntry(resourceName);
        if (sf != null) {
            // The copy shares the cached frame arrays by reference, so changes to them would show
            // in every sheet loaded from that entry.
            SpriteSheet tf = new SpriteSheet(sf.name, sf.variant);

            tf.image = sf.image;

            tf.name = sf.name;
            tf.frameIds = sf.frameIds;
            tf.frameX = sf.frameX;
            tf.frameY = sf.frameY;
            tf.frameW = sf.frameW;
            tf.frameH = sf.frameH;
            tf.dirDx = sf.dirDx;
            tf.dirDy = sf.dirDy;
            // Only the image differs per variant. GameData.loadImage is tried first, then a full
            // parse of the resource, used only for its image.
            if (tf.variant != l) {
                tf.variant = l;
                tf.image = GameData.loadImage(resourceName, l);
                if (tf.image == null) {
                    SpriteSheet loaded;
                    tf.image = resourceName == null ? null : (loaded = SpriteSheet.loadFrom(resourceName, l)) == null ? null : loaded.image;
                }
            }
            return tf;
        }
        return loadFrom(resourceName, l);
    }

    public final int getFrameWidth(int index, int dir) {
        if (frameW == null || index < 0 || index >= frameW.length) {
            return 0;
        }
        // Directions 5 and 6 swap width and height, matching the quarter-turn in getDx and getDy.
        return dir == 5 || dir == 6 ? GameUtil.toUnsigned(frameH[index]) : GameUtil.toUnsigned(frameW[index]);
    }

    public final int getFrameHeight(int index, int dir) {
        if (frameH == null || index < 0 || index >= frameH.length) {
            return 0;
        }
        return dir == 5 || dir == 6 ? GameUtil.toUnsigned(frameW[index]) : GameUtil.toUnsigned(frameH[index]);
    }

    /**
     * Layout: an ignored int, an unsigned frame count, seven bytes per frame (id, x, y, width,
     * height, dx, dy), an image length, then the image. Returns null when the resource is absent
     * or a read fails.
     */
    private static SpriteSheet loadFrom(String resourceName, int l) {
        byte[] data = GameData.refTable.getBytes(resourceName + ".f");
        ByteArrayInputStream is = data == null ? null : new ByteArrayInputStream(data);
        if (is == null) return null;
        DataInputStream dis = new DataInputStream(is);
        SpriteSheet sf = new SpriteSheet(resourceName, l);
        try {
            dis.readInt();
            // A count of 0 leaves the frame arrays null, so draw returns early and the size
            // getters return 0.
            short count = GameUtil.toUnsigned(dis.readByte());
            if (count > 0) {
                sf.frameIds = new byte[count];
                sf.frameX = new byte[count];
                sf.frameY = new byte[count];
                sf.frameW = new byte[count];
                sf.frameH = new byte[count];
                sf.dirDx = new byte[count];
                sf.dirDy = new byte[count];
                for (int i = 0; i < count; ++i) {
                    sf.frameIds[i] = dis.readByte();
                    sf.frameX[i] = dis.readByte();
                    sf.frameY[i] = dis.readByte();
                    sf.frameW[i] = dis.readByte();
                    sf.frameH[i] = dis.readByte();
                    sf.dirDx[i] = dis.readByte();
                    sf.dirDy[i] = dis.readByte();
                }
            }
            int imgLen = dis.readInt();
            // A positive variant reads imgLen raw bytes plus an optional patch list; otherwise
            // Image.createImage decodes the stream from its current position.
            if (l > 0) {
                byte[] imgData = new byte[imgLen];
                dis.readFully(imgData);

                // optional palette patch matching the requested variant
                byte[] patch = null;
                int l1Len = dis.readInt();
                if (l1Len > 0 && l > 0) {
                    byte patchCount = dis.readByte();
                    // Each patch is a type byte and a short length. The first whose type equals
                    // the variant is kept and the rest are not read; with no match the image is
                    // decoded with a null patch.
                    for (int i = 0; i < patchCount; i++) {
                        byte type = dis.readByte();
                        short len = dis.readShort();
                        if (l == type) {
                            patch = new byte[len];
                            dis.readFully(patch);
                            break;
                        }
                        dis.skipBytes(len);
                    }
                }
                sf.image = GameUtil.decodeImage(imgData, patch);
            } else {
                sf.image = Image.createImage(dis);
            }

            return sf;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            GameUtil.closeQuietly(is);
            GameUtil.closeQuietly(dis);
        }
        return null;
    }

    public final int getFoeNumber() {
        // Parses the text after the first 'f_foe', e.g. 'f_foe12' gives 12. A missing marker or
        // non-numeric tail gives -1.
        if (name == null) return -1;
        String noStr = "f_foe";
        int noIdx = name.indexOf(noStr);
        if (noIdx == -1) return -1;
        int idx = noIdx + noStr.length();
        try {
            return Integer.parseInt(name.substring(idx));
        } catch (Exception e) {
            return -1;
        }
    }
}
