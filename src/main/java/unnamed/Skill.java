package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 技能 (item kind 3). Tail of its i.dat record:
 * s8 element, u8 effectId, short mpCost, s8 targetSide, s8 targetScope, s8 attackType,
 * s8 actionId, short power, short statusEffect, s8 statusChance, s8 statusTurns, s8 flags
 */
public final class Skill extends Ability implements Renderable {
    // 属性: 0 none, 1 金, 2 木, 4 水, 8 火, 16 土, 32 神
    public byte element = 0;
    // effect sprite set "a_m" + effectId
    public int effectId = 0;
    public int mpCost = 0;
    // 1 = the other side, otherwise one's own side
    public int targetSide = 1;
    // 2 = every unit of that side, otherwise one
    public int targetScope = 1;
    // 1 = melee (runs to the target)
    public int attackType = 1;
    // the caster's animation
    public byte actionId = 2;
    // % of attack (damage), or % of max HP healed when aimed at one's own side
    public int power = 100;
    public short statusEffect = 0;
    public int statusChance = 0;
    public int statusTurns = 0;
    // 1 magic (cast animation, dimmed field), 2 spread over the whole field
    private int flags = 0;

    public Skill() {
        super((byte) 3);
    }

    protected final void readExtra(DataInputStream src) throws IOException {
        element = src.readByte();
        // Read as unsigned so that ids above 127 stay positive.
        effectId = GameUtil.toUnsigned(src.readByte());
        mpCost = src.readShort();
        targetSide = src.readByte();
        targetScope = src.readByte();
        attackType = src.readByte();
        actionId = src.readByte();
        power = src.readShort();
        statusEffect = src.readShort();
        statusChance = src.readByte();
        statusTurns = src.readByte();
        flags = src.readByte();
    }

    /**
     * HP the target loses (negative: HP it gains).
     * bonuses: the attacker side's badge totals {capture, attack, defense, speed} in %, or null.
     */
    public final int damage(Monster attacker, Monster target, boolean critical, Random rng, int[] bonuses) {
        if (this.targetSide != 1) {
            // Aimed at one's own side: heals power % of the target's max HP, returned negative
            // with no floor and no random spread. maxHp 200 with power 30 gives -60.
            return -(target.maxHp * this.power / 100);
        }
        int atk = attacker.attack;
        if (bonuses != null && bonuses.length > 1) {
            // The attack badge bonus is index 1: atk 80 with 25 gives 100.
            atk += atk * bonuses[1] / 100;
        }
        // Attacker status 1 cuts attack to 3/4 and status 128 raises it to 5/4. Target statuses 4
        // and 256 do the same to defense.
        if (attacker.status == 1) {
            atk = atk * 3 / 4;
        } else if (attacker.status == 128) {
            atk = atk * 5 / 4;
        }
        int def = target.defense;
        if (target.status == 4) {
            def = def * 3 / 4;
        } else if (target.status == 256) {
            def = def * 5 / 4;
        }
        // atk 100, power 150 and def 60 give 150 - 30 = 120.
        int value = atk * this.power / 100 - def / 2;
        if (target.template != null) {
            // 相克 hits harder, 相生 softer
            if (Ability.overcomes(this.element, target.template.element)) {
                value = value * 3 / 2;
            } else if (Ability.beats(this.element, target.template.element)) {
                value = value / 2;
            }
        }
        // The critical doubling comes after the element factor and before the random spread.
        if (critical) {
            value *= 2;
        }
        value = value * (90 + GameUtil.nextInt(rng, 21)) / 100;
        // An attack always takes at least 1 HP, even when half the defense outweighs it.
        return Math.max(1, value);
    }

    // the status this hit inflicts, or 0
    public final short rollStatus(Random rng) {
        // statusChance is a percent: 30 inflicts the status on rolls below 30.
        if (this.statusEffect != 0 && GameUtil.nextInt(rng, 100) < this.statusChance) {
            return this.statusEffect;
        }
        return 0;
    }

    public final boolean isMagic() {
        return (this.flags & 1) != 0;
    }

    public final boolean isFullScreen() {
        return (this.flags & 2) != 0;
    }

    // may be aimed at fallen units (a revive)
    public final boolean getTargetType() {
        return this.statusEffect == 64;
    }

    /**
     * No critical hit and no badge bonuses.
     */
    public final int apply(Monster src, Monster dst, Random rng) {
        return damage(src, dst, false, rng, null);
    }

    public final int getHeight() {
        return GameUtil.lineHeight;
    }

    // name on the left, MP cost on the right
    public final void render(Graphics g, int x, int y, int width, boolean selected) {
        g.setColor(selected ? 0xF9DD89 : 0);
        g.drawString(this.label, x + 4, y, 20);
        // Anchors 20 and 24 are MIDP's LEFT|TOP and RIGHT|TOP, so the cost is right-aligned 8 px
        // in from the edge.
        g.drawString("" + this.mpCost, x + width - 8, y, 24);
    }
}
