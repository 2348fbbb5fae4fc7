/*
 * Holds the world's state and runs its per-frame loop. The constructor builds a new game or
 * restores a SaveData, then enters a map. Each frame, update gives priority in this order: a
 * queued encounter, a running script, a pending map change, an unfinished step, then new input.
 * Visited maps persist as serialized byte arrays, swapped in and out by enterMap, suspend and
 * resume. The party, bag, quests and followers are arrays grown and shrunk by copying. saveState
 * hands these arrays to SaveData and packs the stored beasts into bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

/**
 * The game world: the map with the player, the party, the bag, gold, script variables, quests,
 * followers and bestiary. One instance runs (Screen.run) until a script or a lost battle asks to
 * leave. Each map runs its script 0 when entered; talking to (5) or touching (group 2) an object
 * runs the script whose id is the object id, map monsters (entityType 2, 4) start a battle instead.
 */
public final class WorldScreen extends Screen {
	/**
	 * Set in the constructor and cleared in update when the world exits; other screens, such as
	 * SynthesisScreen, reach the world through it.
	 */
	public static WorldScreen instance = null;

	// new game: map 1, tile (2, 2); the map's script 0 gives the first beast (op 36)
	private static final int START_MAP = 1;
	/**
	 * START_X and START_Y are tile coordinates; the constructor multiplies them by the 24-pixel
	 * tile size, giving pixel (48, 48).
	 */
	private static final int START_X = 2;
	private static final int START_Y = 2;
	private static final int PLAYER_ID = 0;
	/**
	 * Number of bag slots; each slot holds one item stack of at most 99 (see roomFor).
	 */
	private static final int BAG_SIZE = 40;
	private static final String[] MENU = {"宠物", "物品", "任务", "图鉴"};

	public ItemData player = null;
	public ItemData[] followers = null;
	public boolean followEnabled = false;
	public LevelMap level = null;

	/**
	 * At most 6 carried beasts (addBeast); those with inParty set, up to 3, make up the party
	 * returned by getParty.
	 */
	public Monster[] beasts = new Monster[0];
	// beasts sent to the 训兽场
	private Vector storage = new Vector();
	private IndexListItem[] bestiary = null;
	/**
	 * A null slot is empty. removeSlot nulls a row instead of compacting the array, so the other
	 * stacks keep their positions.
	 */
	private ListRow[] bag = new ListRow[BAG_SIZE];
	public int gold = 0;

	/**
	 * Script byte variables indexed 0..255; setFlagByte and getFlagByte do no range check, so an
	 * id outside that range throws.
	 */
	private byte[] flags = new byte[256];
	/**
	 * Bit set written to the save as one byte, so only bits 0..7 are kept.
	 */
	private int flagBits = 0;
	public int eventCounter = 0;
	public ItemLabel activeEvent = null;
	public ItemLabel[] events = null;

	public boolean doubleExp = false;
	public boolean mode = false;
	public boolean slotsUnlocked = false;

	public Vector dialogs = new Vector();
	public Vector overlays = new Vector();
	public boolean exitRequested = false;

	// LevelMap.serialize() of every map visited, first byte = map id
	private Vector mapStates = new Vector();
	/**
	 * While non-null, the script gets each frame's key and the player cannot move.
	 */
	private SavedLevel script = null;
	/**
	 * Queued by interact and consumed at the start of the next update.
	 */
	private MapEntity encounter = null;
	/**
	 * Pixels left in the current one-tile step; 24 when a step starts.
	 */
	private int stepLeft = 0;
	/**
	 * -1 means no map change is pending; a pending map is entered on the first frame with no
	 * script running.
	 */
	private int pendingMap = -1;
	private int pendingX = 0;
	private int pendingY = 0;
	/**
	 * When >= 0, enterMap places the player on this object's tile instead of pendingX and
	 * pendingY.
	 */
	private int pendingObject = -1;
	/**
	 * -1 means no respawn point is set, so losing a non-fatal battle leaves the player where they
	 * are.
	 */
	private int respawnMap = -1;
	private int respawnX = 0;
	private int respawnY = 0;

