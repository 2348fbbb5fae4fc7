package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/** The battle jobs (map battles, scripted battle, battle round, win, capture, lose) played with the phone keys: battles started by an NPC's script or by touching monsters on map 2. */
final class BattleJobs {
	// Battle.shopMenu: 商店 物品 指令 捕捉 逃跑
	static final int SHOP = 0, ITEM = 1, ORDER = 2, CAPTURE = 3, FLEE = 4;

	/** Scripted battle won, battle round and win: skills hit, the reward is shared, a level-up teaches 火球, a second beast evolves. */
	static void scriptedBattleWon() throws Exception {
		final WorldScreen w = world();
		party(w, 4);
		w.addNewBeast(1, 5, 35);                                // a second 小火狐, level 5
		Monster first = w.beasts[0], second = w.beasts[1];
		int gold = w.gold, fatigue1 = first.expNeeded - 1, max1 = first.expNeeded;
		first.exp = fatigue1;                                // one point short of the next level
		second.exp = second.expNeeded - 1;
		talk(w, 1, 3, 4, 56);                                    // the fighter at (3,5)
		Battle b = wheel();
		// A copy of the array, so entries the battle changes later don't affect the exp sum; the
		// Monsters are shared, so foes[0].hp still shows the damage.
		Monster[] foes = (Monster[]) ((Monster[]) get(b, "enemyFighters")).clone();
		int exp = 0, hp = foes[0].hp;
		// Empty foe slots are skipped; exp is the whole group's reward before it is shared.
		for (int i = 0; i < foes.length; i++) if (foes[i] != null) exp += foes[i].getExpReward();
		order(b, 0);
		assertTrue("撞击 hits", foes[0].hp < hp);
		while (b.battleState != 1) order(b, 0);
		String toasts = finish(b);
		assertEquals("gold of mg.dat group 1", gold + 10, w.gold);
		// The party of two splits the reward, and one point short means exactly one level-up with
		// the rest carried over: need 50, exp 49, reward 20 gives 49 + 10 - 50 = 9.
		assertEquals("exp shared by the party", fatigue1 + exp / 2 - max1, first.exp);
		assertEquals(5, first.getLevel());
		assertTrue(first.getSkills().contains(GameData.getSkill(11)));
		assertTrue(toasts, toasts.indexOf("习得") >= 0 && toasts.indexOf("进化成") >= 0);
		// The second beast goes from level 5 to 6, the level at which 小火狐 evolves.
		assertEquals("evolved", 2, second.template.kind);
		assertEquals("烈焰狐", second.name);
		// The script resumes only after the battle, so its win branch sets the flag once the world
		// runs again.
		idle(w);
		assertEquals("the script's win branch", 1, w.getFlagByte(3));
	}

	/** Win confirmed at once: a level-30 party gains no exp, and 5 on the first coin of the fighter's 10 still pays them all. */
	static void winConfirmedAtOnce() throws Exception {
		final WorldScreen w = world();
		party(w, 30);
		strong(w);
		final int gold = w.gold;
		talk(w, 1, 3, 4, 56);
		Battle b = wheel();
		while (b.battleState != 1) order(b, 0);
		// Gold is paid a coin at a time; pressing 5 after the first coin checks that leaving early
		// still pays the rest.
		Host.waitFor("the first coin", new Host.Check() { public boolean done() { return w.gold > gold; } });
		Host.press(53);
		Host.waitFor("all the gold, or the victory left", new Host.Check() { public boolean done() throws Exception {
			// Stops on any of the three outcomes, so a short payment fails at the assertion below
			// rather than as a timeout.
			return w.gold == gold + 10 || battle() == null || top() instanceof MessageToast;
		} });
		assertEquals(gold + 10, w.gold);
		finish(b);
	}

