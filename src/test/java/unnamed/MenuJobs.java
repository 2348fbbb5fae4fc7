package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

/** The menu jobs (pets, bestiary, synthesis, items, equip, shop, paid gates), driven by keys on the running game. */
final class MenuJobs {
	/**
	 * The digit keys are sent as their character codes ('2', '4', '6', '8', '5', '7'); -6 and -7
	 * are the left and right soft keys.
	 */
	static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, SEVEN = 55, MENU = -6, BACK = -7;
	static WorldScreen world;

	// ------------------------------------------------------------------ helpers

	static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// Thrown only after the root class has been searched too.
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	/** The screen on top, or the panel of the window on top. */
	static Object top() throws Exception {
		Screen s = Screen.current();
		return s instanceof Window ? get(s, "owner") : s;
	}

	/** Presses key until what is on top is a c (no press when it already is). */
	static Object until(final Class c, final int key) throws Exception {
		Host.waitFor(c.getName(), new Host.Check() {
			public boolean done() throws Exception {
				if (c.isInstance(top())) return true;
				Host.press(key);
				return false;
			}
		});
		return top();
	}

	static void keys(int... ks) throws Exception {
		for (int i = 0; i < ks.length; i++) Host.press(ks[i]);
	}

	/** The text of the toast the last keys brought up; 5 closes it. */
	static String toast(int... ks) throws Exception {
		keys(ks);
		Host.waitFor("a toast", new Host.Check() { public boolean done() { return Screen.current() instanceof MessageToast; } });
		String text = (String) get(Screen.current(), "text");
		Host.press(FIRE);
		return text;
	}

	/** A new game past its start script, nothing open, the player free on the map. */
	static void ready() throws Exception {
		if (WorldScreen.instance == null) Host.newGame();
		Host.waitFor("the free map", new Host.Check() {
			public boolean done() throws Exception {
				WorldScreen w = WorldScreen.instance;
				// Flag byte 0 set to 1 marks the start script as done.
				if (w != null && w.getFlagByte(0) == 1 && get(w, "script") == null && Screen.current() == w) return true;
				Screen s = Screen.current();
				// Windows and dialogs are closed with back, and speech is stepped with 5.
				Host.press(s instanceof Window || s instanceof OptionDialog ? BACK : FIRE);
				return false;
			}
		});
		world = WorldScreen.instance;
	}

	/** The player stands on tile (x, y) looking dir (Actor facings: 0 right, 1 left, 2 down, 3 up). */
	static void stand(int x, int y, int dir) throws Exception {
		// A tile is 24 pixels; the short sleep lets the game loop pick up the new position.
		world.player.x = x * 24;
		world.player.y = y * 24;
		world.player.setFacing(dir);
		Thread.sleep(100);
	}

	static int count(int itemId) {
		Vector rows = world.getItemsByType(GameData.findById(itemId).kind);
		for (int i = 0; i < rows.size(); i++) {
			ListRow r = (ListRow) rows.elementAt(i);
			if (r.item.id == itemId) return r.count;
		}
		return 0;
	}

	static Monster join(int species, int level) {
		world.addNewBeast(species, level, 50);
		return world.beasts[world.beasts.length - 1];
	}

	/** Opens the left-soft-key menu and its row. */
	static Object menu(int row, Class panel) throws Exception {
		until(ListPanel.class, MENU);
		for (int i = 0; i < row; i++) Host.press(DOWN);
		return until(panel, FIRE);
	}

	// ------------------------------------------------------------------ 14 pets

	static void pets() throws Exception {
		ready();
		PetMenu list = (PetMenu) menu(0, PetMenu.class);
		assertSame(world.beasts[0], list.getSelected());
		PetPanel card = (PetPanel) until(PetPanel.class, FIRE);
		assertEquals(world.beasts[0].name + "-属性", card.label);
		Host.press(RIGHT);
		assertEquals(world.beasts[0].name + "-技能", card.label);
		TextPage skill = (TextPage) until(TextPage.class, FIRE);
		assertEquals("撞击", skill.label);
		ready();
	}

	// ------------------------------------------------------------------ 15 bestiary

