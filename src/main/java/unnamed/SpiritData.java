package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 精灵资料: one species, read from monster.dat; Monster instances are made from it.
 * Record: short kind; UTF name; UTF spriteName; UTF description; s8 element; s8 stars; s8 rank;
 * s8 captureRate; s8 statusId; short expPoints; short baseHp, baseMp, baseAtk, baseDef, baseSpd, baseExp;
 * s8 growHp, growMp, growAtk, growDef, growSpd; s8 evolveLevel; short evolveTo; 7 x short skillId
 */
public final class SpiritData {
    // 编号
    public short kind = 0;
    public String name = "";
    // sprite set of the species
    public String spriteName = "";
    public String description = "";
    public byte element = 0;
    public int stars = 0;
    // palette variant; > 0 for the 元神 list
    public int rank = 0;
    // base capture rate
    public int captureRate = 0;
    public int statusId = 0;
    // exp given when beaten (grows with level)
    public int expPoints = 0;
    // base max HP, max MP, attack, defense, speed
    public int baseHp = 0;
    public int baseMp = 0;
    public int baseAttack = 0;
    public int baseDefense = 0;
    public int baseSpeed = 0;
    // exp needed for level 2
    public int expNeeded = 0;
    // gain per level (%) of max HP, max MP, attack, defense, speed
    public int growHp = 0;
    public int growMp = 0;
    public int growAttack = 0;
    public int growDefense = 0;
    public int growSpeed = 0;
    // evolves at level evolveLevel (0 = never) into species evolveTo
    public int evolveLevel = 0;
    public int evolveTo = 0;
    // skill learnt at creation (0) and at level i * 5
    public short[] skillIds = new short[7];

    /**
     * Fields must be read in record order. The s8 fields come in signed, so a byte above 127 reads
     * as negative.
     */
    public static SpiritData readFrom(DataInputStream in) throws IOException {
        SpiritData s = new SpiritData();
        s.kind = in.readShort();
        s.name = in.readUTF();
        s.spriteName = in.readUTF();
        s.description = in.readUTF();
        s.element = in.readByte();
        s.stars = in.readByte();
        s.rank = in.readByte();
        s.captureRate = in.readByte();
        s.statusId = in.readByte();
        s.expPoints = in.readShort();
        s.baseHp = in.readShort();
        s.baseMp = in.readShort();
        s.baseAttack = in.readShort();
        s.baseDefense = in.readShort();
        s.baseSpeed = in.readShort();
        s.expNeeded = in.readShort();
        s.growHp = in.readByte();
        s.growMp = in.readByte();
        s.growAttack = in.readByte();
        s.growDefense = in.readByte();
        s.growSpeed = in.readByte();
        s.evolveLevel = in.readByte();
        s.evolveTo = in.readShort();
        // Always 7 skill ids per record; the array length fixes the record size.
        for (int i = 0; i < s.skillIds.length; ++i) {
            s.skillIds[i] = in.readShort();
        }
        return s;
    }

    // a beast of this species at the given level; growth < 0 picks one at random
    public final Monster createWithLevel(int level, int growth) {
        Monster m = new Monster(this);
        m.id = this.kind;
        m.name = this.name;
        m.modelName = this.spriteName;
        // temperament is taken from the rank byte.
        m.temperament = (byte) this.rank;
        m.setLevel(level);
        // Any negative growth takes GameUtil.randomInt(100) instead. The level is set before the
        // reset.
        m.resetToLevel(growth < 0 ? GameUtil.randomInt(100) : growth);
        return m;
    }

    public final Monster create(int level) {
        return createWithLevel(level, -1);
    }

    // species number of a random species
    public static int randomId() {
        // Picks by array position and returns the species number, which need not equal that
        // position.
        return GameData.monsters[GameUtil.randomInt(GameData.monsters.length)].kind;
    }
}