	/** Battle round: an item heals, the shop opens, a flight fails and then works; scripted battle: the lose branch. */
	static void roundCommands() throws Exception {
		WorldScreen w = world();
		party(w, 4);
		w.addItemById(103, 1);
		strong(w);
		Monster m = w.beasts[0];
		// Low enough that a heal of 50 can't be capped by max HP.
		m.hp = 10;
		int potions = count(w, 1, 103);
		talk(w, 1, 3, 4, 56);
		Battle b = wheel();
		choose(b, ITEM);
		await("the item list", ItemPicker.class);
		Host.press(53);                                          // 回复药
		target(b);
		wheel();
		assertEquals(potions - 1, count(w, 1, 103));
		// 10 + 50 = 60; the lower bound leaves room for hits taken in the rest of the round.
		assertTrue("healed by 50: " + m.hp, m.hp >= 56);
		choose(b, SHOP);
		await("the battle shop", ShopPanel.class);
		// -7 is the right soft key; it closes the shop and returns to the wheel.
		Host.press(-7);
		await("the wheel again", BattleItemWheel.class);
		try {
			GameUtil.random = fixed(99);                         // rolls above the flee chance of 50
			choose(b, FLEE);
			assertEquals("逃跑失败", text(await("the flee toast", MessageToast.class)));
			wheel();
			// 0 is below any positive flee chance.
			GameUtil.random = fixed(0);
			choose(b, FLEE);
			assertEquals("逃跑成功", text(await("the flee toast", MessageToast.class)));
		} finally {
			// Restored even on failure, so later tests don't run with a fixed roll.
			GameUtil.random = new Random();
		}
		Host.waitFor("the map", new Host.Check() { public boolean done() throws Exception { return battle() == null; } });
		String said = idle(w);
		// A successful flight leaves the battle in state 3, which the script takes as its lose
		// branch.
		assertEquals(3, b.battleState);
		assertTrue("the script's lose branch: " + said, said.indexOf("再去练练吧") >= 0);
	}

	/** Map battles and capture: the roaming monster of map 2 comes to the player; caught, it joins; beaten, it comes back; then the timed challenge. */
	static void mapBattlesAndCapture() throws Exception {
		final WorldScreen w = world();
		party(w, 5);                                             // knows 火球
		strong(w);
		w.addItemById(105, 1);
		int beasts = w.beasts.length, nets = count(w, 2, 105);
		Battle b = roamer(w);
		MapEntity roamer = w.level.objectById(2);
		Monster foe = ((Monster[]) get(b, "enemyFighters"))[0];
		capture(b);
		String toasts = finish(b);
		assertEquals("one net used (one more may be won)", nets - 1 + (toasts.indexOf("得到:捕兽网") >= 0 ? 1 : 0), count(w, 2, 105));
		assertTrue(toasts, toasts.indexOf("捕捉" + foe.name + "成功!") >= 0);
		assertEquals(beasts + 1, w.beasts.length);
		assertSame(foe, w.beasts[beasts]);
		// The roaming monster is hidden while it is away, and comes back later (the last step of
		// this test).
		assertFalse("beaten, it is gone", roamer.visible);
		Host.waitFor("the timed challenge", new Host.Check() { public boolean done() throws Exception { return get(w.level, "timerText") != null; } });
		LevelMap level = w.level;
		RichText timer = (RichText) get(level, "timerText");
		assertEquals("金甲兽", timer.getItem(0).values[0]);
		assertEquals("出现!剩余时间", timer.getItem(1).values[0]);
		MapEntity rare = (MapEntity) get(level, "challenger");
		place(w, 2, 1, 8);                                       // far away: the compass points at it
		Host.waitFor("the compass", new Host.Check() { public boolean done() { return GameData.compassLayer.x >= 0 && GameData.compassLayer.y >= 0; } });
		place(w, 2, rare.getTileX(), rare.getTileY() + 2);
		Host.press(50);                                          // one step up touches it
		b = wheel();
		assertEquals("岩龟", ((Monster[]) get(b, "enemyFighters"))[0].name);
		int mp = w.beasts[0].mp;
		order(b, 1);
		// 火球 is skill 1, and only the first member is checked.
		assertEquals("火球 costs 5 MP", mp - 5, w.beasts[0].mp);
		while (b.battleState != 1) order(b, 1);
		finish(b);
		// The challenge ends as soon as its monster is beaten, before the next one is timed.
		assertNull("the challenge is over", get(w.level, "timerText"));
		Host.waitFor("the next challenge", new Host.Check() { public boolean done() throws Exception { return get(w.level, "timerText") != null; } });
		assertNotNull("the challenger is drawn", ((MapEntity) get(w.level, "challenger")).getPlayer());
		place(w, 2, 2, 8);                                       // out of the roaming monster's reach
		Host.waitFor("the roaming monster back", new Host.Check() { public boolean done() { return w.level.objectById(2).visible; } });
	}

