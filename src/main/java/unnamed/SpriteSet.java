/*
 * Loads a sprite set from a named .s resource in GameData.refTable and hands out copies of its
 * animations. parse fills frames, partTypes, links and sprites in that order from one stream. load
 * can instead copy a set returned by GameData.findByName. setFrame, replaceFrame, findFrameByType
 * and getFrameValue use partTypes, which runs parallel to frames, to swap the type-3 frame in
 * place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// 精灵资源集
// 加载.s文件, 读取帧、装配规格与精灵动画
public final class SpriteSet {
    /**
     * Maps a frame-name prefix to a part type; parse and setFrame both search this table, which
     * lists only type 3 with prefix f_foe.
     */
    private static NamedValue[] typePrefixes = new NamedValue[]{new NamedValue(3, "f_foe")};

    // 资源名
    private String name = null;

    // 帧列表
    public SpriteSheet[] frames = null;

    // 帧的类型列表
    private byte[] partTypes = null;

    // 装配规格列表
    public SpriteLayout[] links = null;

    // 内置精灵动画列表
    private AnimationPlayer[] sprites = null;

    // 根据资源名创建精灵套装
    private SpriteSet(String name) {
        this.name = name;
    }

    // 判断精灵是否包含指定动画
    public final boolean hasSprite(int type) {
        int cnt;
        if (this.sprites == null) {
            return false;
        }
        for (cnt = 0; cnt < this.sprites.length; ++cnt) {
            // Compares by each stored animation's getIndex, not by array position.
            if (this.sprites[cnt].getIndex() != type) continue;
            return true;
        }
        return false;
    }

    // 获取精灵动画, 不存在时返回null
    public final AnimationPlayer getSprite(int type, boolean mirror) {
        int cnt;
        AnimationPlayer anim;
        if (this.sprites == null) {
            return null;
        }
        for (cnt = 0; cnt < this.sprites.length; ++cnt) {
            if (this.sprites[cnt].getIndex() != type) continue;
            // Hands out a copy, so mirror, sheet and size can be set without altering the stored
            // animation; the first match by getIndex wins.
            anim = this.sprites[cnt].copy();
            anim.setMirrored(mirror);
            anim.sheet = this;
            AnimationPlayer animationPlayer = anim;
            animationPlayer.width = anim.getMaxWidth();
            animationPlayer.height = anim.getMaxHeight();
            return anim;
        }
        return null;
    }

    // 获取指定名字的帧
    public final SpriteSheet findFrame(String frmName) {
        int cnt;
        // Null or blank names return null before the scan; null slots in frames are skipped.
        if (frmName == null || frmName.trim().length() == 0) {
            return null;
        }
        if (this.frames == null) {
            return null;
        }
        for (cnt = 0; cnt < this.frames.length; ++cnt) {
            if (this.frames[cnt] == null || !this.frames[cnt].name.equals(frmName)) continue;
            return this.frames[cnt];
        }
        return null;
    }

    // 获取精灵套装, 缓存中已有时复制一份
    public static SpriteSet load(String name) {
        SpriteSet spt1;
        if (name == null) {
            return null;
        }
        if ((spt1 = GameData.findByName(name)) != null) {
            // The copy gets a new frames array holding the same SpriteSheet objects, so
            // replaceFrame on it leaves the found set's array alone. partTypes, links and sprites
            // stay shared with the found set.
            SpriteSet spt2 = spt1;
            SpriteSet spt = new SpriteSet(spt2.name);
            spt.frames = new SpriteSheet[spt2.frames.length];
            System.arraycopy((Object)spt2.frames, 0, (Object)spt.frames, 0, spt2.frames.length);
            spt.partTypes = spt2.partTypes;
            spt.links = spt2.links;
            spt.sprites = spt2.sprites;
            return spt;
        }
        String spt = name;
        if (name == null || spt.trim().length() == 0) {
            return null;
        }
        SpriteSet spt2 = new SpriteSet(spt);
        // A missing or malformed resource yields null rather than a half-filled set.
        if (spt2.parse()) {
            return spt2;
        }
        return null;
    }

    // 获取精灵动画
    public static AnimationPlayer createAnimation(String name, int type, int loop, boolean mirror) {
        SpriteSet spt = SpriteSet.load(name);
        if (spt == null) {
            return null;
        }
        AnimationPlayer anim = spt.getSprite(type, mirror);
        // Returns null when the set cannot be loaded or has no animation of that type; loop is
        // applied only to the returned copy.
        if (anim == null) {
            return null;
        }
        anim.setLoopCount(loop);
        return anim;
    }

    // 解析.s文件
    private boolean parse() {
        int cnt;
        ByteArrayInputStream in = null;
        DataInputStream din = null;
        String path = this.name;
        byte[] data = GameData.refTable.getBytes(new StringBuffer().append(path).append(".s").toString());
        if (data == null) {
            return false;
        }
        in = new ByteArrayInputStream(data);
        din = new DataInputStream(in);
        try {
            int count;
            byte[] indices;
            SpriteSet spt = this;
            DataInputStream in2 = din;
            SpriteSet spt2 = spt;
            // Section one, frames: a count byte read through GameUtil.toUnsigned, then for each
            // frame one byte and a UTF name loaded through SpriteSheet.load.
            count = GameUtil.toUnsigned(in2.readByte());
            if (count <= 0) {
                indices = null;
            } else {
                // 每帧两个字节: 帧序号 + 文件中的字节
                byte[] pairs = new byte[count << 1];
                spt2.frames = new SpriteSheet[count];
                spt2.partTypes = new byte[count];
                for (cnt = 0; cnt < count; ++cnt) {
                    // pairs stores (cnt, byte) for each frame and is passed to every
                    // SpriteLayout.read below; with no frames it is null.
                    pairs[cnt << 1] = GameUtil.toByte(cnt);
                    pairs[(cnt << 1) + 1] = in2.readByte();
                    String frmName = in2.readUTF();
                    SpriteSheet spf = SpriteSheet.load(frmName, 0);
                    spt2.frames[cnt] = spf;
                    byte[] byArray2 = spt2.partTypes;
                    int n = cnt;
                    byte n2;
                    // 按帧名前缀确定帧的类型, 无匹配时为-1
                    lookup: {
                        if (frmName != null) {
                            for (int pre = 0; pre < SpriteSet.typePrefixes.length; ++pre) {
                                if (!frmName.startsWith(typePrefixes[pre].label)) continue;
                                // A frame named f_foe12, for example, gets type 3; any other name
                                // gets -1.
                                n2 = (byte)typePrefixes[pre].value;
                                break lookup;
                            }
                        }
                        n2 = -1;
                    }
                    byArray2[n] = n2;
                }
                indices = pairs;
            }
            byte[] frm = indices;
            SpriteSet spt3 = spt;
            DataInputStream in3 = din;
            // Section two, layouts: a count byte, then for each layout a byte given to the
            // SpriteLayout constructor before the layout reads the rest itself.
            count = GameUtil.toUnsigned((int)in3.readByte());
            if (count > 0) {
                spt3.links = new SpriteLayout[count];
                for (cnt = 0; cnt < count; ++cnt) {
                    SpriteLayout layout = new SpriteLayout(GameUtil.toUnsigned((int)in3.readByte()));
                    layout.read(in3, spt3, frm);
                    spt3.links[cnt] = layout;
                }
            }
            spt3 = spt;
            in3 = din;
            // Section three, animations: a count byte, then each AnimationPlayer reads its own
            // data.
            count = GameUtil.toUnsigned((int)in3.readByte());
            if (count > 0) {
                spt3.sprites = new AnimationPlayer[count];
                for (cnt = 0; cnt < count; ++cnt) {
                    AnimationPlayer anim = new AnimationPlayer();
                    anim.read(in3);
                    spt3.sprites[cnt] = anim;
                }
            }
        }
        catch (Exception ex) {
            // Any read failure clears all four arrays and makes parse return false, so load yields
            // null.
            ex.printStackTrace();
            this.frames = null;
            this.partTypes = null;
            this.links = null;
            this.sprites = null;
            return false;
        }
        finally {
            GameUtil.closeQuietly(in);
            GameUtil.closeQuietly(din);
        }
        return true;
    }

    // 获取精灵套装名
    public final String getName() {
        return this.name;
    }

    // 设置装配帧
    public final void setFrame(int frameNumber, int variant, int extra) {
        // Skips reloading when the type-3 frame already has this foe number and variant. A missing
        // type-3 frame counts as number -1 and variant 0.
        if (this.getFrameValue(3) == frameNumber && (this.findFrameByType(3) == null ? 0 : this.findFrameByType(3).variant) == variant) {
            return;
        }
        String prefix = null;
        for (int i = 0; i < typePrefixes.length; ++i) {
            if (typePrefixes[i].value != 3) continue;
            prefix = typePrefixes[i].label;
            break;
        }
        if (prefix == null) {
            return;
        }
        int index = frameNumber;
        // Builds the sheet name from the prefix; frameNumber 7 gives f_foe7, loaded with the
        // requested variant.
        prefix = new StringBuffer().append(prefix).append("").append(index).toString();
        this.replaceFrame(SpriteSheet.load(prefix, variant), 3);
    }

    // 替换指定类型的帧
    private void replaceFrame(SpriteSheet frame, int index) {
        // Replaces every slot of the given type, not just the first; it needs frames and partTypes
        // from a successful parse.
        for (int i = 0; i < this.frames.length; ++i) {
            if (index != this.partTypes[i]) continue;
            this.frames[i] = frame;
        }
    }

    // 获取指定类型帧的编号
    public final int getFrameValue(int index) {
        SpriteSheet frame = this.findFrameByType(index);
        if (frame == null) {
            return -1;
        }
        // Returns -1 when there is no frame of that type; otherwise the sheet's getFoeNumber.
        return frame.getFoeNumber();
    }

    // 获取指定类型的帧
    private SpriteSheet findFrameByType(int index) {
        // Returns the first frame whose type matches.
        for (int i = 0; i < this.partTypes.length; ++i) {
            if (this.partTypes[i] != index) continue;
            return this.frames[i];
        }
        return null;
    }
}
