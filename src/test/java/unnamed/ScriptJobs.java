package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Stack;

/** Talk, change map, chest, quests, followers, save and continue, driven with keys on the start map. */
final class ScriptJobs {
	/**
	 * enter sets this, and every helper reads it, so each job must call enter first.
	 */
	static WorldScreen w;

	// ---- jobs

	/** Talk: the elder's lines with name and portrait, his choice taking each branch, then the branch on variable 1. */
	static void talk() throws Exception {
		enter("新游戏");
		walk("6");
		// 53 is the key '5', the same code walk sends for the character; here it starts the talk.
		Host.press(53);
		assertNotNull("the elder's portrait", get(bubble(), "portrait"));
		assertEquals("村长:年轻人,我丢了一把旧钥匙。", line());
		choose("没空");
		assertEquals("村长:唉,那算了。", line());
		settle();
		// Declining leaves variable 1 at 0. Accepting sets it to 1, and the third talk takes the
		// branch on it.
		assertEquals(0, w.getFlagByte(1));
		Host.press(53);
		line();
		choose("好的");
		// The title follows a prefix in the toast, so its index is above 0, never 0.
		assertTrue(toast().indexOf("找回钥匙") > 0);
		assertEquals("村长:拜托你了!", line());
		settle();
		assertEquals(1, w.getFlagByte(1));
		Host.press(53);
		assertEquals("村长:钥匙在村子东边的宝箱里。", line());
		settle();
	}

	/** Cutscene: the old man's cutscene pans the camera, shakes, blacks out, walks him down and back, then follows the player again. */
	static void cutscene() throws Exception {
		enter("新游戏");
		walk("86666686");
		Host.press(53);
		assertEquals("老人:你听,远处有声音……", line());
		boolean pan = false, shake = false, black = false, moved = false;
		MapEntity man = w.level.objectById(10);
		// Pan, shake and blackout are passing states, so each is OR-ed in whenever it is seen
		// until the next speech box appears.
		while (w.dialogs.isEmpty()) {
			pan |= GameData.cameraMode == 2;
			shake |= w.level.shakeMode != 0;
			black |= GameData.blackout;
			// The old man starts and ends at y 4*24, so any other value in between shows that he
			// walked.
			moved |= man.y != 4 * 24;
			Thread.sleep(10);
		}
		assertTrue("pan " + pan + ", shake " + shake + ", blackout " + black + ", walk " + moved, pan && shake && black && moved);
		assertEquals("老人:大概是我听错了。", line());
		settle();
		assertEquals(4 * 24, man.y);
		assertSame(w.player, GameData.cameraTarget);
		assertEquals(1, GameData.cameraMode);
	}

	/** Change map: the village portal leads to the wild at its spawn, the wild's portal back; the village kept the elder turned. */
	static void changeMap() throws Exception {
		enter("新游戏");
		walk("6");
		Host.press(53);
		line();
		choose("没空");
		settle();
		// This facing is checked again after the trip to the wild, which shows the village kept
		// its state.
		assertEquals(1, w.level.objectById(1).getFacing());
		walk("86668888888");
		assertEquals(2, w.level.levelId);
		assertTile(2, 7);
		walk("4");
		assertEquals(1, w.level.levelId);
		assertTile(5, 9);
		assertEquals("the elder as the player left him", 1, w.level.objectById(1).getFacing());
	}

	/** Chests: the gold chest gives 50 gold, the key chest the 旧钥匙. */
	static void chest() throws Exception {
		enter("新游戏");
		int gold = w.gold;
		walk("86688866668");
		Host.press(53);
		assertEquals("得到金钱50", toast());
		settle();
		assertEquals(gold + 50, w.gold);
		assertEquals(0, count(3));
		walk("668");
		Host.press(53);
		assertEquals("得到旧钥匙1个", toast());
		settle();
		assertEquals(1, count(3));
	}

	/** Quests: the elder's quest is added, listed with its description in the menu's 任务, and completed with the key. */
	static void quests() throws Exception {
		enter("新游戏");
		walk("6");
		Host.press(53);
		line();
		choose("好的");
		assertEquals("增加新任务:\n#00cc33找回钥匙#", toast());
		settle();
		Host.press(-6);
		choose("任务");
		Host.waitFor("the quest list", new Host.Check() { public boolean done() { return top() instanceof Window && get(top(), "owner") instanceof TaskPanel; } });
		assertEquals("村长的旧钥匙在村子东边的宝箱里,找到后交给村长。", get(get(get(top(), "owner"), "detail"), "text"));
		Host.press(-7);
		settle();
		walk("8668886666668");
		Host.press(53);
		toast();
		settle();
		int gold = w.gold;
		walk("44444422242");
		Host.press(53);
		assertEquals("任务:#00cc33找回钥匙#完成", toast());
		line();
		toast();
		settle();
		assertNull(w.activeEvent);
		// Completing the only quest leaves both the active quest and the list null, not empty.
		assertNull(w.events);
		assertEquals(gold + 100, w.gold);
	}

