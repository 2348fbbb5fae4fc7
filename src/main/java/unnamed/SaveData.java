package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	public static SaveData read(final DataInputStream dataInputStream) {
		final SaveData saveData = new SaveData();
		saveData.skillEntries = new unnamed.IndexListItem[GameData.monsters.length];
		for (int n = 0; n < saveData.skillEntries.length; ++n) {
			final IndexListItem indexListItem = new unnamed.IndexListItem();
			(saveData.skillEntries[n] = indexListItem).info = GameData.monsters[n];
			(indexListItem).known = false;
		}
		try {
			saveData.version = dataInputStream.readInt();
			saveData.name = dataInputStream.readUTF();
			saveData.title = dataInputStream.readUTF();
			saveData.hp = dataInputStream.readInt();
			saveData.mp = dataInputStream.readInt();
			saveData.difficulty = dataInputStream.readByte();
			saveData.gold = dataInputStream.readInt();
			final int unsigned = GameUtil.toUnsigned((int) dataInputStream
					.readByte());
			saveData.frames = new byte[unsigned][];
			for (int n2 = 0; n2 < unsigned; ++n2) {
				final int int1 = dataInputStream.readInt();
				saveData.frames[n2] = new byte[int1];
				dataInputStream.read(saveData.frames[n2]);
			}
			final ListRow[] slots = new ListRow[GameUtil
					.toUnsigned((int) dataInputStream.readByte())];
			saveData.slots = slots;
			for (int n3 = 0; n3 < slots.length; ++n3)
				if (dataInputStream.readBoolean()) {
					final ListRow row = new ListRow();
					row.count = GameUtil
							.toUnsigned((int) dataInputStream.readByte());
					row.item = GameData
							.findById(dataInputStream.readShort());
					if (row.item != null)
						saveData.slots[n3] = row;
				}
			saveData.codes = new byte[dataInputStream.readShort()];
			for (int n4 = 0; n4 < saveData.codes.length; ++n4)
				saveData.codes[n4] = dataInputStream.readByte();
			saveData.bag = new unnamed.ItemData();
			saveData.bag.restore(dataInputStream);
			final byte byte1;
			if ((byte1 = dataInputStream.readByte()) > 0) {
				saveData.flags = new unnamed.AnimatedActor[byte1];
				for (int n5 = 0; n5 < byte1; ++n5) {
					(saveData.flags[n5] = new unnamed.AnimatedActor(
							dataInputStream.readUTF())).id = (short) dataInputStream
							.readByte();
				}
			}
			final byte byte2;
			if ((byte2 = dataInputStream.readByte()) > 0) {
				saveData.heroes = new unnamed.Monster[byte2];
				for (int n6 = 0; n6 < byte2; ++n6)
					saveData.heroes[n6] = unnamed.Monster
							.load(dataInputStream);
			}
			if (dataInputStream.readBoolean())
				(saveData).event = unnamed.ItemLabel
						.read(dataInputStream);
			final byte byte3;
			if ((byte3 = dataInputStream.readByte()) > 0) {
				saveData.events = new unnamed.ItemLabel[byte3];
				for (int n7 = 0; n7 < byte3; ++n7)
					saveData.events[n7] = unnamed.ItemLabel
							.read(dataInputStream);
			}
			final int int2;
			if ((int2 = dataInputStream.readInt()) <= 0) {
				saveData.extra = null;
			} else {
				saveData.extra = new byte[int2];
				dataInputStream.read(saveData.extra);
			}
			saveData.mode = dataInputStream.readByte();
			final int unsigned2;
			if ((unsigned2 = GameUtil.toUnsigned((int) dataInputStream
					.readByte())) > 0) {
				for (int n8 = 0; n8 < unsigned2; ++n8) {
					final short short1 = dataInputStream.readShort();
					for (int n9 = 0; n9 < saveData.skillEntries.length; ++n9)
						if (saveData.skillEntries[n9].info.kind == short1)
							saveData.skillEntries[n9].known = true;
				}
			}
			saveData.stage = dataInputStream.readByte();
			saveData.level = dataInputStream.readByte();
			saveData.stats = new short[3];
			for (int n10 = 0; n10 < saveData.stats.length; ++n10)
				saveData.stats[n10] = dataInputStream.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		try {
			saveData.score = dataInputStream.readShort();
			saveData.rank = dataInputStream.readByte();
		} catch (Exception ex) {
		}
		try {
			saveData.flagA = dataInputStream.readBoolean();
			saveData.flagC = dataInputStream.readBoolean();
			saveData.flagB = dataInputStream.readBoolean();
		} catch (Exception ex2) {
		}
		return saveData;
	}

	public final byte[] toBytes() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(this.version);
			dataOutputStream.writeUTF(this.name);
			dataOutputStream.writeUTF(this.title);
			dataOutputStream.writeInt(this.hp);
			dataOutputStream.writeInt(this.mp);
			dataOutputStream.writeByte(this.difficulty);
			dataOutputStream.writeInt(this.gold);
			writeFrames(dataOutputStream);
			writeSlots(dataOutputStream);
			writeCodes(dataOutputStream);
			writeConfig(dataOutputStream);
			writeHeroes(dataOutputStream);
			writeEvents(dataOutputStream);
			if (this.extra == null) {
				dataOutputStream.writeInt(0);
			} else {
				dataOutputStream.writeInt(extra.length);
				dataOutputStream.write(this.extra);
			}
			dataOutputStream.writeByte(this.mode);
			writeSkills(dataOutputStream);
			dataOutputStream.writeByte(this.stage);
			dataOutputStream.writeByte(this.level);
			for (int n = 0; n < this.stats.length; ++n)
				dataOutputStream.writeShort(this.stats[n]);
			dataOutputStream.writeShort(this.score);
			dataOutputStream.writeByte(this.rank);
			dataOutputStream.writeBoolean(this.flagA);
			dataOutputStream.writeBoolean(this.flagC);
			dataOutputStream.writeBoolean(this.flagB);
			return byteArrayOutputStream.toByteArray();
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		} finally {
			GameUtil.closeQuietly(byteArrayOutputStream);
			GameUtil.closeQuietly(dataOutputStream);
		}
	}

	private void writeSkills(final DataOutputStream dataOutputStream)
			throws IOException {
		int n = 0;
		for (int i = 0; i < this.skillEntries.length; ++i)
			if (this.skillEntries[i].known)
				++n;
		dataOutputStream.writeByte(n);
		for (int k = 0; k < this.skillEntries.length; ++k)
			if (this.skillEntries[k].known)
				dataOutputStream.writeShort(this.skillEntries[k].info.kind);
	}

	private void writeEvents(final DataOutputStream dataOutputStream)
			throws IOException {
		if (this.event == null) {
			dataOutputStream.writeBoolean(false);
		} else {
			dataOutputStream.writeBoolean(true);
			this.event.write(dataOutputStream);
		}
		if (this.events == null || this.events.length == 0) {
			dataOutputStream.writeByte(0);
			return;
		}
		dataOutputStream.writeByte(this.events.length);
		for (int i = 0; i < this.events.length; ++i)
			this.events[i].write(dataOutputStream);
	}

	private void writeHeroes(final DataOutputStream dataOutputStream)
			throws IOException {
		if (this.heroes == null) {
			dataOutputStream.writeByte(0);
			return;
		}
		dataOutputStream.writeByte(this.heroes.length);
		for (int i = 0; i < this.heroes.length; ++i)
			this.heroes[i].save(dataOutputStream);
	}

	private void writeConfig(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.write(this.bag.toBytes());
		if (this.flags == null) {
			dataOutputStream.writeByte(0);
			return;
		}
		dataOutputStream.writeByte(this.flags.length);
		for (int i = 0; i < this.flags.length; ++i) {
			dataOutputStream.writeUTF((this.flags[i]).modelName);
			dataOutputStream.writeByte(this.flags[i].id);
		}
	}

	private void writeCodes(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeShort(this.codes.length);
		for (int i = 0; i < this.codes.length; ++i)
			dataOutputStream.writeByte(this.codes[i]);
	}

	private void writeFrames(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeByte(GameUtil
				.toByte(this.frames.length));
		for (int i = 0; i < this.frames.length; ++i) {
			dataOutputStream.writeInt(this.frames[i].length);
			dataOutputStream.write(this.frames[i]);
		}
	}

	private void writeSlots(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeByte(GameUtil
				.toByte(this.slots.length));
		for (int i = 0; i < this.slots.length; ++i) {
			final ListRow listRow = this.slots[i];
			if (this.slots[i] == null) {
				dataOutputStream.writeBoolean(false);
			} else {
				dataOutputStream.writeBoolean(true);
				dataOutputStream.writeByte(GameUtil
						.toByte(listRow.count));
				dataOutputStream.writeShort(listRow.item.id);
			}
		}
	}

	public int version;
	public String name;
	public String title;
	public int hp;
	public int mp;
	public int difficulty;
	public int gold;
	public byte[][] frames;
	public byte[] codes;
	public unnamed.ItemData bag;
	public unnamed.AnimatedActor[] flags;
	public unnamed.Monster[] heroes;
	public byte[] extra;
	public ListRow[] slots;
	public unnamed.ItemLabel event;
	public unnamed.ItemLabel[] events;
	public byte mode;
	public unnamed.IndexListItem[] skillEntries;
	public byte stage;
	public byte level;
	public short[] stats;
	public short score;
	public byte rank;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;

	public SaveData() {
		this.version = 0;
		this.hp = 0;
		this.mp = 0;
		this.difficulty = 2;
		this.name = "";
		this.title = "";
		this.gold = 0;
		this.frames = null;
		this.codes = null;
		this.bag = null;
		this.flags = null;
		this.heroes = null;
		this.extra = null;
		this.slots = null;
		this.event = null;
		this.events = null;
		this.mode = 0;
		this.skillEntries = null;
		this.stage = 0;
		this.level = 0;
		this.stats = null;
		this.score = 0;
		this.rank = 0;
		this.flagA = false;
		this.flagB = false;
		this.flagC = false;
	}
}
