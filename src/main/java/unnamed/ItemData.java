package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A character walking on the map: the hero, the followers (c.dat) and, through MapEntity,
 * every NPC, chest and map monster. The display name is Actor.label, the sprite set name
 * AnimatedActor.modelName.
 */
public class ItemData extends AnimatedActor {
	// true: others can walk through it
	public boolean passable = false;
	// portrait number ("a_head_<n>")
	public int savedId = -1;
	// facing at the last tile boundary, followed by the next one in the chain
	public int lastFacing = 4;

	public int level = 1;
	public int exp = 0;
	public int expNeeded = 100;

	// equipped badges (徽章)
	public GearBonus[] slots = new GearBonus[3];
	// badge totals in %: capture, attack, defense, speed
	public int totalCapture = 0;
	public int totalAttack = 0;
	public int totalDefense = 0;
	public int totalSpeed = 0;

	// counters compared by script op 81 (saved as SaveData.stats)
	public short[] stats = new short[3];

	public ItemData() {
		super((byte)2);
	}

	// a c.dat record: id, name, sprite set, portrait
	public void load(DataInputStream in) throws IOException {
		this.id = in.readShort();
		this.label = in.readUTF();
		this.modelName = in.readUTF();
		this.savedId = in.readByte();
	}

	/**
	 * Reads fields in exactly the order toBytes writes them.
	 */
	public final void restore(DataInputStream in) throws IOException {
		this.load(in);
		this.x = in.readShort();
		this.y = in.readShort();
		this.setFacing(in.readByte());
		this.level = in.readShort();
		this.exp = in.readInt();
		this.expNeeded = in.readInt();
		for(int i = 0; i < this.slots.length; ++i) {
			// An empty slot is saved as -1. Any id that does not resolve to a GearBonus leaves the
			// slot empty.
			Ability gear = GameData.findById(in.readShort());
			this.slots[i] = gear instanceof GearBonus ? (GearBonus)gear : null;
		}
		// The totals are not saved; they are rebuilt from the slots.
		this.recalcBonuses();
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.writeShort(this.id);
			// A null label is saved as an empty string.
			out.writeUTF(this.label == null ? "" : this.label);
			out.writeUTF(this.modelName);
			out.writeByte(this.savedId);
			out.writeShort(this.x);
			out.writeShort(this.y);
			out.writeByte(this.facing);
			out.writeShort(this.level);
			out.writeInt(this.exp);
			out.writeInt(this.expNeeded);
			for(int i = 0; i < this.slots.length; ++i) {
				out.writeShort(this.slots[i] == null ? -1 : this.slots[i].id);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// Null on a write failure, so callers must check.
			return null;
		} finally {
			GameUtil.closeQuietly(out);
		}
	}

	// puts the badge into the slot; the old one goes back to the bag
	public final int equipAt(GearBonus gear, int index) {
		WorldScreen world = WorldScreen.instance;
		// The old badge goes back to the bag first. If the bag refuses it (negative result),
		// nothing changes and that result is returned.
		if(this.slots[index] != null) {
			int result = world.addItemStack(this.slots[index], 1);
			if(result < 0) {
				return result;
			}
		}
		// The new badge leaves the bag only once the slot is free.
		world.removeItemStack(gear, 1);
		this.slots[index] = gear;
		this.recalcBonuses();
		return 0;
	}

	public final void unequipAt(int index) {
		// The slot is cleared only when the bag accepts the badge. Otherwise it stays equipped.
		if(this.slots[index] != null && WorldScreen.instance.addItemStack(this.slots[index], 1) >= 0) {
			this.slots[index] = null;
			this.recalcBonuses();
		}
	}

	private void recalcBonuses() {
		this.totalCapture = this.totalAttack = this.totalDefense = this.totalSpeed = 0;
		for(int i = 0; i < this.slots.length; ++i) {
			GearBonus gear = this.slots[i];
			if(gear != null) {
				this.totalCapture += gear.captureBonus;
				this.totalAttack += gear.attackBonus;
				this.totalDefense += gear.defenseBonus;
				this.totalSpeed += gear.speedBonus;
			}
		}
	}

	public final int[] getBonuses() {
		// A new array each call, in the order capture, attack, defense, speed.
		return new int[]{this.totalCapture, this.totalAttack, this.totalDefense, this.totalSpeed};
	}

	// one of the equipped badges is item id
	public final boolean hasItem(int itemId) {
		for(int i = 0; i < this.slots.length; ++i) {
			if(this.slots[i] != null && this.slots[i].id == itemId) {
				return true;
			}
		}
		return false;
	}

	public final int getFirstStat() {
		return this.stats[0];
	}

	public final int getSecondStat() {
		return this.stats[1];
	}

	public final int getThirdStat() {
		return this.stats[2];
	}

	// shown as 交换 and 对战 on the character card
	public final int getBonusAttack() {
		// Same counter as getFirstStat. Likewise the next two match getSecondStat and
		// getThirdStat.
		return this.stats[0];
	}

	public final int getBonusSpeed() {
		return this.stats[1];
	}

	public final int getBonusDefense() {
		return this.stats[2];
	}
}