	/** Followers: 小莲 joins, walks one tile behind the player, then goes home. */
	static void followers() throws Exception {
		enter("新游戏");
		walk("866888884");
		Host.press(53);
		choose("好");
		assertEquals("小莲的哥哥:小莲会跟在你身后。", line());
		settle();
		assertEquals(1, w.followers.length);
		assertTrue(w.followEnabled);
		walk("62");
		assertTile(5, 7);
		// The player is at 5,7 and the follower is at 5,8, one tile behind.
		assertEquals(5, w.followers[0].getTileX());
		assertEquals(8, w.followers[0].getTileY());
		walk("844");
		Host.press(53);
		choose("是");
		line();
		settle();
		assertEquals(0, w.followers.length);
		assertFalse(w.followEnabled);
	}

	/** Save, and continue: the clerk's 记录进度 saves; leaving the world, the title offers 继续游戏, which restores the world. */
	static void saveAndContinue() throws Exception {
		enter("新游戏");
		walk("8666662");
		Host.press(53);
		choose("记录进度");
		choose("保存");
		assertEquals("存档成功", toast());
		settle();
		// The bag snapshot is made as a string of three counts so it can be compared after
		// continuing.
		String party = party(), bag = count(103) + " " + count(105) + " " + count(4);
		enter("继续游戏");
		assertEquals(1, w.level.levelId);
		assertTile(7, 3);
		assertEquals(party, party());
		assertEquals(bag, count(103) + " " + count(105) + " " + count(4));
	}

	// ---- rules

	/**
	 * Script reader and branches: variables and quest ids past 127, comparisons >, ==, <; op 14's hit range and
	 * extra bytes past 127; nodes of no known type passed over in a parallel group, a random branch and a loop.
	 */
	static void scriptBranches() throws Exception {
		enter("新游戏");
		run(seq(op(12, 200, 5, 2),
				ifVar(200, 0, 4, op(12, 201, 1, 2)), ifVar(200, 2, 5, op(12, 202, 1, 2)), ifVar(200, 1, 5, op(12, 203, 1, 2)),
				quest(200, "甲", "乙")));
		// Variable 200 is set to 5, so 5 > 4 sets 201, 5 < 5 leaves 202 at 0, and 5 == 5 sets 203.
		assertEquals(1, w.getFlagByte(201));
		assertEquals(0, w.getFlagByte(202));
		assertEquals(1, w.getFlagByte(203));
		assertEquals(200, w.activeEvent.id);
		run(op(79, 200));
		assertNull("quest 200 completed", w.activeEvent);
		MapEntity villager = w.level.objectById(13);
		// The villager's current flags are packed into bits (1 visible, 2 passable, 4 active) and
		// passed to op 14, so it is given the flags it already has.
		int shown = (villager.visible ? 1 : 0) | (villager.passable ? 2 : 0) | (villager.active ? 4 : 0);
		// op casts 200 and 150 to negative bytes, and the assertion below shows they are read back
		// unsigned.
		run(op(14, 0, 13, shown, 0xFF, 0xFF, 0xFF, 0xFF, 4, 1, 3, 0, 0, 0, 0xFF, 0x0E, 200, 150, 7));
		assertEquals("hit range", "3,0", villager.hitRangeX + "," + villager.hitRangeY);
		assertEquals("extra bytes", "200 150 7", villager.extraA + " " + villager.extraB + " " + villager.extraC);
		// Each group puts op 99, a node of no known type, before setting its own variable, so all
		// three reading 1 shows each kind of group ran past it.
		run(seq(group(op(17), op(99), op(12, 205, 1, 2)), group(op(72, 100), op(99), group(op(19), op(12, 206, 1, 2))),
				group(op(76), op(99), ifVar(204, 1, 1, op(24)), op(12, 204, 1, 2))));
		assertEquals("1 1 1", w.getFlagByte(205) + " " + w.getFlagByte(206) + " " + w.getFlagByte(204));
	}