	static void bestiary() throws Exception {
		ready();
		Monster frog = join(3, 2);
		// Only caught species are known: the frog just joined, and species 2 was never caught.
		assertTrue(world.knows(frog.template) && !world.knows(GameData.findMonster(2)));
		MenuPanel list = (MenuPanel) menu(3, MenuPanel.class);
		Host.press(DOWN);
		Host.press(FIRE);                                          // 2 烈焰狐 was never caught: no card
		assertSame(list, top());
		Host.press(UP);
		SpeciesPanel card = (SpeciesPanel) until(SpeciesPanel.class, FIRE);
		assertEquals("小火狐-资料", card.label);
		Host.press(DOWN);
		assertEquals("水蛙-资料", card.label);                      // 2 steps to the next known species
		Host.press(UP);
		assertEquals("小火狐-资料", card.label);
		Host.press(UP);                                            // wraps to the last known species
		IndexListItem[] all = world.getBestiary();
		int last = all.length - 1;
		while (!all[last].known) last--;
		assertEquals(all[last].info.name + "-资料", card.label);
		world.removeBeast(frog);
		ready();
	}

	// ------------------------------------------------------------------ 16 synthesis

	static void synthesis() throws Exception {
		ready();
		int carried = world.beasts.length;
		Monster frog = join(3, 5), sprite = join(4, 5);
		stand(6, 4, 2);                                            // above the breeder
		until(SynthesisScreen.class, FIRE);
		assertTrue(world.hasFlagBit(1));
		until(OptionDialog.class, FIRE);
		Host.press(DOWN);
		RecipePanel recipe = (RecipePanel) until(RecipePanel.class, FIRE);   // 查看
		assertEquals("岩龟(编号5)", recipe.label);
		until(SynthesisScreen.class, BACK);
		until(OptionDialog.class, FIRE);
		assertEquals("合成得到#00cc33岩龟#!", toast(FIRE));
		assertEquals(carried + 1, world.beasts.length);
		// Both parents are used up by the synthesis.
		assertEquals(-1, world.indexOfBeast(frog));
		assertEquals(-1, world.indexOfBeast(sprite));
		assertEquals(5, world.beasts[world.beasts.length - 1].id);
		// The child is removed so later jobs start with the same party.
		world.removeBeast(world.beasts[world.beasts.length - 1]);
		ready();
	}

	/** breedMonsters: only unlocked tiers, only the recipe's pair; the child averages growth and takes both parents' skills. */
	static void synthesisRules() throws Exception {
		ready();
		Monster frog = GameData.findMonster(3).createWithLevel(10, 40), sprite = GameData.findMonster(4).createWithLevel(10, 80);
		world.setFlagBit(1, false);
		// With flag bit 1 off, its tier is locked and breeding gives nothing.
		assertNull(GameData.breedMonsters(frog, sprite));
		world.setFlagBit(1, true);
		assertNull(GameData.breedMonsters(frog, frog));
		// The parents are given in the order opposite to the rejected pair; the recipe still
		// matches.
		Monster child = GameData.breedMonsters(sprite, frog);
		assertEquals(5, child.id);
		// The mean of the parents' growth: (40 + 80) / 2 = 60.
		assertEquals(60, child.getGrowth());
		Vector skills = child.getSkills();
		assertTrue(skills.containsAll(frog.getSkills()) && skills.containsAll(sprite.getSkills()));
		// species data without 岩龟: the recipe naming it is read as left out, and breeding finds none
		SpiritData[] all = GameData.monsters;
		Vector known = new Vector();
		// Drops every species of kind 5 (岩龟) from the data.
		for (int i = 0; i < all.length; i++) if (all[i].kind != 5) known.addElement(all[i]);
		GameData.monsters = new SpiritData[known.size()];
		known.copyInto(GameData.monsters);
		try {
			assertNull(GameData.breedMonsters(sprite, frog));
		} finally {
			// Put back even on failure, so the full species data is there for later jobs.
			GameData.monsters = all;
		}
	}

	// ------------------------------------------------------------------ 17 use items

	/** Uses item on the carried beast at index (scope 1) or on all (scope 2) through the bag; the toast it ends with. */
	static String use(int itemId, int beast) throws Exception {
		openRow(itemId);
		Host.press(FIRE);                                          // 使用
		for (int i = 0; i < beast; i++) Host.press(DOWN);
		String text = toast(FIRE);
		ready();
		return text;
	}