	/** Capture with six beasts carried: the menu after the battle; 替换 puts the new beast in the first slot. */
	static void captureWithFullParty() throws Exception {
		WorldScreen w = world();
		party(w, 4);
		while (w.beasts.length < 6) w.addNewBeast(3, 2, 35);
		strong(w);
		w.addItemById(105, 1);
		Battle b = roamer(w);
		Monster foe = ((Monster[]) get(b, "enemyFighters"))[0];
		capture(b);
		// Presses 5 only while the menu is not up, so the menu itself never receives a stray
		// press.
		Host.waitFor("the full-party menu", new Host.Check() { public boolean done() throws Exception {
			if (top() instanceof OptionDialog) return true;
			Host.press(53);                                      // the victory screen, then the toasts
			return false;
		} });
		// Two steps down reach the third option, 替换.
		Host.press(56);
		Host.press(56);
		Host.press(53);                                          // 替换
		await("the carried beasts", PetMenu.class);
		Host.press(53);
		await("the confirmation", OptionDialog.class);
		Host.press(53);                                          // 替换<first>
		idle(w);
		assertEquals(6, w.beasts.length);
		assertSame(foe, w.beasts[0]);
		// Three beasts are active both before and after; the newcomer takes the active place of
		// the beast it replaced.
		assertTrue("the newcomer fights in the place of the beast it replaced", foe.inParty && w.countActiveBeasts() == 3);
		place(w, 2, 2, 8);
	}

	/** Lose: a lost map battle sends the player back to the village; the bandit's must-win battle lost ends the game. */
	static void battlesLost() throws Exception {
		final WorldScreen w = world();
		party(w, 4);
		// No defense and 1 HP, so the first enemy hit ends the battle in a loss.
		w.beasts[0].defense = 0;
		w.beasts[0].hp = 1;
		Battle b = roamer(w);
		rest(b, WorldScreen.class);
		assertEquals("战斗失败!", get(b, "bannerText"));
		// A lost map battle puts the player on map 1 at (2,2).
		Host.waitFor("the village", new Host.Check() { public boolean done() { return w.level.levelId == 1 && w.player.getTileX() == 2 && w.player.getTileY() == 2; } });
		assertEquals("every beast keeps 1 HP", 1, w.beasts[0].hp);
		talk(w, 2, 7, 8, 54);                                    // 山贼头目 at (8,8); 5 picks 决一死战
		b = wheel();
		rest(b, TextBox.class);
		// State 2 is the loss; this battle's loss is fatal, so a text box follows, not the map.
		assertEquals(2, b.battleState);
		assertEquals("战斗失败!", get(b, "bannerText"));
		String[] lines = (String[]) get(top(), "lines");
		assertTrue(lines[0], lines[0].startsWith("出来混"));
		// A new WorldScreen instance shows that the game was restarted.
		Host.waitFor("a new start", new Host.Check() { public boolean done() { return WorldScreen.instance != null && WorldScreen.instance != w; } });
	}

	/** Every member rests each round until the battle is over and a screen of the kind `after` is on top. */
	static void rest(Battle b, Class after) throws Exception {
		while (battle() != null || !after.isInstance(top())) {
			// Only the wheel of a running battle is answered; after the battle a wheel can't be on
			// top.
			if (top() instanceof BattleItemWheel && battle() != null) choose(b, ORDER);
			else if (panel() instanceof BattleMenu) {
				// 休息 is listed after the skills, so one press down per skill moves past them all.
				for (int i = ((Vector) get(panel(), "skills")).size(); i > 0; i--) Host.press(56);
				Host.press(53);                                  // 休息
			}
			Thread.sleep(100);
		}
	}

	//------------------------------------------------------------------ the rules (BattleRulesTest)