	/**
	 * Save round trip through the world (op 80/19, then continue): gold, quests, flags, recipe bits, the follower, the
	 * bestiary, the 训兽场, the respawn point, and the first map's state while the save is made on the second map.
	 */
	static void saveRoundTrip() throws Exception {
		enter("新游戏");
		byte[] b = beast(3, 2);
		// Six copies of one beast fill the party, which is checked as six beasts after continuing.
		run(seq(op(35, 20, 0), op(42, 1), seq(b, b, b, b, b, b), op(80, 3), op(80, 17), quest(7, "丙", "丁"),
				op(38, 0xFF, 0xFF, 0, 123, 0), op(6, 1, 3), op(12, 9, 9, 2), op(9, 0, 2, 0, 0, 2, 0, 5)));
		settle();
		while (((java.util.Vector)get(w, "storage")).size() < 128) w.storeBeast(GameData.findMonster(3).createWithLevel(2, 35));
		run(op(80, 19));
		settle();
		int gold = w.gold;
		enter("继续游戏");
		assertEquals(2, w.level.levelId);
		assertTile(2, 5);
		assertEquals(gold, w.gold);
		assertEquals("丙", w.activeEvent.title);
		assertEquals(9, w.getFlagByte(9));
		assertTrue(w.hasFlagBit(1));
		assertTrue(w.followEnabled);
		assertEquals(20, w.followers[0].id);
		assertNotNull("the follower drawn", w.followers[0].getPlayer());
		assertTrue(w.knows(GameData.findMonster(3)));
		assertEquals(6, w.beasts.length);
		assertEquals(128, ((java.util.Vector)get(w, "storage")).size());
		// The respawn map stays 1 even though the save is made on map 2.
		assertEquals(1, get(w, "respawnMap"));
		walk("884");
		assertEquals(1, w.level.levelId);
		// 3 is the facing the script above gave object 1 in the village before the save on map 2.
		assertEquals("the village as saved", 3, w.level.objectById(1).getFacing());
	}

	// ---- driving the game

	/** Leaves a running world; at the title chooses `choice` (a save must be offered for 继续游戏); waits for the world. */
	static void enter(final String choice) throws Exception {
		Host.start();
		final WorldScreen old = WorldScreen.instance;
		if (old != null) {
			old.exitRequested = true;
			Host.waitFor("the world left", new Host.Check() {
				public boolean done() throws Exception {
					if (WorldScreen.instance != old) return true;
					// Until the old world is gone, windows are closed with -7 and anything else is
					// pressed with 5.
					if (top() != old || !old.dialogs.isEmpty()) Host.press(top() instanceof Window ? -7 : 53);
					return false;
				}
			});
		}
		final boolean[] offered = {false};
		Host.waitFor("the world", new Host.Check() {
			public boolean done() throws Exception {
				if (WorldScreen.instance != null && WorldScreen.instance.level != null) return true;
				Object top = top();
				// Without an OptionDialog on top, the text is empty, so 53 moves the title screens
				// on.
				String text = top instanceof OptionDialog ? ((OptionDialog)top).getSelectedText() : "";
				offered[0] |= text.equals("继续游戏");
				// 56 is the key '8'. It moves off 继续游戏 when another choice is wanted; any other
				// option is taken with 53.
				Host.press(text.equals("继续游戏") && !choice.equals(text) ? 56 : 53);
				return false;
			}
		});
		// 继续游戏 must have been offered unless a new game was chosen.
		assertTrue("continue offered", offered[0] || choice.equals("新游戏"));
		w = WorldScreen.instance;
		settle();
	}

	/** Presses direction keys one by one, each step walked to its end (and what it sets off run through). */
	static void walk(String keys) throws Exception {
		for (int i = 0; i < keys.length(); ++i) {
			Host.press(keys.charAt(i));
			settle();
		}
	}

	/**
	 * Waits until the world is idle (no script, step or map change) on two looks a few frames apart, as a map is
	 * entered within one frame; speech boxes and toasts are closed with 5.
	 */
	static void settle() throws Exception {
		Host.waitFor("the world idle", new Host.Check() {
			Object idleOn;
			public boolean done() throws Exception {
				boolean idle = top() == w && w.dialogs.isEmpty() && get(w, "script") == null
						&& ((Integer)get(w, "stepLeft")).intValue() == 0 && ((Integer)get(w, "pendingMap")).intValue() < 0;
				if (top() instanceof MessageToast || !w.dialogs.isEmpty()) Host.press(53);
				// Idle only counts when seen twice on the same level. A map change in one frame
				// swaps w.level and resets the first look.
				if (idle && idleOn == w.level) return true;
				idleOn = idle ? w.level : null;
				return false;
			}
		});
	}

	static SpeechBubble bubble() throws Exception {
		Host.waitFor("a speech box", new Host.Check() { public boolean done() { return !w.dialogs.isEmpty(); } });
		return (SpeechBubble)w.dialogs.elementAt(0);
	}