	/** The bag (恢复 tab) with the item's row chosen: its options 使用/丢弃/返回 open. */
	static void openRow(int itemId) throws Exception {
		Vector rows = world.getItemsByType(1);
		int row = 0;
		while (((ListRow) rows.elementAt(row)).item.id != itemId) row++;
		menu(1, ItemScreen.class);
		for (int i = 0; i < row; i++) Host.press(DOWN);
		until(OptionDialog.class, FIRE);
	}

	static void items() throws Exception {
		ready();
		Monster pet = world.beasts[0];
		world.addItemById(103, 1);
		int potions = count(103);
		pet.hp = 10;
		assertEquals("使用成功", use(103, 0));
		// 10 + 50 = 60.
		assertEquals(60, pet.hp);
		assertEquals(potions - 1, count(103));
	}

	/** A dead beast is refused unless the item revives; 全部 heals the living; 丢弃 drops the whole stack. */
	static void itemRules() throws Exception {
		ready();
		Monster pet = world.beasts[0], frog = join(3, 5);
		world.addItemById(103, 3);
		world.addItemById(104, 1);
		world.addItemById(106, 1);
		int potions = count(103);
		pet.hp = 0;
		assertEquals("无法对已死亡的神兽使用!", use(103, 0));
		assertEquals(0, pet.hp);
		assertEquals(potions, count(103));
		frog.hp = 1;
		assertEquals("使用成功", use(106, 0));
		assertEquals(0, pet.hp);
		// Item 106 heals the living only: the frog goes 1 + 30 = 31, and the dead pet stays at 0.
		assertEquals(31, frog.hp);
		assertEquals(0, count(106));
		assertEquals("使用成功", use(104, 0));
		// Item 104 revives the dead pet at half its max HP.
		assertEquals(pet.maxHp / 2, pet.hp);
		openRow(103);
		keys(DOWN, FIRE);                                          // 丢弃 the potions
		// At least three potions were carried, and dropping empties the whole row.
		assertEquals(0, count(103));
		world.removeBeast(frog);
		ready();
	}

	// ------------------------------------------------------------------ 18 equip

	static void equip() throws Exception {
		ready();
		// Makes sure a badge is carried, so the picker has one to offer.
		if (count(4) == 0) world.addItemById(4, 1);
		int badges = count(4);
		until(EquipScreen.class, SEVEN);
		until(ChoiceForm.class, MENU);
		until(OptionDialog.class, FIRE);
		until(ItemPicker.class, FIRE);                             // 装备
		until(ChoiceForm.class, FIRE);
		assertEquals(4, world.player.slots[0].id);
		// Equipping takes the badge out of the bag, and 卸下 puts it back.
		assertEquals(badges - 1, count(4));
		assertArrayEquals(new int[] {5, 10, 5, 5}, world.player.getBonuses());   // capture, attack, defense, speed
		until(OptionDialog.class, FIRE);
		keys(DOWN, FIRE);                                          // 卸下
		assertNull(world.player.slots[0]);
		assertEquals(badges, count(4));
		assertArrayEquals(new int[] {0, 0, 0, 0}, world.player.getBonuses());
		ready();
		// the bag's 徽章 tab: 装备 into slot 1
		menu(1, ItemScreen.class);
		Host.press(LEFT);
		until(OptionDialog.class, FIRE);
		keys(DOWN, FIRE);
		assertEquals("装备成功，请按快捷键7键到人物栏查看装备情况.", toast(FIRE));
		assertEquals(4, world.player.slots[0].id);
		world.player.unequipAt(0);
		ready();
	}

	/** The speed bonus ranks the party's beast before an equally fast foe in the battle's action queue. */
	static void equipSpeedInBattle() throws Exception {
		ready();
		if (count(4) == 0) world.addItemById(4, 1);
		Monster ours = world.beasts[0], foe = GameData.findMonster(3).create(5);
		foe.agility = ours.agility = 100;
		// With equal agility and no badge, the foe queued first acts first.
		assertSame(foe, firstToAct(ours, foe));
		world.player.equipAt((GearBonus) GameData.findById(4), 0);
		// The badge's speed bonus puts our beast ahead despite being queued second.
		assertSame(ours, firstToAct(ours, foe));
		world.player.unequipAt(0);
	}

	static Monster firstToAct(Monster ours, Monster foe) throws Exception {
		Battle b = new Battle(new Monster[] {foe}, "", null, 1, 1, true, true, new Monster[] {ours}, "", null, true, 0L);
		Field queue = Battle.class.getDeclaredField("actionQueue");   // as Battle.show() sets it
		queue.setAccessible(true);
		queue.set(b, new ControlCheck[2]);
		b.queueAction(new ControlCheck(b, foe, null, null));
		b.queueAction(new ControlCheck(b, ours, null, null));
		return ((ControlCheck[]) get(b, "actionQueue"))[0].target;
	}

