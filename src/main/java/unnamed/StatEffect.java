/*
 * Ability of type 1 that restores HP and MP, clears status bits and raises growth and affinity on
 * a target, and renders the same fields as Chinese description text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class StatEffect extends Ability {
    public int targetScope = 1;
    private int hpBonus = 0;
    private int hpPercent = 0;
    private int mpBonus = 0;
    private int mpPercent = 0;
    private int statusFlags = 0;
    public int intimacyBonus = 0;
    public int growthBonus = 0;
    public boolean consumesTurn = true;

    public StatEffect() {
        super((byte) 1);
    }

    /**
     * Flat HP and MP bonuses are shorts; the other fields are single bytes or a boolean.
     */
    protected final void readExtra(DataInputStream src) throws IOException {
        targetScope = src.readByte();
        hpBonus = src.readShort();
        hpPercent = src.readByte();
        mpBonus = src.readShort();
        mpPercent = src.readByte();
        statusFlags = src.readByte();
        intimacyBonus = src.readByte();
        growthBonus = src.readByte();
        consumesTurn = src.readBoolean();
    }

    public final int apply(Monster src, Monster target, Random rng) {
        // Each applied effect overwrites result, so the last wins in the order HP, MP, HP%, MP%,
        // status. For example, hpBonus 50 with mpBonus 20 returns 20, and any status cure returns
        // -12.
        int result = 0;

        if (hpBonus > 0) {
            target.changeHp(hpBonus);
            result = hpBonus;
        }

        if (mpBonus > 0) {
            target.addMp(mpBonus);
            result = mpBonus;
        }

        if (hpPercent > 0) {
            result = target.healHpPercent(hpPercent);
        }

        if (mpPercent > 0) {
            result = target.healMpPercent(mpPercent);
        }

        if (statusFlags != 0) {
            // A value of 64 clears every status bit; any other value clears only its own bits.
            if (statusFlags == 64) {
                target.status = 0;
            } else {
                target.status &= ~statusFlags;
            }
            result = -12;
        }

        if (growthBonus > 0) target.addGrowth(growthBonus);
        // Called even when intimacyBonus is 0; each point counts as 100.
        target.addAffinity(intimacyBonus * 100);

        return result;
    }

    public final String getDescription() {
        // Entry 740 uses its stored description as is.
        if (this.id == 740) return description;
        StringBuffer sb = new StringBuffer();
        if (!consumesTurn) {
            sb.append("不消耗回合, ");
        }
        sb.append(targetScope == 2 ? "全体" : "单体");
        if (statusFlags != 0) sb.append(Ability.statusName(statusFlags));
        // Lines appear for any nonzero value, negatives included, while apply acts only on
        // positive ones.
        if (hpBonus != 0) {
            sb.append("\n");
            sb.append("生命+" + hpBonus);
        }
        if (mpBonus != 0) {
            sb.append("\n");
            sb.append("内力+" + mpBonus);
        }
        if (hpPercent != 0) {
            sb.append("\n");
            sb.append("生命+" + hpPercent + "%");
        }
        if (mpPercent != 0) {
            sb.append("\n");
            sb.append("内力+" + mpPercent + "%");
        }
        if (intimacyBonus != 0) {
            sb.append("\n");
            sb.append("亲密度+" + intimacyBonus);
        }
        if (growthBonus != 0) {
            sb.append("\n");
            sb.append("成长率+" + growthBonus);
        }
        return sb.toString();
    }

    public final boolean isActive() {
        if (statusFlags == 64) return true;
        return false;
    }
}