	/** Skill.damage: (attack * power% - defense / 2) * 90..110%, badge attack %, 相克 x1.5, 相生 /2, critical x2, at least 1. */
	static void damageAndCritical() throws Exception {
		Host.newGame();
		Monster fox = GameData.findMonster(1).createWithLevel(1, 35), wood = GameData.findMonster(4).createWithLevel(1, 35);
		Skill hit = GameData.getSkill(10), water = new Skill();
		water.element = 4;                                       // 水 overcomes 火 (the fox), feeds 木
		fox.attack = 100;
		fox.defense = 40;
		wood.defense = 40;
		// (100 * 100% - 40 / 2) * 90% = 72; the roll 0 picks the low end of the 90..110% range.
		assertEquals(72, hit.damage(fox, wood, false, fixed(0), null));
		// The roll 20 picks 110%: 80 * 110% = 88.
		assertEquals(88, hit.damage(fox, wood, false, fixed(20), null));
		// A critical hit doubles it: 72 * 2 = 144.
		assertEquals(144, hit.damage(fox, wood, true, fixed(0), null));
		// The second bonus is attack +10%: (110 - 20) * 90% = 81.
		assertEquals(81, hit.damage(fox, wood, false, fixed(0), new int[] {0, 10, 0, 0}));
		// Water against the fire fox: 72 * 1.5 = 108.
		assertEquals(108, water.damage(fox, fox, false, fixed(0), null));
		// Water feeding wood halves it: 72 / 2 = 36.
		assertEquals(36, water.damage(fox, wood, false, fixed(0), null));
		wood.defense = 1000;
		// A negative result is raised to the minimum of 1.
		assertEquals(1, hit.damage(fox, wood, false, fixed(0), null));
		// A healing skill returns a negative amount.
		assertEquals("治愈 heals 30% of max HP", -(wood.maxHp * 30 / 100), GameData.getSkill(12).damage(fox, wood, false, fixed(0), null));
		fox.setAffinity(10000);                                  // critical: (affinity% - 80) / 2 percent
		// Affinity 10000 is 100%, so (100 - 80) / 2 = 10%: rolls 0..9 are critical and 10 is not.
		assertTrue(fox.rollCritical(fixed(9)));
		assertFalse(fox.rollCritical(fixed(10)));
		fox.setAffinity(8000);
		// At 80% the chance is (80 - 80) / 2 = 0, so even a roll of 0 misses.
		assertFalse(fox.rollCritical(fixed(0)));
	}

	/** EvadeEffect: caught when a roll of 10000 is below (captureRate + chance) * (110 - HP%), plus the badges' capture %. */
	static void captureOdds() throws Exception {
		WorldScreen w = Host.newGame();
		EvadeEffect net = (EvadeEffect) GameData.findById(105);  // chance 60; 木精's captureRate is 30
		Monster wild = GameData.findMonster(4).createWithLevel(2, 35);
		try {
			// Full HP: (30 + 60) * (110 - 100) = 900, so 899 catches (-14) and 900 fails (-16).
			assertEquals(-14, roll(net, wild, 899));
			assertEquals(-16, roll(net, wild, 900));
			// Max HP 100 makes the HP% exact: 10 HP is 10%.
			wild.maxHp = 100;
			wild.hp = 10;
			// (30 + 60) * (110 - 10) = 9000.
			assertEquals(-14, roll(net, wild, 8999));
			assertEquals(-16, roll(net, wild, 9000));
			wild.hp = 100;
			w.player.totalCapture = 5;
			// A capture bonus of 5% raises 900 to 945.
			assertEquals(-14, roll(net, wild, 944));
			assertEquals(-16, roll(net, wild, 945));
		} finally {
			// The player's bonus is reset even on failure, so later tests start without it.
			w.player.totalCapture = 0;
			GameUtil.random = new Random();
		}
	}

	static int roll(EvadeEffect net, Monster target, int r) {
		// Leaves GameUtil.random fixed; captureOdds puts a real Random back in its finally.
		GameUtil.random = fixed(r);
		return target.tryCapture(net, null);
	}

