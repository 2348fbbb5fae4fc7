/*
 * An equipment badge item of kind 6 holding four signed byte bonuses, read from item data and
 * summarised as text for the slot and item menus; applying it directly has no effect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * 徽章（装备）
 */
public final class GearBonus extends Ability {

	// 捕捉
	public byte captureBonus = 0;
	// 攻击
	public byte attackBonus = 0;
	// 防御
	public byte defenseBonus = 0;
	// 速度
	public byte speedBonus = 0;

    public GearBonus() {
		super((byte) 6);
	}

    protected final void readExtra(DataInputStream dis) throws IOException {
    	
    	// The read order (capture, attack, defense, speed) must match the data file; each value is
    	// a signed byte, -128 to 127.
    	captureBonus = dis.readByte();
    	attackBonus = dis.readByte();
    	defenseBonus = dis.readByte();
    	speedBonus = dis.readByte();
    	
    }

    
    public final int apply(Monster user, Monster target, Random r) {
        // Always returns 0 and changes neither monster.
        return 0;
    }

    public final String getDescription() {
        // Lists only the nonzero bonuses, in the order attack, defense, capture, speed, then the
        // description if it is not blank, with newlines only between parts. Example: attack 5 and
        // speed 3 give "攻击加成:5\n速度加成:3".
        StringBuffer sb = new StringBuffer();
        if (attackBonus != 0) {
            sb.append("攻击加成:" + attackBonus);
        }
        if (defenseBonus != 0) {
            sb.append(sb.length() == 0 ? "" : "\n");
            sb.append("防御加成:" + defenseBonus);
        }
        if (captureBonus != 0) {
            sb.append(sb.length() == 0 ? "" : "\n");
            sb.append("捕捉加成:" + captureBonus);
        }
        if (speedBonus != 0) {
            sb.append(sb.length() == 0 ? "" : "\n");
            sb.append("速度加成:" + speedBonus);
        }
        if (description != null && description.trim().length() > 0) {
            sb.append(sb.length() == 0 ? "" : "\n");
            sb.append(description);
        }
        return sb.toString();
    }
    
}
