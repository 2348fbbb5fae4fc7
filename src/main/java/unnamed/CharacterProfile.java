package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterProfile {
    public String name = null;
    public int strength = 0;
    public int agility = 0;
    public int maxHp = 30;
    public int maxMp = 10;
    public int cooldown = 120;
    public short[][] pairs = null;

    public String description = null;
    public byte type = 1;

    public static CharacterProfile read(DataInputStream src) throws IOException {
        CharacterProfile p = new CharacterProfile();
        src.readByte();
        p.name = src.readUTF();
        p.description = src.readUTF();
        p.type = src.readByte();
        p.strength = GameUtil.toUnsigned(src.readByte());
        p.agility = GameUtil.toUnsigned(src.readByte());
        p.maxHp = GameUtil.toUnsigned(src.readByte());
        p.maxMp = GameUtil.toUnsigned(src.readByte());
        p.cooldown = GameUtil.toUnsigned(src.readByte());

        byte count = src.readByte();
        if (count > 0) {
            p.pairs = new short[count][2];
            for (int i = 0; i < count; ++i) {
                p.pairs[i][0] = GameUtil.toUnsigned(src.readByte());
                p.pairs[i][1] = GameUtil.toUnsigned(src.readByte());
            }
        }

        return p;
    }
}