	/** Battle.queueAction: the fastest acts first, each side with its own speed bonus (the badges for the player's side). */
	static void speedOrder() throws Exception {
		WorldScreen w = Host.newGame();
		Monster mine = GameData.findMonster(1).createWithLevel(1, 35), foe = GameData.findMonster(4).createWithLevel(1, 35);
		mine.agility = 100;
		foe.agility = 104;
		try {
			w.player.totalSpeed = 5;                             // a badge's speed +5%: 105
			// 100 * 105% = 105 beats 104, whichever side is queued first.
			assertSame(mine, first(mine, foe, false));
			assertSame(mine, first(mine, foe, true));
			w.player.totalSpeed = 0;
			// Without the bonus, 104 beats 100 in either queue order.
			assertSame(foe, first(mine, foe, false));
			assertSame(foe, first(mine, foe, true));
		} finally {
			w.player.totalSpeed = 0;
		}
	}

	static Monster first(Monster mine, Monster foe, boolean foeFirst) throws Exception {
		Battle b = new Battle(new Monster[] {foe}, "", null, 1, 1, true, true, new Monster[] {mine}, "", null, true, 1L);
		Field queue = Battle.class.getDeclaredField("actionQueue");
		queue.setAccessible(true);
		// The queue is given two slots by hand because this battle is never shown.
		queue.set(b, new ControlCheck[2]);
		b.queueAction(new ControlCheck(b, foeFirst ? foe : mine, null, null));
		b.queueAction(new ControlCheck(b, foeFirst ? mine : foe, null, null));
		return ((ControlCheck[]) queue.get(b))[0].target;
	}

	/** Monster.levelUp: exp carried over, next level 10% dearer, healed, a skill every 5 levels, evolution at the species' level. */
	static void levelUpAndEvolution() throws Exception {
		Host.newGame();
		Monster m = GameData.findMonster(1).createWithLevel(4, 35);
		int need = m.expNeeded, hp = m.maxHp;
		m.exp = need + 3;
		m.hp = 1;
		int[] up = m.levelUp();
		assertEquals(5, m.getLevel());
		assertEquals(3, m.exp);
		// The next level costs 10% more: 50 would become 55.
		assertEquals(need * 11 / 10, m.expNeeded);
		assertTrue(up[0] >= 1);
		assertEquals(hp + up[0], m.maxHp);
		assertEquals(m.maxHp, m.hp);
		// up[8] holds the skill learned at level 5 (11, 火球); up[9] is -1 when there is no
		// evolution.
		assertEquals(11, up[8]);
		assertTrue(m.getSkills().contains(GameData.getSkill(11)));
		assertEquals(-1, up[9]);
		int attack = m.attack;
		up = m.levelUp();                                        // level 6: 小火狐 evolves
		assertEquals(2, up[9]);
		assertEquals("烈焰狐", m.name);
		assertEquals(2, m.template.kind);
		// Evolution starts the new form again at level 1.
		assertEquals(1, m.getLevel());
		// The evolved attack is the mean of the old attack and up[2].
		assertEquals((attack + up[2]) / 2, m.attack);
		m.setLevel(30);
		assertNull("level 30 is the last", m.levelUp());
	}

	//------------------------------------------------------------------ driving

	/** The current world, on its map with no script running; a new game the first time. */
	static WorldScreen world() throws Exception {
		Host.newGame();
		idle(WorldScreen.instance);
		return WorldScreen.instance;
	}

	/** Presses 5 through speech and boxes until the world runs no script (or a battle starts); returns the speech seen. */
	static String idle(final WorldScreen w) throws Exception {
		final String[] said = {""};
		Host.waitFor("the world at rest", new Host.Check() { public boolean done() throws Exception {
			// && binds tighter than ||: the world is at rest, or a battle has started.
			if (top() == w && get(w, "script") == null && w.dialogs.isEmpty() || battle() != null) return true;
			// Speech is recorded before the press that closes it.
			if (!w.dialogs.isEmpty()) said[0] += get(w.dialogs.elementAt(0), "text");
			if (!w.dialogs.isEmpty() || top() != w) Host.press(53);
			return false;
		} });
		return said[0];
	}

	/** A party of 小火狐 of these levels, given by op 36's call. */
	static void party(WorldScreen w, int level) {
		// Replaces the whole party with one beast.
		w.beasts = new Monster[0];
		w.addNewBeast(1, level, 35);
	}