	// ------------------------------------------------------------------ 19 shop

	static void shop() throws Exception {
		ready();
		// No gold, so the first purchase has to be refused.
		world.gold = 0;
		int potions = count(103);
		stand(5, 3, 3);                                            // below the merchant
		until(OptionDialog.class, FIRE);
		ShopPanel goods = (ShopPanel) until(ShopPanel.class, FIRE);   // 购买
		Host.press(FIRE);                                          // 购买金钱 (741): the stand-in answers unpaid
		assertSame(goods, top());
		assertEquals(0, world.gold);
		keys(DOWN, FIRE, RIGHT);                                   // one 回复药, 20
		assertEquals("金钱不够", toast(FIRE));
		assertEquals(potions, count(103));
		world.gold = 50;
		assertEquals("购买成功", toast(FIRE));
		// 50 - 20 = 30.
		assertEquals(30, world.gold);
		assertEquals(potions + 1, count(103));
		Host.press(BACK);
		until(OptionDialog.class, FIRE);
		keys(DOWN);
		SellPage sell = (SellPage) until(SellPage.class, FIRE);   // 卖出 the first row
		ListRow first = (ListRow) world.getItemsByType(1).elementAt(0);
		int n = first.count;
		// Items sell for half their price, rounded down.
		assertEquals("卖出" + first.item.label + ",得到" + first.item.price / 2 + "钱", toast(FIRE));
		assertEquals(30 + first.item.price / 2, world.gold);
		// The row fetched before the sale shows the new count, so the count is updated in place.
		assertEquals(n - 1, first.count);
		ready();
	}

	// ------------------------------------------------------------------ 23 paid gates

	static void paidGates() throws Exception {
		ready();
		// equip slot 2: 未开通, choosing it asks the stand-in and closes the chooser
		until(EquipScreen.class, SEVEN);
		until(ChoiceForm.class, MENU);
		// Slot 2 is listed as 未开通 until payment 7 is marked.
		assertEquals("未开通", EquipScreen.getEquipSlots()[0][1]);
		keys(DOWN, FIRE);
		// Choosing the closed slot closes the chooser, leaving the equip screen on top.
		assertTrue(top() instanceof EquipScreen);
		ShopScreen.markPaid(7);                                    // paid, the slot opens to 装备/卸下
		until(ChoiceForm.class, MENU);
		keys(DOWN);
		until(OptionDialog.class, FIRE);
		ready();
		// the paid chest stays shut
		int badges = count(4);
		stand(10, 8, 2);
		assertEquals("宝箱里的物品，都是非常宝贵的，大部分是商店中买不到的！", toast(FIRE));
		// The unpaid chest gives nothing.
		assertEquals(badges, count(4));
		ShopScreen.markPaid(4);
		assertEquals("得到力量徽章1个", toast(FIRE));
		assertEquals(badges + 1, count(4));
		ready();
		// op 49 takes its unpaid branch
		stand(9, 3, 3);
		Host.press(FIRE);
		Host.waitFor("the stranger's line", new Host.Check() { public boolean done() { return world.dialogs.size() > 0; } });
		assertEquals("以后再说吧。", get(world.dialogs.elementAt(0), "text"));
		ready();
		// a must-win battle lost: no paid revive, the game is over
		final WorldScreen lost = world;
		// Every beast at 0 HP, so the battle is lost as soon as it starts.
		for (int i = 0; i < world.beasts.length; i++) world.beasts[i].hp = 0;
		MapEntity foe = new MapEntity();
		foe.entityType = 2;
		foe.monsterGroup = 1;
		foe.flags = 1 | 5 << 16;                                   // backdrop 1; battle flags: can flee, capture, loss fatal
		world.interact(foe);
		Host.waitFor("the game over", new Host.Check() {
			public boolean done() throws Exception {
				if (lost.exitRequested) return true;
				Host.press(FIRE);
				return false;
			}
		});
		Monster[] party = lost.getParty();
		// After the game over, every party member is left with 1 HP.
		for (int i = 0; i < party.length; i++) assertEquals(1, party[i].hp);
	}
}
