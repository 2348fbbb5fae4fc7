/*
 * Central static store for the game: it loads packed resource files from the jar, resolves sprite
 * frames and sprite sets by name, and caches item definitions. It also builds random monster
 * encounters and loot, breeds monsters from recipe tables, plays MIDI music and writes and reads
 * the save record. Name lookups walk a fixed chain: the primary listeners, then the secondary
 * listeners, then the current WorldScreen's player, followers and level objects. Item lookups need
 * loadIndex to have filled the index tables first, and monster, encounter and recipe lookups need
 * the monsters array to have been assigned from loadMonsters. Most readers reopen their resource
 * on each call, return null when it is missing or no record matches, and print I/O errors rather
 * than rethrow them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static game data: resource tables, lookups and music playback.
 */
public final class GameData {

	/**
	 * Opened during class initialisation, as the first static field in textual order.
	 */
	public static DataPack refTable = DataPack.open("/ref.dat");

	public static GlyphFont glyphFont = null;

	public static int cameraMode = 2;

	public static ItemData cameraTarget = null;

	public static boolean blackout = false;

	public static Image numberImage = null;

	public static int numberWidth = 0;

	public static Image bigNumberImage = null;

	public static int bigNumberWidth = 0;

	public static Image arrowImage = null;

	public static Image spriteSheet = null;

	public static Image meIcon = null;

	public static Image inIcon = null;

	public static Image rIcon = null;

	public static Image oIcon = null;

	public static Image hpBarImage = null;

	public static Image mpBarImage = null;

	public static Image expBarImage = null;

	public static Image levelImage = null;

	public static Image battleImage = null;

	public static Image dialogImage = null;

	public static Image bigArrowImage = null;

	public static Image alertImage1 = null;

	public static Image alertImage2 = null;

	public static Image alertImage3 = null;

	public static Image alertImage4 = null;

	public static Image alertImage5 = null;

	public static Image alertImage6 = null;

	public static AnimatedActor talkMarker = null;

	/**
	 * Sprite sets searched first by findEntryMatching and findByName, in insertion order.
	 */
	private static Vector primaryListeners = new Vector();

	public static AnimatedActor compassLayer = new AnimatedActor("a_compass");

	public static int compassBobX = 0;

	public static int compassBobY = 0;

	public static int compassBobTick = 0;

	/**
	 * Items decoded so far, kept in ascending id order so findById can binary-search them; grows
	 * by one element on each successful miss.
	 */
	private static Ability[] cachedItems = null;

	/**
	 * Filled by loadIndex: itemIds[i] is an item id and itemOffsets[i] is where that item's record
	 * starts inside itemData.
	 */
	private static short[] itemIds = null;

	private static int[] itemOffsets = null;

	private static byte[] itemData = null;

	private static Player midiPlayer = null;

	/**
	 * Set even when the volume is zero, so setVolume can restart the same track later; -1 means no
	 * track requested yet.
	 */
	public static int currentMusicId = -1;

	public static SpiritData[] monsters = null;

	/**
	 * A volume setting is an index 0 to 4 into this table, and the value is passed to
	 * VolumeControl.setLevel, whose scale runs 0 to 100; index 0 means silence.
	 */
	public static final int[] volumeLevels = new int[]{0, 25, 50, 75, 100};

	public static int volumeIndex = 0;

	/**
	 * Searched after primaryListeners and, unlike them, can be emptied with
	 * clearSecondaryListeners.
	 */
	private static Vector secondaryListeners = new Vector();

	public static void addListener(SpriteSet listener) {
		// Vector.contains compares with equals, so an equal set already present is not added
		// again.
		if (listener != null && !primaryListeners.contains(listener)) {
			primaryListeners.addElement(listener);
		}
	}
	
	/**
	 * Reads the timed challenge spawns of the map.
	 * @param mapId map to filter
	 * @return matching spawns, or null
	 */