	/** The world's own map change, to a tile; the map's first greeting is closed. */
	static void place(final WorldScreen w, final int map, final int x, final int y) throws Exception {
		// Waits for any running script first, then closes the new map's greeting.
		idle(w);
		w.setSpawnPoint(map, x, y);
		Host.waitFor("map " + map, new Host.Check() { public boolean done() { return w.level.levelId == map && w.player.getTileX() == x && w.player.getTileY() == y; } });
		idle(w);
	}

	/** Waits on map 2 in the roaming monster's home until it is there and comes to fight. */
	static Battle roamer(final WorldScreen w) throws Exception {
		place(w, 2, 5, 4);
		// Returns as soon as the monster shows up or a battle has already started.
		Host.waitFor("the roaming monster", new Host.Check() { public boolean done() throws Exception { return w.level.objectById(2).visible || battle() != null; } });
		return wheel();
	}

	/** Stands at (x,y), turns with the key dir towards the NPC there and presses 5, then 5 through its first line or choice. */
	static void talk(final WorldScreen w, int map, int x, int y, int dir) throws Exception {
		place(w, map, x, y);
		Host.press(dir);
		Host.press(53);
		Host.waitFor("its first line", new Host.Check() { public boolean done() throws Exception { return !w.dialogs.isEmpty() || top() instanceof OptionDialog; } });
		Host.press(53);
	}

	/**
	 * The last wheel seen; wheel() and roundEnd() wait for a different one, so a round's wheel is
	 * never taken twice.
	 */
	static Object lastWheel;

	/** Waits for the battle wheel of a new round. */
	static Battle wheel() throws Exception {
		Host.waitFor("the battle wheel", new Host.Check() { public boolean done() throws Exception { return top() instanceof BattleItemWheel && top() != lastWheel; } });
		lastWheel = top();
		return battle();
	}

	/** Turns the wheel to an entry and presses 5. */
	static void choose(Battle b, int entry) throws Exception {
		int at = ((Integer) get(top(), "selected")).intValue();
		// 54 moves the wheel right and 52 moves it left.
		for (; at < entry; at++) Host.press(54);
		for (; at > entry; at--) Host.press(52);
		Host.press(53);
	}

	/** 指令: every member uses skill `skill` (or its last) on the first target; then the round plays until the wheel or the victory. */
	static void order(final Battle b, int skill) throws Exception {
		choose(b, ORDER);
		while (true) {
			final Monster hero = (Monster) get(await("a member's skills", BattleMenu.class), "hero");
			// Clamped to the member's last skill, so a member with fewer skills uses its last one.
			for (int i = Math.min(skill, hero.getSkills().size() - 1); i > 0; i--) Host.press(56);
			Host.press(53);
			target(b);
			Host.waitFor("the next member or the round", new Host.Check() { public boolean done() throws Exception {
				// A selectedIndex below 0 means every member has its order; a menu for another
				// hero means the next member's turn.
				return ((Integer) get(b, "selectedIndex")).intValue() < 0 || panel() instanceof BattleMenu && get(panel(), "hero") != hero;
			} });
			if (((Integer) get(b, "selectedIndex")).intValue() < 0) break;
		}
		roundEnd(b);
	}

	/** Confirms the first target once the target arrow is up. */
	static void target(final Battle b) throws Exception {
		Host.waitFor("the target arrow", new Host.Check() { public boolean done() throws Exception { String t = (String) get(b, "bannerText"); return t != null && t.indexOf("[ ") >= 0; } });
		Host.press(53);
	}

	/** 捕捉 with the first capture item, a roll that always catches. */
	static void capture(Battle b) throws Exception {
		try {
			GameUtil.random = fixed(0);
			choose(b, CAPTURE);
			await("the capture items", ItemPicker.class);
			Host.press(53);
			target(b);
			roundEnd(b);
		} finally {
			GameUtil.random = new Random();
		}
	}

	static void roundEnd(final Battle b) throws Exception {
		// State 1 is the victory; otherwise the round ends when a new wheel appears.
		Host.waitFor("the round's end", new Host.Check() { public boolean done() throws Exception { return b.battleState == 1 || top() instanceof BattleItemWheel && top() != lastWheel; } });
		lastWheel = top();
	}