	public WorldScreen(SaveData save) {
		super(2);
		// Both static links are set before enterMap runs the map's script 0, so that script finds
		// this world.
		instance = this;
		SavedLevel.gameState = this;
		int mapId = START_MAP;
		if(save == null) {
			this.player = new ItemData();
			this.player.id = PLAYER_ID;
			this.player.label = "主角";
			this.player.modelName = "a_r1";
			this.player.savedId = 1;
			this.player.x = START_X * 24;
			this.player.y = START_Y * 24;
			this.player.setFacing(2);
			// One entry per species, in GameData.monsters order, none of them known yet.
			this.bestiary = new IndexListItem[GameData.monsters.length];
			for(int i = 0; i < this.bestiary.length; ++i) {
				(this.bestiary[i] = new IndexListItem()).info = GameData.monsters[i];
			}
		} else {
			this.player = save.player;
			this.gold = save.gold;
			for(int i = 0; i < save.mapStates.length; ++i) {
				this.mapStates.addElement(save.mapStates[i]);
			}
			this.bag = save.bag;
			// Copies at most 256 bytes; if the saved array is shorter, the rest stays 0.
			System.arraycopy(save.flags, 0, this.flags, 0, Math.min(save.flags.length, this.flags.length));
			// Followers are rebuilt from only their model name and id; enterMap then moves them
			// onto the player.
			if(save.followers != null) {
				this.followEnabled = true;
				for(int i = 0; i < save.followers.length; ++i) {
					ItemData f = new ItemData();
					f.modelName = save.followers[i].modelName;
					f.id = save.followers[i].id;
					this.addFollower(f);
				}
			}
			if(save.heroes != null) {
				this.beasts = save.heroes;
			}
			this.activeEvent = save.event;
			this.events = save.events;
			this.flagBits = save.mode;
			this.bestiary = save.bestiary;
			this.player.stats = save.stats;
			this.eventCounter = save.eventCounter;
			this.slotsUnlocked = save.flagA;
			this.doubleExp = save.flagB;
			this.mode = save.flagC;
			this.respawnMap = save.respawnMap;
			this.respawnX = save.respawnX;
			this.respawnY = save.respawnY;
			if(save.extra != null) {
				// Stored beasts are encoded as a short count followed by that many Monster
				// records. An IOException stops reading and keeps the beasts read so far.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(save.extra));
				try {
					for(int n = in.readShort(); n > 0; --n) {
						this.storage.addElement(Monster.load(in));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mapId = save.level;
		}
		this.player.loadModel();
		this.player.playForState(false);
		// The saved pixel position is turned into a tile and back in enterMap, so it snaps to the
		// grid: x = 50 gives tile 2, which becomes pixel 48.
		this.enterMap(mapId, this.player.x / 24, this.player.y / 24, -1);
	}

	//--------------------------------------------------------------------------
	// frame

	public final boolean update() {
		int key = GameCanvas.pollKey();
		// A queued encounter is handled first. The key is then set to 0 so the same press does not
		// also reach the new script or movement.
		if(this.encounter != null) {
			MapEntity e = this.encounter;
			this.encounter = null;
			if(e.entityType == 2 || e.entityType == 4) {
				this.fight(e);
			} else {
				this.script = this.level.loadObjectFromArchive(e.id, this);
			}
			key = 0;
		}
		// Script, map change, step and new input exclude each other within a frame, so a map
		// change waits until the running script is done.
		if(this.script != null) {
			this.script.tick(key);
			if(this.script.isDone()) {
				this.script = null;
			}
		} else if(this.pendingMap >= 0) {
			int mapId = this.pendingMap;
			this.pendingMap = -1;
			this.enterMap(mapId, this.pendingX, this.pendingY, this.pendingObject);
		} else if(this.stepLeft > 0) {
			this.walk();
		} else {
			// A key pressed this frame wins over a held key; facing 4 means the key gives no
			// direction.
			int dir = Actor.keyToFacing(key != 0 ? key : GameCanvas.getHeldKey());
			if(dir != 4) {
				this.player.setFacing(dir);
				// The player turns before the occupancy check, so a blocked press still changes
				// the facing.
				if(this.level.canOccupy(this.player)) {
					this.stepLeft = 24;
					this.player.playForState(true);
				} else {
					this.player.playForState(false);
				}
			} else if(key == 53) {
				// tile[0] and tile[1] are the tile coordinates searched for an object to talk to.
				int[] tile = this.player.getTileDirections();
				MapEntity o = this.level.findObjectAt(tile[0], tile[1], true);
				if(o != null) {
					// A non-looping object turns to face the player; a looping one keeps its
					// animation.
					if(!o.looping) {
						o.setFacing(Actor.opposite(this.player.getFacing()));
						o.playForState(false);
					}
					// interact only queues the object; its script or battle starts on the next
					// frame.
					this.interact(o);
				}
			} else if(key == 55) {
				(new Window(new EquipScreen())).run();
			} else if(key == -6) {
				this.openMenu();
			}
		}
		// The map and camera update every frame, even while a script runs or a step is under way.
		this.level.update();
		this.level.centerOnTarget();
		this.repaint();
		// On exit the music stops and instance is cleared before true is returned to Screen.run.
		if(this.exitRequested) {
			GameData.stopMusic();
			instance = null;
		}
		return this.exitRequested;
	}

	// one frame of the player's step; on the tile boundary the followers' chain moves on
	private void walk() {
		int speed = this.player.speed;
		// The player moves speed pixels per frame, and the followers are pulled along in the same
		// frame.
		this.player.move(this.player.getFacing(), speed);
		this.updateFollowers(speed);
		this.stepLeft -= speed;
		// The step ends once stepLeft reaches 0 or below. lastFacing is recorded here so the
		// followers can retrace the path.
		if(this.stepLeft <= 0) {
			this.player.lastFacing = this.player.getFacing();
			// While a direction is still held, the walking animation is kept so the next step
			// starts without a pause.
			boolean held = Actor.keyToFacing(GameCanvas.getHeldKey()) != 4;
			if(!held) {
				this.player.playForState(false);
			}
			if(this.followers != null) {
				for(int i = 0; i < this.followers.length; ++i) {
					this.followers[i].lastFacing = this.followers[i].getFacing();
					if(!held) {
						this.followers[i].playForState(false);
					}
				}
			}
			if(this.level.objects != null) {
				// Only visible objects are triggered, and the loop stops as soon as one of them
				// queues an encounter.
				for(int i = 0; i < this.level.objects.length && this.encounter == null; ++i) {
					if(this.level.objects[i].visible) {
						this.level.objects[i].onTriggered();
					}
				}
			}
		}
	}

	/**
	 * The map is painted first, then the overlays, then the dialogs on top.
	 */
	public final void paint(Graphics g, int screenX, int screenY) {
		this.level.paint(g);
		for(int i = 0; i < this.overlays.size(); ++i) {
			AnimatedActor a = (AnimatedActor)this.overlays.elementAt(i);
			a.paint(g, a.x, a.y);
		}
		for(int i = 0; i < this.dialogs.size(); ++i) {
			((SpeechBubble)this.dialogs.elementAt(i)).paint(g);
		}
	}

	private void openMenu() {
		ListPanel menu = new ListPanel((Image)null, MENU);
		menu.label = "菜单";
		(new Window(menu)).run();
		// Any mode other than 0 leaves the menu without acting.
		if(menu.getMode() != 0) {
			return;
		}
		// The cases follow the order of MENU.
		switch(menu.list.getSelectedIndex()) {
		case 0:
			PetMenu pets = new PetMenu(this.beasts);
			Window list = new Window(pets);
			list.run();
			// Pet details open only when the list window returns 0 and a pet was chosen.
			if(list.getResult() == 0 && pets.getSelected() != null) {
				(new Window(new PetPanel(pets.getSelected(), this.beasts))).run();
			}
			break;
		case 1:
			(new Window(new ItemScreen())).run();
			break;
		case 2:
			(new Window(new TaskPanel())).run();
			break;
		case 3:
			(new Window(new MenuPanel(false))).run();
		}
	}

	//--------------------------------------------------------------------------
	// maps

	private void enterMap(int mapId, int tileX, int tileY, int objectId) {
		// The old map's state is saved before it is replaced, so a later visit restores it; its
		// images are released first.
		if(this.level != null) {
			this.saveMapData();
			this.level.clearTileImages();
			this.level.unloadImages();
		}
		this.level = new LevelMap(mapId);
		this.level.loadLevel();
		// For a map not visited before, getMapInfo returns null.
		this.level.deserialize(this.getMapInfo(mapId));
		this.level.loadTileImages();
		this.level.initClouds();
		this.level.loadSpawnInfo();
		MapEntity portal;
		// A portal object found by id overrides the tile passed in.
		if(objectId >= 0 && (portal = this.level.objectById(objectId)) != null) {
			tileX = portal.getTileX();
			tileY = portal.getTileY();
		}
		this.player.x = tileX * 24;
		this.player.y = tileY * 24;
		// Cancels any step left unfinished on the old map.
		this.stepLeft = 0;
		this.player.playForState(false);
		// Followers start stacked on the player. updateFollowers moves each one only once it is
		// more than 24 pixels from its leader, which spreads them out as the player walks.
		if(this.followers != null) {
			for(int i = 0; i < this.followers.length; ++i) {
				this.followers[i].x = this.player.x;
				this.followers[i].y = this.player.y;
			}
		}
		GameData.cameraMode = 1;
		GameData.cameraTarget = this.player;
		this.level.centerOnTarget();
		// A map's script 0 runs on each entry, including when a save is loaded.
		this.script = this.level.loadObjectFromArchive(0, this);
	}

	public final byte[] getMapInfo(int mapId) {
		// Linear search by the first byte of each state; returns null for a map not yet visited.
		for(int i = 0; i < this.mapStates.size(); ++i) {
			byte[] state = (byte[])this.mapStates.elementAt(i);
			if(state[0] == (byte)mapId) {
				return state;
			}
		}
		return null;
	}

	public final void saveMapData() {
		byte[] state = this.level.serialize();
		byte[] old = this.getMapInfo(this.level.levelId);
		// An existing state is replaced in its place, so the list keeps its order; a new state is
		// appended.
		if(old != null) {
			this.mapStates.setElementAt(state, this.mapStates.indexOf(old));
		} else {
			this.mapStates.addElement(state);
		}
	}

	// the world leaves its map images while a blocking check runs
	public final void suspend() {
		// Paired with resume, which reads back the state saved here.
		this.saveMapData();
		this.level.clearTileImages();
		this.level.unloadImages();
	}

	public final void resume() {
		this.level.deserialize(this.getMapInfo(this.level.levelId));
		this.level.loadTileImages();
		this.level.initClouds();
	}

	// script op 9 to another map: entered once the script has ended
	public final void setSpawnPoint(int mapId, int tileX, int tileY) {
		this.pendingMap = mapId;
		this.pendingX = tileX;
		this.pendingY = tileY;
		// Reset so that enterMap uses the tile coordinates just given.
		this.pendingObject = -1;
	}

	public final void setPortalSpawn(int mapId, int objectId) {
		this.pendingMap = mapId;
		// pendingX and pendingY are left unchanged; if no object has this id, enterMap uses their
		// last values.
		this.pendingObject = objectId;
	}

	// where the player goes back to after losing a map battle
	public final void setRespawnPoint(int mapId, int tileX, int tileY) {
		this.respawnMap = mapId;
		this.respawnX = tileX;
		this.respawnY = tileY;
	}

	public static Actor findEntityById(Actor[] list, int id) {
		// Returns the first actor with the id; a null list or no match gives null.
		if(list != null) {
			for(int i = 0; i < list.length; ++i) {
				if(list[i].id == id) {
					return list[i];
				}
			}
		}
		return null;
	}

	// run by talking (5), by touching a group-2 object, or by a map monster reaching the player
	public final void interact(MapEntity e) {
		// Only one encounter at a time: the call is ignored while a script runs or another
		// encounter is queued.
		if(this.script == null && this.encounter == null) {
			this.encounter = e;
		}
	}

	private void fight(MapEntity e) {
		Object[] group;
		// No battle happens without at least one party beast, or when the group cannot be created.
		if(this.getParty().length == 0 || (group = GameData.createMonsterGroup(e.monsterGroup)) == null) {
			return;
		}
		// info holds prize item id, prize chance in percent, and gold. For example {12, 30, 50}
		// gives item 12 when randomInt(100) < 30, that is a 30% chance, plus 50 gold.
		int[] info = (int[])group[1];
		Ability prize = null;
		if(info[0] > 0 && GameUtil.randomInt(100) < info[1]) {
			prize = GameData.findById(info[0]);
		}
		// battle flags: 1 can flee, 2 losing is not fatal, 4 capture allowed
		int flags = e.getTier();
		Battle battle = new Battle((Monster[])group[0], "", null, e.getSubtype(), GameData.currentMusicId, (flags & 1) != 0, (flags & 2) != 0, null, "", prize, (flags & 4) != 0, System.currentTimeMillis());
		battle.goldReward = info[2];
		battle.run();
		// State 1 clears the foe: a type-4 entity ends the map's challenge, and any other foe is
		// hidden and disabled.
		if(battle.battleState == 1) {
			if(e.entityType == 4) {
				this.level.clearChallenge();
			} else {
				e.defeated = true;
				e.visible = false;
				e.active = false;
			}
		} else if(battle.battleState == 2) {
			// Without flag 2, a loss shows the game-over text and leaves the world; with it, the
			// player goes to the respawn point if one is set.
			if((flags & 2) == 0) {
				new TextBox("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。").run();
				this.exitRequested = true;
			} else if(this.respawnMap >= 0) {
				this.setSpawnPoint(this.respawnMap, this.respawnX, this.respawnY);
			}
		}
	}

	//--------------------------------------------------------------------------
	// followers

	public final void updateFollowers(int speed) {
		if(!this.followEnabled || this.followers == null) {
			return;
		}
		ItemData leader = this.player;
		for(int i = 0; i < this.followers.length; ++i) {
			ItemData f = this.followers[i];
			// a follower keeps one tile behind its leader, on the leader's last path
			if(Math.abs(f.x - leader.x) + Math.abs(f.y - leader.y) > 24) {
				f.setFacing(leader.lastFacing);
				f.move(leader.lastFacing, speed);
				f.playForState(true);
			}
			leader = f;
		}
	}

	// script op 35/0: a c.dat character joins
	public final void addFollower(ItemData c) {
		// The array grows by one. The new follower is placed on the player and faces the same way.
		int n = this.followers == null ? 0 : this.followers.length;
		ItemData[] grown = new ItemData[n + 1];
		if(n > 0) {
			System.arraycopy(this.followers, 0, grown, 0, n);
		}
		grown[n] = c;
		this.followers = grown;
		c.x = this.player.x;
		c.y = this.player.y;
		c.setFacing(this.player.getFacing());
		c.loadModel();
		c.playForState(false);
	}

	// script op 35/1: the character leaves
	public final void removeFollower(int id) {
		if(this.followers == null) {
			return;
		}
		// Drops every follower with the id and keeps the others in order.
		Vector kept = new Vector();
		for(int i = 0; i < this.followers.length; ++i) {
			if(this.followers[i].id != id) {
				kept.addElement(this.followers[i]);
			}
		}
		this.followers = new ItemData[kept.size()];
		kept.copyInto(this.followers);
	}

	//--------------------------------------------------------------------------
	// beasts

	public final Monster[] getParty() {
		// Builds a new array on each call, in carry order.
		Vector party = new Vector();
		for(int i = 0; i < this.beasts.length; ++i) {
			if(this.beasts[i].inParty) {
				party.addElement(this.beasts[i]);
			}
		}
		Monster[] result = new Monster[party.size()];
		party.copyInto(result);
		return result;
	}

	public final int addBeast(Monster m) {
		// -11 is the "身上的神兽已满" code of errorMessage. The beast joins the party only while fewer
		// than 3 beasts are in it.
		if(this.beasts.length >= 6) {
			return -11;
		}
		m.inParty = this.countActiveBeasts() < 3;
		Monster[] grown = new Monster[this.beasts.length + 1];
		System.arraycopy(this.beasts, 0, grown, 0, this.beasts.length);
		grown[this.beasts.length] = m;
		this.beasts = grown;
		this.markKnown(m);
		return 0;
	}

	public final int storeBeast(Monster m) {
		// Storage has no size limit.
		this.storage.addElement(m);
		this.markKnown(m);
		return 0;
	}

	public final int indexOfBeast(Monster m) {
		for(int i = 0; i < this.beasts.length; ++i) {
			if(this.beasts[i] == m) {
				return i;
			}
		}
		return -1;
	}

	public final int countActiveBeasts() {
		return this.getParty().length;
	}

	public final void removeBeast(Monster m) {
		// Matches by identity; nothing happens if the beast is not carried.
		int index = this.indexOfBeast(m);
		if(index >= 0) {
			Monster[] shrunk = new Monster[this.beasts.length - 1];
			System.arraycopy(this.beasts, 0, shrunk, 0, index);
			System.arraycopy(this.beasts, index + 1, shrunk, index, shrunk.length - index);
			this.beasts = shrunk;
		}
	}

	// script op 36: a beast of species, level, growth (< 0 random) joins
	public final void addNewBeast(int species, int level, int growth) {
		SpiritData s = GameData.findMonster(species);
		// When carrying fails, a second, freshly created beast is stored; with growth -1 it rolls
		// its own growth.
		if(s != null && this.addBeast(s.createWithLevel(level, growth)) != 0) {
			this.storeBeast(s.createWithLevel(level, growth));
		}
	}

	// script op 80/7: the carried beasts are healed
	public final void healBeasts() {
		// Only carried beasts are healed, not stored ones.
		for(int i = 0; i < this.beasts.length; ++i) {
			this.beasts[i].hp = this.beasts[i].maxHp;
			this.beasts[i].mp = this.beasts[i].maxMp;
		}
	}

	//--------------------------------------------------------------------------
	// bestiary (图鉴)

	public final IndexListItem[] getBestiary() {
		return this.bestiary;
	}

	private void markKnown(Monster m) {
		// Marks every bestiary entry whose species number equals the beast's id.
		for(int i = 0; i < this.bestiary.length; ++i) {
			if(this.bestiary[i].info.kind == m.id) {
				this.bestiary[i].known = true;
			}
		}
	}

	private static boolean inList(SpiritData s, boolean divine) {
		// The divine list takes rank > 0; the normal list takes rank 0 with kind <= 54. A rank-0
		// species of kind 60 is in neither list.
		return divine ? s.rank > 0 : s.rank == 0 && s.kind <= 54;
	}

	public final int countBeasts(boolean divine) {
		int n = 0;
		for(int i = 0; i < this.bestiary.length; ++i) {
			if(inList(this.bestiary[i].info, divine)) {
				++n;
			}
		}
		return n;
	}

	public final int countReadyBeasts(boolean divine) {
		int n = 0;
		for(int i = 0; i < this.bestiary.length; ++i) {
			if(this.bestiary[i].known && inList(this.bestiary[i].info, divine)) {
				++n;
			}
		}
		return n;
	}

	public final boolean knows(SpiritData s) {
		for(int i = 0; i < this.bestiary.length; ++i) {
			if(this.bestiary[i].info == s) {
				return this.bestiary[i].known;
			}
		}
		return false;
	}

	public final SpiritData prevMember(SpiritData s, boolean divine) {
		return this.stepMember(s, divine, -1);
	}

	public final SpiritData nextMember(SpiritData s, boolean divine) {
		return this.stepMember(s, divine, 1);
	}

	// the known entry of the same list before or after s, wrapping
	private SpiritData stepMember(SpiritData s, boolean divine, int step) {
		// If s is not found, start ends at n. Indices wrap both ways: with n = 10, start 0 and
		// step -1, i = 1 gives ((0 - 1) % 10 + 10) % 10 = 9. When no other entry qualifies, i = n
		// lands on s itself, and if that does not qualify either, s is returned.
		int n = this.bestiary.length;
		int start = 0;
		while(start < n && this.bestiary[start].info != s) {
			++start;
		}
		for(int i = 1; i <= n; ++i) {
			IndexListItem e = this.bestiary[((start + step * i) % n + n) % n];
			if(e.known && inList(e.info, divine)) {
				return e.info;
			}
		}
		return s;
	}

	//--------------------------------------------------------------------------
	// bag and gold

	public static String errorMessage(int code) {
		switch(code) {
		case -1:
			return "背包已满!";
		case -2:
			return "该物品已达到数量上限!";
		case -3:
			return "物品数量不足!";
		case -11:
			return "身上的神兽已满!";
		default:
			return "操作失败!";
		}
	}

	public final Vector getItemsByType(int kind) {
		Vector rows = new Vector();
		for(int i = 0; i < this.bag.length; ++i) {
			if(this.bag[i] != null && this.bag[i].item.kind == kind) {
				rows.addElement(this.bag[i]);
			}
		}
		return rows;
	}

	private ListRow findRow(int itemId) {
		// Returns the first row holding the item, or null.
		for(int i = 0; i < this.bag.length; ++i) {
			if(this.bag[i] != null && this.bag[i].item.id == itemId) {
				return this.bag[i];
			}
		}
		return null;
	}

	private int countItem(int itemId) {
		ListRow row = this.findRow(itemId);
		return row == null ? 0 : row.count;
	}

	// 0 when the bag can take n more of the item (99 a row), else an error code
	private int roomFor(int itemId, int n) {
		ListRow row = this.findRow(itemId);
		if(row != null) {
			// A stack holding 95 cannot take 5 more (95 + 5 > 99), giving -2.
			return row.count + n > 99 ? -2 : 0;
		}
		// A new item needs an empty slot and n <= 99; with no empty slot the result is -1.
		for(int i = 0; i < this.bag.length; ++i) {
			if(this.bag[i] == null) {
				return n > 99 ? -2 : 0;
			}
		}
		return -1;
	}

	public final int addItemStack(Ability item, int count) {
		// The room check runs first, so a failed add changes nothing.
		int result = this.roomFor(item.id, count);
		if(result < 0) {
			return result;
		}
		ListRow row = this.findRow(item.id);
		if(row != null) {
			row.count += count;
			return 0;
		}
		for(int i = 0; i < this.bag.length; ++i) {
			if(this.bag[i] == null) {
				this.bag[i] = new ListRow(item, count);
				break;
			}
		}
		return 0;
	}

	public final void removeItemStack(Ability item, int count) {
		ListRow row = this.findRow(item.id);
		// Subtracts without checking; a row that drops to 0 or below is emptied.
		if(row != null && (row.count -= count) <= 0) {
			this.removeSlot(row);
		}
	}

	public final void removeSlot(ListRow row) {
		for(int i = 0; i < this.bag.length; ++i) {
			if(this.bag[i] == row) {
				this.bag[i] = null;
			}
		}
	}

	// a check only: 0 when delta items can be taken (< 0) or added (> 0)
	public final int checkItemCount(int itemId, int delta) {
		if(delta < 0) {
			// Taking 3 while holding 2 gives -3.
			return this.countItem(itemId) >= -delta ? 0 : -3;
		}
		return this.roomFor(itemId, delta);
	}

	public final void removeItemById(int itemId, int count) {
		Ability item = GameData.findById(itemId);
		if(item != null) {
			this.removeItemStack(item, count);
		}
	}

	public final void addItemById(int itemId, int count) {
		Ability item = GameData.findById(itemId);
		// An unknown id does nothing.
		if(item != null) {
			this.addItemStack(item, count);
		}
	}

	// script op 77: the player hands over count of the item
	public final int handOverItem(int itemId, int count) {
		// Nothing is removed unless the player holds at least count of the item.
		if(this.countItem(itemId) < count) {
			return -3;
		}
		this.removeItemById(itemId, count);
		return 0;
	}

	public final void addGold(int delta) {
		this.gold += delta;
	}

	//--------------------------------------------------------------------------
	// script variables

	public final void setFlagByte(int id, byte value) {
		// id must be 0..255 or the array access throws.
		this.flags[id] = value;
	}

	public final int getFlagByte(int id) {
		return this.flags[id];
	}

	public final void clearAllFlags() {
		for(int i = 0; i < this.flags.length; ++i) {
			this.flags[i] = 0;
		}
	}

	// the recipe groups of 合成 (bits 1..3)
	public final void setFlagBit(int bit, boolean on) {
		// SynthesisScreen reads recipe group g from bit g + 1.
		if(on) {
			this.flagBits |= 1 << bit;
		} else {
			this.flagBits &= ~(1 << bit);
		}
	}

	public final boolean hasFlagBit(int bit) {
		return (this.flagBits & 1 << bit) != 0;
	}

	//--------------------------------------------------------------------------
	// quests

	public final void addEvent(ItemLabel e) {
		// A tracked quest becomes the active one, and the previous active quest moves into the
		// events list.
		if(e.tracked) {
			if(this.activeEvent != null) {
				this.appendEvent(this.activeEvent);
			}
			this.activeEvent = e;
		} else {
			this.appendEvent(e);
		}
	}

	private void appendEvent(ItemLabel e) {
		int n = this.events == null ? 0 : this.events.length;
		ItemLabel[] grown = new ItemLabel[n + 1];
		if(n > 0) {
			System.arraycopy(this.events, 0, grown, 0, n);
		}
		grown[n] = e;
		this.events = grown;
	}

	public final ItemLabel removeEvent(int id) {
		// Looks at the active quest first, then the list; returns the removed quest, or null if
		// the id is found in neither.
		if(this.activeEvent != null && this.activeEvent.id == id) {
			ItemLabel done = this.activeEvent;
			this.activeEvent = null;
			return done;
		}
		for(int i = 0; this.events != null && i < this.events.length; ++i) {
			if(this.events[i].id == id) {
				ItemLabel done = this.events[i];
				ItemLabel[] shrunk = new ItemLabel[this.events.length - 1];
				System.arraycopy(this.events, 0, shrunk, 0, i);
				System.arraycopy(this.events, i + 1, shrunk, i, shrunk.length - i);
				this.events = shrunk;
				return done;
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// save

	public final SaveData saveState() {
		SaveData save = new SaveData();
		save.gold = this.gold;
		save.mapStates = new byte[this.mapStates.size()][];
		this.mapStates.copyInto(save.mapStates);
		// The arrays are shared by reference with the SaveData, not copied.
		save.bag = this.bag;
		save.flags = this.flags;
		save.player = this.player;
		save.followers = this.followers;
		save.heroes = this.beasts;
		save.event = this.activeEvent;
		save.events = this.events;
		// flagBits and the level id are cut to one byte each.
		save.mode = (byte)this.flagBits;
		save.bestiary = this.bestiary;
		save.level = (byte)this.level.levelId;
		save.stats = this.player.stats;
		save.eventCounter = (short)this.eventCounter;
		save.flagA = this.slotsUnlocked;
		save.flagB = this.doubleExp;
		save.flagC = this.mode;
		save.respawnMap = (byte)this.respawnMap;
		save.respawnX = this.respawnX;
		save.respawnY = this.respawnY;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Same layout the constructor reads: a short count followed by each stored Monster.
			out.writeShort(this.storage.size());
			for(int i = 0; i < this.storage.size(); ++i) {
				((Monster)this.storage.elementAt(i)).save(out);
			}
			save.extra = bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return save;
	}
}
