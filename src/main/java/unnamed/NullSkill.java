package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Items of kind 4 (特殊, key items) and 5 (hidden): a name and a text, no effect of their own.
 */
public final class NullSkill extends Ability {

    public NullSkill(byte kind) {
        super(kind);
    }

    /**
     * These kinds carry no extra fields in their record.
     */
    protected final void readExtra(DataInputStream src) {
    }

    public final int apply(Monster src, Monster dst, Random rng) {
        // Always 0 and leaves both monsters untouched.
        return 0;
    }
}