	/**
	 * Closes the victory's toasts with 5 and, once nothing has changed for longer than a level-up card or an
	 * evolution takes, presses 5 to leave the victory screen; returns the toasts' texts.
	 */
	static String finish(Battle b) throws Exception {
		final StringBuffer seen = new StringBuffer();
		final long[] still = {System.currentTimeMillis()};
		// Each member's species is recorded before the victory, so an evolution can be seen as a
		// change of template.
		final Monster[] party = (Monster[]) get(b, "partyFighters");
		final SpiritData[] kinds = new SpiritData[party.length];
		for (int i = 0; i < party.length; i++) kinds[i] = party[i].template;
		// An overall limit of 60 s, since several 8 s pauses can add up past Host.waitFor's 20 s.
		long end = System.currentTimeMillis() + 60000;
		for (Host.Check c = new Host.Check() { public boolean done() throws Exception {
			Object t = top();
			if (battle() == null) return true;
			if (t instanceof MessageToast) {
				seen.append(text(t)).append('|');
				Host.press(53);
				still[0] = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - still[0] > 8000 && evolved(party, kinds) <= count(seen.toString(), "进化成")) {
				Host.press(53);
				still[0] = System.currentTimeMillis();
			}
			return false;
		} }; !c.done(); Thread.sleep(100)) assertTrue("the end of the battle", System.currentTimeMillis() < end);
		return seen.toString();
	}

	static int evolved(Monster[] party, SpiritData[] kinds) {
		int n = 0;
		for (int i = 0; i < party.length; i++) if (party[i].template != kinds[i]) n++;
		return n;
	}

	static int count(String s, String part) {
		int n = 0;
		// Overlapping matches are counted too, because the search resumes one character on.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
		return n;
	}

	//------------------------------------------------------------------ looking

	static Object get(Object o, String name) throws Exception {
		// A Class reads a static field; superclasses are searched for inherited fields.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object top() throws Exception {
		Stack s = (Stack) get(Screen.class, "screens");
		// Locks the screen stack, since it is also pushed and popped outside the test thread.
		synchronized (s) {
			return s.isEmpty() ? null : s.peek();
		}
	}

	/** The panel of the topmost window, or the topmost screen. */
	static Object panel() throws Exception {
		Object t = top();
		return t instanceof Window ? get(t, "owner") : t;
	}

	static Battle battle() throws Exception {
		Stack s = (Stack) get(Screen.class, "screens");
		synchronized (s) {
			// A battle anywhere on the stack counts, even under windows and toasts.
			for (int i = 0; i < s.size(); i++) if (s.elementAt(i) instanceof Battle) return (Battle) s.elementAt(i);
		}
		return null;
	}

	/** Waits until the topmost screen (or window panel) is of a kind; returns it. */
	static Object await(String what, final Class kind) throws Exception {
		final Object[] found = new Object[1];
		Host.waitFor(what, new Host.Check() { public boolean done() throws Exception { found[0] = panel(); return kind.isInstance(found[0]); } });
		return found[0];
	}

	static String text(Object toast) throws Exception {
		return (String) get(toast, "text");
	}

	static int count(WorldScreen w, int kind, int id) {
		Vector rows = w.getItemsByType(kind);
		// 0 when the item isn't carried.
		for (int i = 0; i < rows.size(); i++) if (((ListRow) rows.elementAt(i)).item.id == id) return ((ListRow) rows.elementAt(i)).count;
		return 0;
	}

	/** Beasts that win every exchange (a setup: these tests are about the battle's course, not its balance). */
	static void strong(WorldScreen w) {
		for (int i = 0; i < w.beasts.length; i++) {
			w.beasts[i].attack = 999;
			w.beasts[i].defense = 999;
			// Also heals each beast to full, so it starts a battle at full strength.
			w.beasts[i].hp = w.beasts[i].maxHp;
		}
	}

	/** A Random whose GameUtil.nextInt(r, n) is v for every n > v. */
	static Random fixed(final int v) {
		// Only nextInt() is overridden; the other Random methods still give random values.
		return new Random() { public int nextInt() { return v << 1; } };
	}
}
