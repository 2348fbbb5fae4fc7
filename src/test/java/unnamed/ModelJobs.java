/*
 * Checks the game's data layer inside the emulator. It finds a data pack's entries by name, maps
 * item ids to their item classes, and reads a SaveData back from the bytes of toBytes. The item
 * and save checks first wait for GameData.monsters, which the splash screen fills on the game's
 * own thread.
 */
package unnamed;

import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class ModelJobs {
	/** The splash screen has read the item index and the species. */
	private static void loaded() throws Exception {
		// Polls every 100 ms and throws AssertionError after 20 seconds if the species never load.
		Host.waitFor("the data", new Host.Check() { public boolean done() { return GameData.monsters != null; } });
	}

	static void dataPack() throws Exception {
		DataPack pack = DataPack.open("/battle.pak");
		assertNotNull(pack.getBytes("bg_battle.png"));
		assertNotNull(pack.getImage("bg_battle.png"));
		assertNull(pack.getBytes("no_such.png"));
		// A missing pack gives null from open rather than an exception, just as a missing entry
		// gives null from getBytes.
		assertNull(DataPack.open("/no_such.pak"));
	}

	static void itemKinds() throws Exception {
		loaded();
		assertTrue(GameData.findById(103) instanceof StatEffect);
		assertTrue(GameData.findById(105) instanceof EvadeEffect);
		assertTrue(GameData.findById(3) instanceof NullSkill);
		assertTrue(GameData.findById(4) instanceof GearBonus);
		Skill skill = GameData.getSkill(2001);
		assertEquals(3, skill.kind);
		assertNull(GameData.findById(9999));
	}

	static void saveRoundTrip() throws Exception {
		loaded();
		SaveData save = new SaveData();
		save.name = "主角";
		save.title = "";
		save.gold = 1234;
		save.mapStates = new byte[][] {{1, 2, 3}};
		// The null first slot checks that an empty bag place comes back as null.
		save.bag = new ListRow[] {null, new ListRow(GameData.findById(103), 7)};
		save.flags = new byte[] {0, 5};
		save.player = new ItemData();
		save.player.modelName = "a_r1";
		save.player.x = 48;
		save.player.slots[0] = (GearBonus)GameData.findById(4);
		save.heroes = new Monster[] {GameData.findMonster(1).createWithLevel(4, 50)};
		ItemLabel quest = new ItemLabel();
		quest.id = 1;
		quest.title = "找回钥匙";
		quest.description = "";
		save.events = new ItemLabel[] {quest};
		// The bestiary gets one entry per species, with only the first marked known, so the
		// read-back shows both states.
		save.bestiary = new IndexListItem[GameData.monsters.length];
		for (int i = 0; i < save.bestiary.length; i++) {
			save.bestiary[i] = new IndexListItem();
			save.bestiary[i].info = GameData.monsters[i];
		}
		save.bestiary[0].known = true;
		save.stats = new short[3];
		save.flagB = true;

		// The bytes go straight from toBytes into read, so the check covers the field order the
		// two share and nothing stored on the device.
		SaveData back = SaveData.read(new DataInputStream(new ByteArrayInputStream(save.toBytes())));
		assertEquals(1234, back.gold);
		assertArrayEquals(save.mapStates[0], back.mapStates[0]);
		assertNull(back.bag[0]);
		assertEquals(103, back.bag[1].item.id);
		assertEquals(7, back.bag[1].count);
		assertEquals(5, back.flags[1]);
		assertEquals(48, back.player.x);
		assertEquals(4, back.player.slots[0].id);
		assertEquals(4, back.heroes[0].getLevel());
		assertEquals(save.heroes[0].id, back.heroes[0].id);
		assertEquals("找回钥匙", back.events[0].title);
		assertTrue(back.bestiary[0].known);
		assertFalse(back.bestiary[1].known);
		assertTrue(back.flagB);
		// flagC was never set, so it must read back false while flagB reads back true.
		assertFalse(back.flagC);
	}
}
