package unnamed;

import static org.junit.Assert.*;

final class StartJobs {
	/**
	 * Null until the first boot; later calls reuse this world and skip the prompt and the welcome.
	 */
	private static WorldScreen world = null;

	// start-up as a player runs it: at the volume prompt 6, 6, 4 leave level 1 and 5 keeps it; then a new game
	private static WorldScreen boot() throws Exception {
		if (world == null) {
			awaitVolumePrompt();
			Host.press(54);
			Host.press(54);
			Host.press(52);
			world = Host.enterWorld(1);
			// the welcome: the beast, a line, three items (the badge last, then its toast); 5 at (2,2) meets no one
			Host.waitFor("the welcome", new Host.Check() {
				public boolean done() throws Exception {
					// Presses 5 once per poll until the one badge (item type 6) is held.
					Host.press(53);
					return world.getItemsByType(6).size() == 1;
				}
			});
			Host.press(53);
			Host.press(53);
		}
		return world;
	}

	private static void awaitVolumePrompt() throws Exception {
		Host.start();
		Host.waitFor("the volume prompt", new Host.Check() {
			public boolean done() {
				// Finds a thread that is inside a method named volumeMenu; if that method is
				// renamed, this check never succeeds.
				java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
				while (it.hasNext()) {
					StackTraceElement[] trace = (StackTraceElement[]) it.next();
					for (int i = 0; i < trace.length; ++i) {
						if (trace[i].getMethodName().equals("volumeMenu")) return true;
					}
				}
				return false;
			}
		});
	}

	static void newGame() throws Exception {
		WorldScreen w = boot();
		assertEquals(1, w.level.levelId);
		Host.waitFor("the first beast", new Host.Check() { public boolean done() throws Exception { return WorldScreen.instance.getParty().length == 1; } });
		assertEquals(1, w.beasts[0].id);
		assertEquals(4, w.beasts[0].getLevel());
	}

	static void volumeKept() throws Exception {
		boot();
		assertEquals(1, GameData.volumeIndex);
	}

	// -7 leaves the prompt and keeps the old level, 0: the music stays off
	static void volumeSkipped() throws Exception {
		awaitVolumePrompt();
		Host.press(54);
		Host.press(-7);
		Host.enterWorld(1);
		assertEquals(0, GameData.volumeIndex);
	}

	// from the start tile (2,2): each key one tile; the tree, the elder, the wall and a chest stop the player
	static void walk() throws Exception {
		WorldScreen w = boot();
		step(w, 56, 2, 3);
		step(w, 56, 2, 3);	// tree (2,4)
		step(w, 54, 3, 3);
		step(w, 50, 3, 3);	// elder (3,2)
		assertEquals(0, w.level.cameraX);
		for (int x = 4; x <= 10; ++x) step(w, 54, x, 3);
		step(w, 54, 10, 3);	// wall
		for (int y = 4; y <= 6; ++y) step(w, 56, 10, y);
		step(w, 56, 10, 6);	// chest (10,7)
		// the camera follows to the far side: the map's right edge at the screen's
		assertEquals(12 * 24 - 176, w.level.cameraX);
		assertEquals(6 * 24 - 12 - 110, w.level.cameraY);
		// the map as a header of one tile layer reads it (its first layer only) is painted too: the walk goes on
		byte[] tiles = (byte[]) ScriptJobs.get(w.level, "tileData");
		// tileData holds layer 0 then layer 1, equal in size, so its first half is layer 0.
		byte[] oneLayer = new byte[tiles.length / 2];
		System.arraycopy(tiles, 0, oneLayer, 0, oneLayer.length);
		set(w.level, "layerCount", new Integer(1));
		set(w.level, "tileData", oneLayer);
		// One step up from (10,6); both fields are restored afterwards so later steps see two
		// layers.
		step(w, 50, 10, 5);
		set(w.level, "tileData", tiles);
		set(w.level, "layerCount", new Integer(2));
	}

	private static void set(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	// one key: the player ends standing on (x, y), facing the key's way
	private static void step(final WorldScreen w, int key, int x, int y) throws Exception {
		final ItemData p = w.player;
		Host.press(key);
		// stepLeft is private, so it is read by reflection; 0 means the move has ended.
		Host.waitFor("the step", new Host.Check() { public boolean done() { return ((Integer) ScriptJobs.get(w, "stepLeft")).intValue() == 0; } });
		assertEquals(Actor.keyToFacing(key), p.getFacing());
		assertEquals("column", x, p.getTileX());
		assertEquals("row", y, p.getTileY());
	}

	// the villager (object 13) walks about on row 1, never more than 2 tiles from (8,1)
	static void villagerWanders() throws Exception {
		WorldScreen w = boot();
		MapEntity v = w.level.objectById(13);
		int startX = v.x;
		boolean moved = false;
		// Row 1 is y 24, and columns 6..10 span x 144..240; 100 samples 100 ms apart cover about
		// 10 seconds.
		for (int i = 0; i < 100; ++i) {
			assertEquals(24, v.y);
			assertTrue(v.x >= 6 * 24 && v.x <= 10 * 24);
			moved |= v.x != startX;
			Thread.sleep(100);
		}
		assertTrue(moved);
	}
}
