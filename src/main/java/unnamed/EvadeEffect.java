/*
 * Ability of type 2 whose apply returns -14 or -16 from a roll against the target's capture rate,
 * its own chance and the target's missing health.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class EvadeEffect extends Ability {
    private int chance = 0;

    public EvadeEffect() {
        super((byte) 2);
    }

    protected final void readExtra(DataInputStream src) throws IOException {
        chance = src.readByte();
    }

    public final int apply(Monster src, Monster target, Random rng) {
        if (chance == 100) return -14;

        int r = GameUtil.randomInt(10000);
        // Example: captureRate 20, chance 10 and a target at 50% HP give 30*60 = 1800. A player
        // totalCapture of 50 adds 900, so r must fall below 2700.
        int maxr = (target.template.captureRate + chance) * (110 - target.getHpPercent());
        if (WorldScreen.instance.player.totalCapture > 0) {
            maxr += maxr * WorldScreen.instance.player.totalCapture / 100;
        }
        return r < maxr ? -14 : -16;
    }
}
