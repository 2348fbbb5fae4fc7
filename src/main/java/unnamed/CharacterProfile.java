/*
 * Decodes one character profile record from a binary stream into public fields, with read as the
 * only way to fill them. The field initialisers only matter for profiles built directly with the
 * constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterProfile {
    public String name = null;
    public int monsterGroup = 0;
    public int mapId = 0;
    public int intervalSeconds = 30;
    public int chance = 10;
    public int durationSeconds = 120;
    public short[][] pairs = null;

    public String description = null;
    public byte type = 1;

    public static CharacterProfile read(DataInputStream src) throws IOException {
        CharacterProfile p = new CharacterProfile();
        src.readByte();
        p.name = src.readUTF();
        p.description = src.readUTF();
        p.type = src.readByte();
        p.monsterGroup = GameUtil.toUnsigned(src.readByte());
        p.mapId = GameUtil.toUnsigned(src.readByte());
        p.intervalSeconds = GameUtil.toUnsigned(src.readByte());
        p.chance = GameUtil.toUnsigned(src.readByte());
        p.durationSeconds = GameUtil.toUnsigned(src.readByte());

        // The count is a signed byte, so zero or any value of 128 and up (read as negative) leaves
        // pairs null. Each pair then takes two unsigned bytes.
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