	/** The speech box shown, as name:text, closed with 5. */
	static String line() throws Exception {
		final SpeechBubble b = bubble();
		Host.waitFor("the speech box to close", new Host.Check() {
			public boolean done() throws Exception {
				// This checks for this box only, since another box may already follow it.
				if (!w.dialogs.contains(b)) return true;
				Host.press(53);
				return false;
			}
		});
		// The fields are read after closing, because they stay on the box object.
		return get(b, "name") + ":" + get(b, "text");
	}

	static String toast() throws Exception {
		Host.waitFor("a toast", new Host.Check() { public boolean done() { return top() instanceof MessageToast; } });
		final Object t = top();
		Host.waitFor("the toast to close", new Host.Check() {
			public boolean done() throws Exception {
				if (top() != t) return true;
				Host.press(53);
				return false;
			}
		});
		return (String)get(t, "text");
	}

	/** Moves the cursor of the choice on top (an OptionDialog, or the menu's list) to `option` and takes it. */
	static void choose(final String option) throws Exception {
		Host.waitFor("a choice with " + option, new Host.Check() {
			public boolean done() throws Exception {
				Object top = top();
				if (top instanceof OptionDialog && !(((OptionDialog)top).getSelectedText().equals(option))) {
					Host.press(56);
				} else if (top instanceof Window && get(top, "owner") instanceof ListPanel) {
					String[] menu = (String[])get(WorldScreen.class, "MENU");
					// MENU holds the entry names, and the list's selected index picks one of them.
					if (menu[((ListPanel)get(top, "owner")).list.getSelectedIndex()].equals(option)) return true;
					Host.press(56);
				} else return top instanceof OptionDialog;
				return false;
			}
		});
		Host.press(53);
	}

	static void assertTile(int x, int y) {
		assertEquals("tile", x + "," + y, w.player.getTileX() + "," + w.player.getTileY());
	}

	static int count(int itemId) {
		// This searches item kinds 0 to 7 and returns the count of the first row with the id, or 0
		// if none has it.
		for (int kind = 0; kind < 8; ++kind) {
			java.util.Vector rows = w.getItemsByType(kind);
			for (int i = 0; i < rows.size(); ++i) {
				ListRow row = (ListRow)rows.elementAt(i);
				if (row.item.id == itemId) return row.count;
			}
		}
		return 0;
	}

	static String party() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < w.beasts.length; ++i) s.append(w.beasts[i].id).append('/').append(w.beasts[i].getLevel()).append(' ');
		return s.toString();
	}

	static Object top() {
		Stack screens = (Stack)get(Screen.class, "screens");
		return screens.isEmpty() ? null : screens.peek();
	}

	/** A field of o (or a static field when o is a Class), whatever its access. */
	static Object get(Object o, String name) {
		// For a Class, the field is read as static with a null receiver.
		Class c = o instanceof Class ? (Class)o : o.getClass();
		// Inherited fields are found by walking up the superclasses.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// the superclass may have it
			} catch (IllegalAccessException e) {
				throw new AssertionError(e.toString());
			}
		}
		throw new AssertionError("no field " + name);
	}

	// ---- scripts (SavedLevel.readNode), run by the world as a map script would be

	static void run(byte[] script) throws Exception {
		Field f = WorldScreen.class.getDeclaredField("script");
		f.setAccessible(true);
		// The world runs the parsed node in place of a map script, and settle waits until the
		// script field is null again.
		f.set(w, SavedLevel.readNode(new DataInputStream(new ByteArrayInputStream(script)), null));
		settle();
	}

	static byte[] op(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; ++i) b[i] = (byte)bytes[i];
		return b;
	}

	static byte[] seq(byte[]... kids) throws Exception {
		// A sequence is a group whose head is op 4.
		return group(op(4), kids);
	}

	/** a node of sub-nodes: its head (type and fields), the count, the sub-nodes */
	static byte[] group(byte[] head, byte[]... kids) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(head);
		// The child count is written as a 2-byte big-endian short.
		out.writeShort(kids.length);
		for (int i = 0; i < kids.length; ++i) out.write(kids[i]);
		return bytes.toByteArray();
	}

	/** op 16: if variable v (0 >, 1 ==, 2 <) value then body */
	static byte[] ifVar(int v, int cmp, int value, byte[] body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// After the op come the value as a 2-byte short and a body count of 1.
		out.write(op(16, 0, v, cmp));
		out.writeShort(value);
		out.writeShort(1);
		out.write(body);
		return bytes.toByteArray();
	}

	static byte[] quest(int id, String title, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(op(78, id, 1));
		// writeUTF puts a 2-byte length before each string.
		out.writeUTF(title);
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	/** op 36: a beast of the species at the level joins, random growth */
	static byte[] beast(int species, int level) {
		// The two 0xFF bytes ask for random growth.
		return op(36, 0, species, level, 0xFF, 0xFF);
	}
}
