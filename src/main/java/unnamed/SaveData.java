/*
 * Holds a full game snapshot and converts it to and from one binary layout. read fills a new
 * instance field by field, and toBytes writes the same fields in the same order through the
 * private write helpers. The two sides must change together: altering one field's order, width or
 * count encoding misaligns every later field. read builds the bestiary from GameData.monsters and
 * resolves bag items through GameData.findById, so that data must be loaded before a save is read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	/**
	 * Returns null if anything in the main block throws. The last five fields sit in two separate
	 * try blocks, so a stream that ends before them still loads, keeping the constructor defaults
	 * for whatever was not read.
	 */
	public static SaveData read(final DataInputStream dataInputStream) {
		final SaveData saveData = new SaveData();
		saveData.bestiary = new unnamed.IndexListItem[GameData.monsters.length];
		// Every monster gets an entry marked unknown; the kind list near the end of the stream
		// switches entries on.
		for (int n = 0; n < saveData.bestiary.length; ++n) {
			final IndexListItem indexListItem = new unnamed.IndexListItem();
			(saveData.bestiary[n] = indexListItem).info = GameData.monsters[n];
			(indexListItem).known = false;
		}
		try {
			saveData.version = dataInputStream.readInt();
			saveData.name = dataInputStream.readUTF();
			saveData.title = dataInputStream.readUTF();
			saveData.respawnX = dataInputStream.readInt();
			saveData.respawnY = dataInputStream.readInt();
			saveData.difficulty = dataInputStream.readByte();
			saveData.gold = dataInputStream.readInt();
			final int unsigned = GameUtil.toUnsigned((int) dataInputStream
					.readByte());
			// Each map state is an int length followed by that many raw bytes.
			saveData.mapStates = new byte[unsigned][];
			for (int n2 = 0; n2 < unsigned; ++n2) {
				final int int1 = dataInputStream.readInt();
				saveData.mapStates[n2] = new byte[int1];
				dataInputStream.read(saveData.mapStates[n2]);
			}
			final ListRow[] slots = new ListRow[GameUtil
					.toUnsigned((int) dataInputStream.readByte())];
			saveData.bag = slots;
			// Each bag slot is a presence flag, then a count byte and an item id short. If
			// findById returns null the slot stays null, but its bytes are still consumed, so
			// later fields stay aligned.
			for (int n3 = 0; n3 < slots.length; ++n3)
				if (dataInputStream.readBoolean()) {
					final ListRow row = new ListRow();
					row.count = GameUtil
							.toUnsigned((int) dataInputStream.readByte());
					row.item = GameData
							.findById(dataInputStream.readShort());
					if (row.item != null)
						saveData.bag[n3] = row;
				}
			saveData.flags = new byte[dataInputStream.readShort()];
			for (int n4 = 0; n4 < saveData.flags.length; ++n4)
				saveData.flags[n4] = dataInputStream.readByte();
			saveData.player = new unnamed.ItemData();
			saveData.player.restore(dataInputStream);
			final byte byte1;
			// Follower and hero counts are signed bytes, so a zero or negative count leaves the
			// array null.
			if ((byte1 = dataInputStream.readByte()) > 0) {
				saveData.followers = new unnamed.AnimatedActor[byte1];
				for (int n5 = 0; n5 < byte1; ++n5) {
					(saveData.followers[n5] = new unnamed.AnimatedActor(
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
			// A length of zero or less means there is no extra block and leaves extra null.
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
				// Each stored kind marks every bestiary entry of that kind as known; a kind with
				// no matching entry is ignored.
				for (int n8 = 0; n8 < unsigned2; ++n8) {
					final short short1 = dataInputStream.readShort();
					for (int n9 = 0; n9 < saveData.bestiary.length; ++n9)
						if (saveData.bestiary[n9].info.kind == short1)
							saveData.bestiary[n9].known = true;
				}
			}
			saveData.stage = dataInputStream.readByte();
			saveData.level = dataInputStream.readByte();
			// Exactly three stats are read, so toBytes round-trips only when stats has length 3.
			saveData.stats = new short[3];
			for (int n10 = 0; n10 < saveData.stats.length; ++n10)
				saveData.stats[n10] = dataInputStream.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		try {
			saveData.eventCounter = dataInputStream.readShort();
			saveData.respawnMap = dataInputStream.readByte();
		} catch (Exception ex) {
		}
		try {
			// The flags are stored in the order A, C, B, and toBytes writes them in that same
			// order.
			saveData.flagA = dataInputStream.readBoolean();
			saveData.flagC = dataInputStream.readBoolean();
			saveData.flagB = dataInputStream.readBoolean();
		} catch (Exception ex2) {
		}
		return saveData;
	}

	/**
	 * Returns the encoded bytes, or null if any write throws. For example, a null mapStates, bag,
	 * flags, player, bestiary or stats throws here. The array is taken before the finally block
	 * closes both streams.
	 */
	public final byte[] toBytes() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(this.version);
			dataOutputStream.writeUTF(this.name);
			dataOutputStream.writeUTF(this.title);
			dataOutputStream.writeInt(this.respawnX);
			dataOutputStream.writeInt(this.respawnY);
			dataOutputStream.writeByte(this.difficulty);
			dataOutputStream.writeInt(this.gold);
			writeMapStates(dataOutputStream);
			writeBag(dataOutputStream);
			writeFlags(dataOutputStream);
			writePlayer(dataOutputStream);
			writeHeroes(dataOutputStream);
			writeEvents(dataOutputStream);
			if (this.extra == null) {
				dataOutputStream.writeInt(0);
			} else {
				dataOutputStream.writeInt(extra.length);
				dataOutputStream.write(this.extra);
			}
			dataOutputStream.writeByte(this.mode);
			writeBestiary(dataOutputStream);
			dataOutputStream.writeByte(this.stage);
			dataOutputStream.writeByte(this.level);
			for (int n = 0; n < this.stats.length; ++n)
				dataOutputStream.writeShort(this.stats[n]);
			dataOutputStream.writeShort(this.eventCounter);
			dataOutputStream.writeByte(this.respawnMap);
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

	/**
	 * Writes only the known entries: a count byte, then each known entry's kind as a short.
	 */
	private void writeBestiary(final DataOutputStream dataOutputStream)
			throws IOException {
		int n = 0;
		for (int i = 0; i < this.bestiary.length; ++i)
			if (this.bestiary[i].known)
				++n;
		dataOutputStream.writeByte(n);
		for (int k = 0; k < this.bestiary.length; ++k)
			if (this.bestiary[k].known)
				dataOutputStream.writeShort(this.bestiary[k].info.kind);
	}

	/**
	 * Writes a presence flag for the single event, then a count byte and the event list. A null
	 * list and an empty list both write a count of 0.
	 */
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

	/**
	 * The player bytes come first, then each follower as a model name and an id byte. read
	 * restores the player and then reads the followers in this same order.
	 */
	private void writePlayer(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.write(this.player.toBytes());
		if (this.followers == null) {
			dataOutputStream.writeByte(0);
			return;
		}
		dataOutputStream.writeByte(this.followers.length);
		for (int i = 0; i < this.followers.length; ++i) {
			dataOutputStream.writeUTF((this.followers[i]).modelName);
			dataOutputStream.writeByte(this.followers[i].id);
		}
	}

	private void writeFlags(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeShort(this.flags.length);
		for (int i = 0; i < this.flags.length; ++i)
			dataOutputStream.writeByte(this.flags[i]);
	}

	/**
	 * Counts pass through GameUtil.toByte so they fit the one-byte counts that read expects.
	 */
	private void writeMapStates(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeByte(GameUtil
				.toByte(this.mapStates.length));
		for (int i = 0; i < this.mapStates.length; ++i) {
			dataOutputStream.writeInt(this.mapStates[i].length);
			dataOutputStream.write(this.mapStates[i]);
		}
	}

	private void writeBag(final DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeByte(GameUtil
				.toByte(this.bag.length));
		// An empty slot writes only false, matching the presence flag that read checks.
		for (int i = 0; i < this.bag.length; ++i) {
			final ListRow listRow = this.bag[i];
			if (this.bag[i] == null) {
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
	public int respawnX;
	public int respawnY;
	public int difficulty;
	public int gold;
	public byte[][] mapStates;
	public byte[] flags;
	public unnamed.ItemData player;
	public unnamed.AnimatedActor[] followers;
	public unnamed.Monster[] heroes;
	public byte[] extra;
	public ListRow[] bag;
	public unnamed.ItemLabel event;
	public unnamed.ItemLabel[] events;
	public byte mode;
	public unnamed.IndexListItem[] bestiary;
	public byte stage;
	public byte level;
	public short[] stats;
	public short eventCounter;
	public byte respawnMap;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;

	/**
	 * Everything starts empty or zero except difficulty, which starts at 2. read or the caller
	 * must fill the arrays before toBytes.
	 */
	public SaveData() {
		this.version = 0;
		this.respawnX = 0;
		this.respawnY = 0;
		this.difficulty = 2;
		this.name = "";
		this.title = "";
		this.gold = 0;
		this.mapStates = null;
		this.flags = null;
		this.player = null;
		this.followers = null;
		this.heroes = null;
		this.extra = null;
		this.bag = null;
		this.event = null;
		this.events = null;
		this.mode = 0;
		this.bestiary = null;
		this.stage = 0;
		this.level = 0;
		this.stats = null;
		this.eventCounter = 0;
		this.respawnMap = 0;
		this.flagA = false;
		this.flagB = false;
		this.flagC = false;
	}
}