	public static CharacterProfile[] loadGroup(int mapId) {
		CharacterProfile[] result = null;
		if (mapId <= 0) {
			return null;
		} else {
			InputStream input = null;
			// The leading slash resolves the name from the root of the jar rather than from a
			// package.
			if ((input = "".getClass().getResourceAsStream("/rs.dat")) == null) {
				return null;
			} else {
				DataInputStream in = new DataInputStream(input);
				Vector matches = new Vector();
				try {
					// The count is one unsigned byte, so the file holds at most 255 spawn records.
					int count = GameUtil.toUnsigned(in.readByte());
					CharacterProfile spawn;
					for (int i = 0; i < count; ++i) {
						// Every record is read, even those for other maps, because records sit
						// back to back and the stream has to move past them; a null record is
						// skipped.
						if ((spawn = CharacterProfile.read(in)) != null && spawn.mapId == mapId) {
							matches.addElement(spawn);
						}
					}
					// No match gives null rather than an empty array, so callers only need a null
					// check.
					if (matches.size() == 0) {
						return null;
					}
					result = new CharacterProfile[matches.size()];
					for (int i = 0; i < result.length; ++i) {
						result[i] = (CharacterProfile) matches.elementAt(i);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					GameUtil.closeQuietly(input);
					GameUtil.closeQuietly(in);
				}
				// After an I/O error result is still null, even if some matches were already read.
				return result;
			}
		}
	}
	
	/**
	 * Image of the entry with the given name and variant.
	 * @param name entry name to locate
	 * @param id required variant
	 * @return the loaded image, or null
	 */

	public static Image loadImage(String name, int id) {
		SpriteSheet entry = null;
		if ((entry = findEntryMatching(name, id, true)) == null) {
			return null;
		}
		return entry.image;
	}

	public static SpriteSheet findEntry(String name) {
		// Passing exact as false means the variant argument is ignored and the first frame with
		// the name wins.
		return findEntryMatching(name, 0, false);
	}

	/**
	 * Each source is tried in turn. When exact is set, a frame with the right name but another
	 * variant does not end the search; the next source is tried instead.
	 */
	private static SpriteSheet findEntryMatching(String name, int id, boolean exact) {
		SpriteSheet entry = null;
		if (name != null && name.trim().length() != 0) {
			int i;
			SpriteSet listener;
			for (i = 0; i < primaryListeners.size(); ++i) {
				if ((entry = (listener = (SpriteSet) primaryListeners.elementAt(i)).findFrame(name)) != null && (!exact || id == entry.variant)) {
					return entry;
				}
			}
			for (i = 0; i < secondaryListeners.size(); ++i) {
				if ((entry = (listener = (SpriteSet) secondaryListeners.elementAt(i)).findFrame(name)) != null && (!exact || id == entry.variant)) {
					return entry;
				}
			}
			// Without an active WorldScreen only the two listener lists are searched.
			if (WorldScreen.instance == null) {
				return null;
			} else {
				AnimatedActor player = WorldScreen.instance.player;
				String entryName = name;
				entry = null;
				if (player != null && entryName != null && entryName.trim().length() != 0) {
					SpriteSet model;
					if ((model = player.model) != null) {
						entry = model.findFrame(entryName);
					}
				}
				if (entry != null && (!exact || id == entry.variant)) {
					return entry;
				} else {
					if ((entry = findEntryIn(name, WorldScreen.instance.followers)) != null && (!exact || id == entry.variant)) {
						return entry;
					}
					if (WorldScreen.instance.level != null && (entry = findEntryIn(name, WorldScreen.instance.level.objects)) != null && (!exact || id == entry.variant)) {
						return entry;
					}
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Scans from the last index down, so later actors take precedence. Only the first model
	 * holding the name counts; its variant is checked by the caller, not here. Every element must
	 * be non-null.
	 */
	private static SpriteSheet findEntryIn(String name, AnimatedActor[] layers) {
		if (layers == null || name == null || name.trim().length() == 0) {
			return null;
		} else {
			SpriteSet model;
			for (int i = layers.length - 1; i >= 0; --i) {
				if ((model = layers[i].model) != null) {
					SpriteSheet entry;
					if ((entry = model.findFrame(name)) != null) {
						return entry;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Uses the same search order as findEntryMatching but matches the set's own name instead of a
	 * frame inside it.
	 */
	public static SpriteSet findByName(String name) {
		if (name != null && name.trim().length() != 0) {
			int i;
			SpriteSet listener;
			for (i = 0; i < primaryListeners.size(); ++i) {
				if ((listener = (SpriteSet) primaryListeners.elementAt(i)) != null && listener.getName().equals(name)) {
					return listener;
				}
			}
			for (i = 0; i < secondaryListeners.size(); ++i) {
				if ((listener = (SpriteSet) secondaryListeners.elementAt(i)) != null && listener.getName().equals(name)) {
					return listener;
				}
			}
			if (WorldScreen.instance == null) {
				return null;
			} else {
				AnimatedActor player = WorldScreen.instance.player;
				String nameCopy = name;
				SpriteSet layer = null;
				if (name != null && nameCopy.trim().length() != 0 && player != null) {
					SpriteSet model;
					if ((model = player.model) != null && model.getName().equals(nameCopy)) {
						layer = model;
					}
				}
				if (layer != null) {
					return layer;
				} else {
					if ((layer = findByNameIn(name, WorldScreen.instance.followers)) != null) {
						return layer;
					}
					if (WorldScreen.instance.level != null && (layer = findByNameIn(name, WorldScreen.instance.level.objects)) != null) {
						return layer;
					}
					return null;
				}
			}
		} else {
			return null;
		}
	}

	private static SpriteSet findByNameIn(String name, AnimatedActor[] layers) {
		if (name != null && name.trim().length() != 0 && layers != null) {
			SpriteSet layer;
			for (int i = layers.length - 1; i >= 0; --i) {
				if ((layer = layers[i].model) != null && layer.getName().equals(name)) {
					return layer;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * c.dat holds an unsigned byte count followed by that many ItemData records. result is only
	 * assigned once readCatalog has read them all, so any exception gives null.
	 */
	public static ItemData[] loadCatalog() {
		InputStream input = null;
		DataInputStream din = null;
		ItemData[] result = null;
		try {
			if ((input = "".getClass().getResourceAsStream("/c.dat")) == null) {
				return null;
			} else {
				din = new DataInputStream(input);
				int count = GameUtil.toUnsigned(din.readByte());
				result = readCatalog(din, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(din);
			GameUtil.closeQuietly(input);
		}
		return result;
	}

	private static ItemData[] readCatalog(DataInputStream din, int count) throws IOException {
		ItemData[] result = new ItemData[count];
		for (int i = 0; i < count; ++i) {
			ItemData item;
			(item = new ItemData()).load(din);
			result[i] = item;
		}
		return result;
	}

	/**
	 * Goes through findById, so a matching item may be decoded and cached as a side effect even
	 * when its kind does not match.
	 */
	private static Ability findTyped(int id, byte kind) {
		Ability item = null;
		if ((item = findById(id)) != null && item.kind == kind) {
			return item;
		} else {
			return null;
		}
	}

	public static GearBonus getSpecial(int id) {
		Ability item;
		// Items of kind 6 are the ones cast to GearBonus; items of kind 3, in getSkill, are cast
		// to Skill.
		if ((item = findTyped(id, (byte) 6)) != null) {
			return (GearBonus) item;
		} else {
			return null;
		}
	}

	public static Skill getSkill(int id) {
		Ability item;
		if ((item = findTyped(id, (byte) 3)) == null) {
			return null;
		} else {
			return (Skill) item;
		}
	}
	
	/**
	 * Previously loaded item, or lazily read from the index data.
	 * @param id item id
	 * @return the item, or null
	 */

	public static Ability findById(int id) {
		Ability cached = null;
		int lo = 0;
		// With no cache hi is -1, so the search loop is skipped and the lookup falls through to
		// the index.
		int hi = cachedItems != null ? cachedItems.length - 1 : -1;
		while (lo <= hi) {
			int mid = (lo + hi) / 2;
			if (cachedItems[mid].id == id) {
				cached = cachedItems[mid];
				break;
			}
			if (cachedItems[mid].id < id) {
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		if (cached != null) {
			return cached;
		} else {
			int idx;
			// Requires loadIndex to have filled itemIds, itemOffsets and itemData.
			if ((idx = GameUtil.indexOf(itemIds, id)) < 0) {
				return null;
			} else {
				int pos = itemOffsets[idx];
				// The stream runs from the item's offset to the end of itemData, and Ability.read
				// consumes only the one record it needs.
				ByteArrayInputStream bais = new ByteArrayInputStream(itemData, pos, itemData.length - pos);
				DataInputStream din = new DataInputStream(bais);
				Ability result = readEntry(din);
				GameUtil.closeQuietly(bais);
				GameUtil.closeQuietly(din);
				// A null from readEntry leaves the cache unchanged, so a later call for the same
				// id decodes it again.
				cachedItems = insertSorted(cachedItems, result);
				return result;
			}
		}
	}

	private static Ability readEntry(DataInputStream din) {
		Ability item = null;
		if (din == null) {
			return null;
		} else {
			try {
				item = Ability.read(din);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return item;
		}
	}

	// keeps the cache sorted by id for the binary search in findById
	private static Ability[] insertSorted(Ability[] items, Ability extra) {
		if (extra == null) {
			return items;
		} else {
			Ability[] result;
			if (items != null) {
				result = new Ability[items.length + 1];
				int pos = -1;
				// Copies the smaller ids, inserts extra, then shifts the rest up by one. For ids
				// [2,5,9] and extra 7: 2 and 5 are copied, pos ends at 1 and becomes 2, 7 goes
				// there, and 9 moves to index 3, giving [2,5,7,9]. An empty array gives pos 0.
				for (int i = 0; i < items.length && items[i].id < extra.id; ++i) {
					pos = i;
					result[i] = items[i];
				}
				pos++;
				result[pos] = extra;
				for (int i = pos + 1; i < result.length; ++i) {
					result[i] = items[i - 1];
				}
			} else {
				result = new Ability[1];
				result[0] = extra;
			}
			return result;
		}
	}

	public static void stopMusic() {
		// Calling this with no player is a no-op, so it can be called freely before starting a new
		// track.
		if (midiPlayer == null) {
			return;
		} else {
			try {
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
				// Cleared only when stop, deallocate and close all succeed; if one throws, the
				// field keeps the old player.
				midiPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * musicId selects the resource "/<id>.mid", loops is passed to setLoopCount, and volume is an
	 * index into volumeLevels. Any exception, including an out-of-range volume index, is printed
	 * and swallowed.
	 */
	public static void playMusic(int musicId, int loops, int volume) {
		InputStream input = null;
		try {
			int vol = volumeLevels[volume];
			if (musicId < 0) {
				stopMusic();
				return;
			}
			if (vol > 0) {
				// If the same track already has a player, it keeps running without a restart, and
				// the new loops and volume are not applied.
				if (musicId != currentMusicId || midiPlayer == null) {
					if (midiPlayer != null) {
						stopMusic();
					}
					if ((input = "".getClass().getResourceAsStream("/" + musicId + ".mid")) != null) {
						midiPlayer = Manager.createPlayer(input, "audio/midi");
						// Prefetching realises the player, which MMAPI requires before getControl
						// can hand out the VolumeControl.
						midiPlayer.prefetch();
						midiPlayer.setLoopCount(loops);
						VolumeControl vc = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
						vc.setLevel(vol);
						midiPlayer.start();
					} else {
						// A missing file returns before currentMusicId is updated, so the previous
						// id stays recorded.
						return;
					}
				}
			} else {
				stopMusic();
			}
			// Recorded on the silent path too, which is what lets setVolume resume this track when
			// the volume is raised again.
			currentMusicId = musicId;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(input);
		}
	}

	/**
	 * With a player, a zero level stops it and a positive level is applied live. Without one, it
	 * asks playMusic to start the remembered track.
	 */
	public static void setVolume(int volume) {
		int level = volumeLevels[volume];
		VolumeControl vc;
		if (midiPlayer != null) {
			if (level <= 0) {
				stopMusic();
			} else {
				vc = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
				vc.setLevel(level);
			}
		} else if (midiPlayer == null) {
			// A loop count of -1 makes an MMAPI player repeat indefinitely. If no track was ever
			// requested, currentMusicId is -1 and playMusic only stops.
			playMusic(currentMusicId, -1, volume);
		}
	}

	/**
	 * i.dat layout: an int count, then count pairs of a short id and an int offset, then an int
	 * byte length and that many bytes of item records.
	 */
	public static void loadIndex() {
		InputStream input;
		if ((input = "".getClass().getResourceAsStream("/i.dat")) == null) {
			return;
		} else {
			DataInputStream din = new DataInputStream(input);
			try {
				int count = din.readInt();
				// A non-positive count returns early and leaves any earlier tables in place.
				if (count <= 0) {
					return;
				}
				itemIds = new short[count];
				itemOffsets = new int[count];
				for (int i = 0; i < count; ++i) {
					itemIds[i] = din.readShort();
					itemOffsets[i] = din.readInt();
				}
				itemData = new byte[din.readInt()];
				din.readFully(itemData);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				GameUtil.closeQuietly(input);
				GameUtil.closeQuietly(din);
			}
		}
	}

	/**
	 * Reads an 11-byte mg.dat record. For slot i, byte 1+2i is the mr.dat table id and byte 2+2i
	 * is the chance compared with a 0-to-100 roll. Bytes 7 and 8 and the value at offset 9 are
	 * returned in an int array next to the three-slot party, and any slot may be null.
	 */
	public static Object[] createMonsterGroup(int find) {
		if (find <= 0) {
			return null;
		}
		byte[] match = readMgRecord(find);
		if (match == null) {
			return null;
		}
		Monster[] party = new Monster[3];
		boolean allNull = true;
		for (int i = 0; i < party.length; ++i) {
			// A slot that fails its roll stays null, and a table id of 0 also leaves the slot
			// empty.
			if (GameUtil.randomInt(100) <= match[2 + (i << 1)]) {
				party[i] = null;
				int grId;
				if ((grId = GameUtil.toUnsigned(match[1 + (i << 1)])) != 0) {
					byte[][] entries;
					if ((entries = readMrTable(grId)) != null) {
						// Weighted pick: with weights 3 and 1 the total is 4, so a pick of 0, 1 or
						// 2 selects the first entry because it is below 3, and a pick of 3 selects
						// the second.
						int totalWeight = 0;
						int j;
						for (j = 0; j < entries.length; ++j) {
							totalWeight += entries[j][2];
						}
						j = GameUtil.randomInt(totalWeight);
						int running = 0;
						// Despite its name this holds an index into entries; the species id is
						// read from that entry below.
						int monsterId = 0;
						for (int k = 0; k < entries.length; ++k) {
							running += entries[k][2];
							if (j < running) {
								monsterId = k;
								break;
							}
						}
						int speciesId = GameUtil.toUnsigned(entries[monsterId][0]);
						byte level = entries[monsterId][1];
						SpiritData species = null;
						if ((species = findMonster(speciesId)) != null) {
							party[i] = species.createWithLevel(level, -1);
						}
					}
				}
				if (party[i] != null) {
					allNull = false;
				}
			}
		}
		if (allNull) {
			return null;
		} else {
			// Byte 7 is widened unsigned and byte 8 keeps its sign.
			int value = GameUtil.toUnsigned(GameUtil.unsignedAt(match, 9));
			int[] info = new int[]{GameUtil.toUnsigned(match[7]), match[8], value};
			return new Object[]{party, info};
		}
	}

	/**
	 * mr.dat: an unsigned byte count of tables, each with an id byte, an entry-count byte and
	 * entries of three bytes: species id, level and weight.
	 */
	private static byte[][] readMrTable(int id) {
		InputStream input = "".getClass().getResourceAsStream("/mr.dat");
		if (input == null) {
			return null;
		}
		DataInputStream din = new DataInputStream(input);
		try {
			int count = GameUtil.toUnsigned(din.readByte());
			for (int i = 0; i < count; ++i) {
				byte entryId = din.readByte();
				byte entryCount = din.readByte();
				byte[][] entries = new byte[GameUtil.toUnsigned(entryCount)][3];
				for (int j = 0; j < entries.length; ++j) {
					for (int k = 0; k < entries[j].length; ++k) {
						entries[j][k] = din.readByte();
					}
				}
				// The id is compared only after the whole table is read, so the stream stays
				// aligned on the next table header.
				if (GameUtil.toUnsigned(entryId) == id) {
					return entries;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(input);
			GameUtil.closeQuietly(din);
		}
		return null;
	}

	/**
	 * Picks one entry from the ig.dat table by the weight read at offset 2, then resolves the item
	 * id read at offset 0 through findById.
	 */
	public static Ability randomItem(int find) {
		if (find <= 0) {
			return null;
		}
		byte[][] entries = null;
		if ((entries = readIgTable(find)) == null) {
			return null;
		}
		int totalWeight = 0;
		for (int i = 0; i < entries.length; ++i) {
			totalWeight += GameUtil.unsignedAt(entries[i], 2);
		}
		int pick = GameUtil.randomInt(totalWeight);
		int running = 0;
		int index = 0;
		for (int i = 0; i < entries.length; ++i) {
			running += GameUtil.unsignedAt(entries[i], 2);
			if (pick < running) {
				index = i;
				break;
			}
		}
		return findById(GameUtil.unsignedAt(entries[index], 0));
	}

	/**
	 * Same layout as mr.dat, but each entry is four bytes long.
	 */
	private static byte[][] readIgTable(int id) {
		InputStream input = "".getClass().getResourceAsStream("/ig.dat");
		if (input == null) {
			return null;
		}
		DataInputStream din = new DataInputStream(input);
		try {
			int count = GameUtil.toUnsigned(din.readByte());
			for (int i = 0; i < count; ++i) {
				byte entryId = din.readByte();
				byte entryCount = din.readByte();
				byte[][] entries = new byte[GameUtil.toUnsigned(entryCount)][4];
				for (int k = 0; k < entries.length; ++k) {
					entries[k][0] = din.readByte();
					entries[k][1] = din.readByte();
					entries[k][2] = din.readByte();
					entries[k][3] = din.readByte();
				}
				if (GameUtil.toUnsigned(entryId) == id) {
					return entries;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(input);
			GameUtil.closeQuietly(din);
		}
		return null;
	}

	/**
	 * Records have a fixed size of 11 bytes, and the first byte is the unsigned id.
	 */
	private static byte[] readMgRecord(int id) {
		InputStream input = "".getClass().getResourceAsStream("/mg.dat");
		if (input == null) {
			return null;
		}
		DataInputStream din = new DataInputStream(input);
		try {
			int count = GameUtil.toUnsigned(din.readByte());
			for (int i = 0; i < count; ++i) {
				byte[] entry = new byte[11];
				for (int k = 0; k < entry.length; ++k) {
					entry[k] = din.readByte();
				}
				if (GameUtil.toUnsigned(entry[0]) == id) {
					return entry;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(input);
			GameUtil.closeQuietly(din);
		}
		return null;
	}

	/**
	 * Linear scan on kind, which returns the first match; it gives null until the monsters field
	 * has been assigned.
	 */
	public static SpiritData findMonster(int find) {
		SpiritData result = null;
		if (monsters != null) {
			for (int i = 0; i < monsters.length; ++i) {
				if (monsters[i].kind == find) {
					result = monsters[i];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * monster.dat starts with a short count, then count index pairs of a short and an int, then
	 * one int, and only after that the count monster records, read in order. The caller must store
	 * the result in monsters.
	 */
	public static SpiritData[] loadMonsters() {
		InputStream input = null;
		DataInputStream din = null;
		try {
			if ((input = "".getClass().getResourceAsStream("/monster.dat")) == null) {
				return null;
			}
			din = new DataInputStream(input);
			short count = din.readShort();
			// The index pairs are skipped because records are read one after another rather than
			// by offset.
			for (int i = 0; i < count; ++i) {
				din.readShort();
				din.readInt();
			}
			din.readInt();
			SpiritData[] result = new SpiritData[count];
			for (int i = 0; i < count; ++i) {
				result[i] = SpiritData.readFrom(din);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			GameUtil.closeQuietly(input);
			GameUtil.closeQuietly(din);
		}
	}

	public static void saveGame(WorldScreen session) {
		if (session == null) {
			return;
		}
		// Map data is saved into the session first, so the serialised state includes the current
		// map.
		session.saveMapData();
		// Uses the same record name that loadSave reads back.
		GameUtil.saveRecord("SM2", session.saveState().toBytes());
	}

	public static SaveData loadSave() {
		byte[] data;
		if ((data = GameUtil.loadRecord("SM2")) == null) {
			return null;
		} else {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bais);
			SaveData result = SaveData.read(din);
			GameUtil.closeQuietly(bais);
			GameUtil.closeQuietly(din);
			return result;
		}
	}

	public static void addSecondaryListener(SpriteSet listener) {
		if (listener != null && !secondaryListeners.contains(listener)) {
			secondaryListeners.addElement(listener);
		}
	}

	public static void clearSecondaryListeners() {
		secondaryListeners.removeAllElements();
	}

	// the sprite sheet holds three frames side by side
	public static void drawTile(Graphics g, int tile, int destX, int destY, int anchor) {
		if (spriteSheet == null) {
			return;
		}
		// Example: with a 96-pixel-wide sheet each frame is 32 wide. Tile 25 gives group 2 and
		// srcX 64, tiles 0 to 9 use the first frame and tiles 10 to 19 the second.
		int width = spriteSheet.getWidth() / 3;
		int height = spriteSheet.getHeight();
		int srcX = 0;
		int group = tile / 10;
		srcX = group * spriteSheet.getWidth() / 3;
		g.drawRegion(spriteSheet, srcX, 0, width, height, 0, destX, destY, anchor);
	}

	/**
	 * Recipe groups are tried in order and only when their flag bit is set. The first recipe
	 * naming both parents, in either order, gives a level-1 child whose stats are raised by a
	 * twentieth of the parents' average.
	 */
	public static Monster breedMonsters(Monster parentA, Monster parentB) {
		Monster result = null;
		if (parentA != null && parentB != null) {
			SlotCell[][] recipes;
			if ((recipes = loadRecipes()) == null) {
				return null;
			} else {
				for (int group = 0; group < recipes.length; ++group) {
					// Group g is unlocked by flag bit g+1, and this reads WorldScreen.instance
					// without a null check.
					if (WorldScreen.instance.hasFlagBit(group + 1)) {
						for (int i = 0; i < recipes[group].length; ++i) {
							SlotCell recipe = recipes[group][i];
							if (recipe != null && (parentA.id == recipe.firstSlotIndex && parentB.id == recipe.secondSlotIndex || parentA.id == recipe.secondSlotIndex && parentB.id == recipe.firstSlotIndex)) {
								result = recipe.thirdItem.create(1);
								result.setGrowth((parentA.getGrowth() + parentB.getGrowth()) / 2);
								// Example: parent maxHp values of 200 and 100 average 150, and
								// 150/20 adds 7 in integer division.
								result.maxHp += (parentA.maxHp + parentB.maxHp) / 2 / 20;
								result.maxMp += (parentA.maxMp + parentB.maxMp) / 2 / 20;
								result.attack += (parentA.attack + parentB.attack) / 2 / 20;
								result.defense += (parentA.defense + parentB.defense) / 2 / 20;
								result.agility += (parentA.agility + parentB.agility) / 2 / 20;
								result.wisdom += (parentA.wisdom + parentB.wisdom) / 2 / 20;
								result.setAffinity((parentA.getAffinity() + parentB.getAffinity()) / 2);
								Vector skills = parentA.getSkills();
								int j;
								// The first parent's skills are taught first, then the second
								// parent's.
								for (j = 0; j < skills.size(); ++j) {
									result.learnSkill((Skill) skills.elementAt(j));
								}
								skills = parentB.getSkills();
								for (j = 0; j < skills.size(); ++j) {
									result.learnSkill((Skill) skills.elementAt(j));
								}
								return result;
							}
						}
					}
				}
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Rereads smr.dat on every call. It holds exactly three groups, each with a byte count
	 * followed by entries of three shorts: two parent ids and a child id. Needs monsters loaded,
	 * or every recipe becomes null.
	 */
	public static SlotCell[][] loadRecipes() {
		InputStream input = null;
		DataInputStream din = null;
		SlotCell[][] result = null;
		if ((input = "".getClass().getResourceAsStream("/smr.dat")) == null) {
			return null;
		} else {
			din = new DataInputStream(input);
			try {
				result = new SlotCell[3][];
				for (int i = 0; i < result.length; ++i) {
					// The count byte is signed, so a value above 127 becomes negative and the
					// array creation throws; that exception is caught below and the method returns
					// null.
					result[i] = new SlotCell[din.readByte()];
					for (int j = 0; j < result[i].length; ++j) {
						SlotCell recipe = new SlotCell();
						recipe.firstSlotIndex = din.readShort();
						recipe.secondSlotIndex = din.readShort();
						recipe.thirdSlotIndex = din.readShort();
						recipe.firstItem = findMonster(recipe.firstSlotIndex);
						recipe.secondItem = findMonster(recipe.secondSlotIndex);
						recipe.thirdItem = findMonster(recipe.thirdSlotIndex);
						// recipes naming unknown monsters are left out
						result[i][j] = recipe.thirdItem != null && recipe.firstItem != null && recipe.secondItem != null ? recipe : null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				GameUtil.closeQuietly(input);
				GameUtil.closeQuietly(din);
			}
			return result;
		}
	}

	/**
	 * Loads the whole recipe file and returns only the row for group id, or null when id is past
	 * the three groups.
	 */
	public static SlotCell[] getRecipeRow(int id) {
		if (id < 0) {
			return null;
		} else {
			SlotCell[][] recipes;
			return (recipes = loadRecipes()) != null && id < recipes.length ? recipes[id] : null;
		}
	}
}
