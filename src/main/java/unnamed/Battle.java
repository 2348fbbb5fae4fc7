/*
 * Runs one turn-based battle between the player's party monsters and up to three enemies. The
 * scene is a background, y-sorted sprites and a member status panel along the bottom. show() saves
 * the player's map pose, unloads the map, loads the battle art, places and sorts the fighters and
 * plays the summoning intro; hide() reverses all of this and reloads the map. Each update() call
 * first checks for victory, defeat or a pending retreat; otherwise it plays a round in which party
 * and enemy actions fill a speed-ordered queue that runActions then executes. Every animation runs
 * in a blocking loop that advances the sprites, repaints and sleeps out a 50 ms frame, and all of
 * these loops share the popup and spark vectors that flushEffects drains.
 */
package unnamed;

import game.GameCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Screen built with super(3). The static package methods at the end take the battle as an
 * argument and give other code in the package access to its private state and operations.
 */
public final class Battle extends Screen {
   /**
    * Gradient colors for the HP bars. The array length also works as the bar height in the panel
    * layout: renderMembers advances y by barColors.length + 2 after each bar, and panelHeight and
    * spacing reserve the same amount.
    */
   private static int[] barColors = new int[]{16691892, 16726587, 11012104};
   /**
    * Colors for the MP bars. renderMembers advances y by barColors.length, not by this array's
    * length, after an MP bar, so the layout only holds while both arrays have three entries.
    */
   private static int[] mpBarColors = new int[]{4248575, 219805, 219805};
   /**
    * Panel height is the screen height less 159 (161 px on a 320 px screen). It never drops below
    * the space the content needs: the 8 px border, the name line, two bar heights and two rows of
    * digits, plus 6.
    */
   private static int panelHeight = Math.max(GameCanvas.height - 159, 8 + GameUtil.lineHeight + (barColors.length << 1) + (GameData.numberImage.getHeight() << 1) + 6);
   /**
    * Each of the three member slots gets a third of the width after a 4 px margin on each side; on
    * a 240 px screen that is (240-8)/3 = 77 px.
    */
   private static int slotWidth = (GameCanvas.width - 8) / 3;
   /**
    * The party column sits at 8/10 of the width and the enemy column at 2/10 (192 and 48 on a 240
    * px screen), so the two sides face each other across the field.
    */
   private static int partyX = (GameCanvas.width << 3) / 10;
   private static int topY = 82;
   /**
    * Vertical step between the three rows, which splits the field between topY and the panel into
    * two gaps; with a 320 px screen and a 161 px panel it is (320-82-161)/2 = 38.
    */
   private static int rowGap = (GameCanvas.height - topY - panelHeight) / 2;
   /**
    * Row i takes partyFighters[i]. The middle row moves a tenth of the width toward the centre,
    * and the enemy table mirrors this by moving its middle row the other way. Each side therefore
    * has room for three fighters.
    */
   private static int[][] partyPositions = new int[][]{{partyX, topY}, {partyX - GameCanvas.width / 10, topY + rowGap}, {partyX, topY + 2 * rowGap}};
   private static int enemyX = (GameCanvas.width << 1) / 10;
   private static int[][] enemyPositions = new int[][]{{enemyX, topY}, {enemyX + GameCanvas.width / 10, topY + rowGap}, {enemyX, topY + 2 * rowGap}};
   /**
    * Item ids handed to the ShopPanel that the '商店' command opens.
    */
   private static int[] shopItemIds = new int[]{103, 105, 106, 71, 72, 53, 59, 91, 92, 93, 76, 96, 73};
   /**
    * savedPos, savedAnim, savedFrame, savedMirrored and savedFacing hold the player's map pose.
    * show() captures them and hide() writes them back, so the map resumes exactly where the battle
    * began.
    */
   private int[] savedPos = new int[2];
   private int savedAnim = 0;
   private int savedFrame = 0;
   private boolean savedMirrored = false;
   private int savedFacing = 2;
   /**
    * Sprite of the enemies' owner, or null. When it is set, the intro skips the enemy summon
    * effect, capture is refused and the owner joins the victory pose.
    */
   private AnimatedActor ownerPet = null;
   private Monster[] enemyFighters = null;
   /**
    * Bonus array that damage and speed calculations use for the enemy side; the player side uses
    * the player's getBonuses(). Only the constructor assigns it, and it assigns null.
    */
   private int[] enemyStats = null;
   /**
    * Sprite that stands for the player on the field. It plays the item-use, capture, victory and
    * defeat poses. When the constructor gets no name for it, placeAllies builds it from the
    * player's model name.
    */
   private AnimatedActor petSprite = null;
   private Monster[] partyFighters = null;
   /**
    * Pending actions, at most one per fighter, ordered fastest first by queueAction. show() sizes
    * it to one slot per fighter on both sides, and runActions empties each slot as it executes it.
    */
   private ControlCheck[] actionQueue = null;
   /**
    * Every field sprite that is advanced and painted each frame: the party, the enemies, petSprite
    * and, if present, ownerPet. sortSprites reorders it by y, and a captured enemy's slot is set
    * to null.
    */
   private AnimatedActor[] spriteList = null;
   /**
    * True only when the constructor received a party array, as opposed to placeAllies fetching the
    * world's party.
    */
   private boolean hasParty = false;
   private Image arrowImage = null;
   private Image bgOverlay = null;
   /**
    * Nine icons, zt_0 to zt_8. drawSprites maps each single status bit to one of these indices.
    */
   private Image[] statusIcons = null;
   private int bgId = 0;
   private int mapMusicId = 0;
   private int battleMusicId = 0;
   private boolean canEscape = true;
   private boolean petAllowed = false;
   private boolean captureAllowed = false;
   private Image bgImage = null;
   private Image panelBackground = null;
   private Image weakImage = null;
   /**
    * While true, paint clears the screen and draws only the sprites, dropping the background,
    * banner and panel. It is set around the critical-hit flash and the magic cast animation.
    */
   private boolean drawingSkill = false;
   private SpriteSet hitSprite = null;
   private SpriteSet flashSprite = null;
   /**
    * Set by the '逃跑' command when escape is allowed. The next update() consumes it and rolls the
    * escape chance.
    */
   private boolean retreatRequested = false;
   /**
    * Party slot currently giving a command, which renderMembers outlines; -1 means no slot is
    * highlighted.
    */
   private int selectedIndex = -1;
   /**
    * Outcome marker. It starts at 2, becomes 1 on victory (which also makes paint tile the overlay
    * over the screen), 3 after a successful escape and 2 again on defeat.
    */
   public int battleState = 2;
   /**
    * Counts hits landed; update() resets it to zero, and attack and multiAttack add one per
    * key-frame hit.
    */
   private int roundCount = 0;
   private static int[] bgPalette = FramedWidget.borderPalette;
   /**
    * Floating Popup numbers and labels. updateSprites advances them and drops finished or null
    * ones, and flushEffects waits until both this vector and effectSprites are empty.
    */
   private Vector damageTexts = new Vector();
   /**
    * Short hit-spark actors added at each hit and removed by updateEffects once isReady reports
    * true.
    */
   private Vector effectSprites = new Vector();
   private String bannerText = null;
   private int bannerWidth = 0;
   /**
    * Enemies caught during the fight. They are removed from the field immediately, but capture()
    * files them with the player's beasts only when the victory screen is confirmed.
    */
   private Vector capturedFighters = null;
   /**
    * Background shake. A critical hit sets a 5 px horizontal offset for 5 ticks, and tickShake
    * flips its sign on each tick until the ticks run out.
    */
   private int shakeX = 0;
   private int shakeY = 0;
   private int shakeTicks = 0;
   /**
    * Gold credited on victory, counted into the player's gold in roughly ten steps; a negative
    * value counts as zero.
    */
   public int goldReward = 0;
   /**
    * Item granted once when the victory screen is confirmed; null grants nothing.
    */
   private Ability reward = null;
   /**
    * Seeded in the constructor. Enemy skill choice, targeting, damage, critical and status rolls
    * draw from it, so the same seed repeats those draws. GameUtil.randomInt and randomRange, used
    * for escape and effect placement, do not follow this seed.
    */
   private Random rng;
   public boolean finished;
   /**
    * Frame counter running 0 to 9; the selected slot's frame color switches at 5.
    */
   private int animTick;
   /**
    * Leftover panel height, split into four equal gaps between the name, the HP block and the MP
    * block. Static fields initialize in text order, so panelHeight already holds its value here.
    * In (barColors.length + digit height + 4) << 1 the additions bind tighter than the shift, so
    * the term covers both bar-and-digits blocks.
    */
   private static int spacing = (panelHeight - 8 - (GameUtil.lineHeight + 2) - (barColors.length + GameData.numberImage.getHeight() + 4 << 1)) / 4;
   /**
    * Cycles 0 to 19 while targets are being picked. In the first half of each cycle an effective
    * skill shows the weak mark instead of the arrow.
    */
   private int arrowTick;
   /**
    * Size of the grid over which full-screen skill effects are scattered; the static block sets
    * both to 3.
    */
   private static int gridCols;
   private static int gridRows;
   /**
    * Choices of the dialog shown when a caught monster does not fit among the carried beasts.
    * capture() compares the selected text against these same literals, so the two must stay in
    * step.
    */
   private static String[] detailMenu;
   /**
    * Command labels; runCommand acts on each of these exact strings.
    */
   public static final String[] shopMenu;

   /**
    * Nothing is loaded here; show() does the loading. A null or blank sprite name leaves ownerPet
    * or petSprite null, and placeAllies later supplies petSprite from the player's model. A null
    * party likewise defers to the world's party in placeAllies.
    */
   public Battle(Monster[] enemies, String ownerSprite, int[] stats, int bgId, int musicId, boolean canEscape, boolean petAllowed, Monster[] party, String playerSprite, Ability reward, boolean captureAllowed, long seed) {
      super(3);
      this.rng = null;
      this.finished = false;
      this.animTick = 0;
      this.arrowTick = 0;
      this.enemyFighters = enemies;
      this.bgId = bgId;
      this.mapMusicId = GameData.currentMusicId;
      this.battleMusicId = musicId;
      this.canEscape = canEscape;
      this.petAllowed = petAllowed;
      this.captureAllowed = captureAllowed;
      this.partyFighters = party;
      this.hasParty = party != null;
      if (ownerSprite != null && !ownerSprite.equals("")) {
         this.ownerPet = new AnimatedActor(ownerSprite);
      }

      if (playerSprite != null && !playerSprite.equals("")) {
         this.petSprite = new AnimatedActor(playerSprite);
      }

      this.reward = reward;
      this.rng = new Random(seed);
      this.enemyStats = null;
   }

   /**
    * The order of steps matters. The map is saved and its images released before the battle art
    * loads. The player's pose is captured before anything moves the player. Placement must come
    * before buildSpriteList and the actionQueue allocation, because both are sized from the final
    * party and enemy arrays. The intro runs last, after the fade-in, so it animates on the visible
    * scene.
    */
   public final void show() {
      super.show();
      GameUtil.fadeOut(GameCanvas.graphics, GameCanvas.canvas);
      LevelMap level = WorldScreen.instance.level;
      WorldScreen.instance.saveMapData();
      level.clearTileImages();
      level.unloadImages();
      level.clearChallenge();
      GameCanvas.prepareLoading();
      GameCanvas.setProgress(10);
      ItemData player = WorldScreen.instance.player;
      this.savedPos[0] = player.x;
      this.savedPos[1] = player.y;
      this.savedFacing = player.getFacing();
      this.savedAnim = player.currentAnim;
      this.savedFrame = player.getFrame();
      this.savedMirrored = player.isMirrored();
      DataPack pack = DataPack.open("/battle.pak");
      this.bgImage = GameUtil.loadImage("/bg_" + this.bgId + ".png");
      // A missing background for bgId falls back to bg_1.
      if (this.bgImage == null) {
         this.bgImage = GameUtil.loadImage("/bg_1.png");
      }

      this.hitSprite = SpriteSet.load("a_m6");
      this.flashSprite = SpriteSet.load("a_m7");
      this.arrowImage = pack.getImage("/arrow1.png");
      this.panelBackground = pack.getImage("/bg_battle.png");
      pack.getImage("/crit.png");
      this.bgOverlay = pack.getImage("/aphla.png");
      this.statusIcons = new Image[9];

      // Icon i comes from zt_i.png inside the battle pack, matching the indices 0 to 8 that
      // drawSprites uses.
      for(int i = 0; i < this.statusIcons.length; ++i) {
         this.statusIcons[i] = pack.getImage("zt_" + i + ".png");
      }

      this.weakImage = pack.getImage("weak.png");
      GameCanvas.setProgress(20);
      this.placeAllies();
      this.placeEnemies();
      GameCanvas.setProgress(60);
      this.buildSpriteList();
      // One slot per fighter on both sides is enough, because queueAction accepts at most one
      // action per fighter.
      this.actionQueue = new ControlCheck[this.partyFighters.length + this.enemyFighters.length];
      this.sortSprites();
      GameCanvas.setProgress(80);
      GameData.playMusic(this.battleMusicId, -1, GameData.volumeIndex);
      GameCanvas.setProgress(100);
      GameCanvas.finishLoading();
      GameUtil.fadeIn(GameCanvas.graphics, GameCanvas.canvas, this);
      this.runIntro();
   }

   /**
    * ownerPet gets a slot only when it exists, and petSprite always takes the slot after the
    * enemies. Null enemy entries are copied as null and skipped when drawing. For example, three
    * party members, two enemies and an owner give 3+2+1+1 = 7 slots.
    */
   private void buildSpriteList() {
      this.spriteList = new AnimatedActor[this.partyFighters.length + this.enemyFighters.length + 1 + (this.ownerPet == null ? 0 : 1)];
      int index = 0;

      for(int i = 0; i < this.partyFighters.length; ++i) {
         this.spriteList[index++] = this.partyFighters[i];
      }

      for(int i = 0; i < this.enemyFighters.length; ++i) {
         this.spriteList[index++] = this.enemyFighters[i];
      }

      this.spriteList[index] = this.petSprite;
      if (this.ownerPet != null) {
         ++index;
         this.spriteList[index] = this.ownerPet;
      }

   }

   /**
    * Without an owner, a one-shot summon effect plays at each enemy's spot, and the enemies then
    * load their models and idle. With an owner, only the owner is loaded and placed. Next, the pet
    * (and the owner) play pose 1 and then loop pose 0. Finally every summoned fighter plays the
    * summon effect before its own model loads; this is the party, plus the enemies when there is
    * an owner.
    */
   private void runIntro() {
      this.setBanner("召唤!");
      SpriteSet summonSet = SpriteSet.load("a_m7");
      if (this.ownerPet == null) {
         AnimatedActor[] summons = new AnimatedActor[this.enemyFighters.length];

         for(int i = 0; i < summons.length; ++i) {
            if (this.enemyFighters[i] != null) {
               summons[i] = new AnimatedActor(summonSet);
               summons[i].playAt(0, 0);
               summons[i].x = this.enemyFighters[i].x;
               summons[i].y = this.enemyFighters[i].y;
            }
         }

         if (summons.length != 0) {
            // Frame loop. Each effect is advanced, twice when fps drops below 15 to keep pace;
            // then the scene is redrawn, the effects are painted over it, and the loop sleeps out
            // the frame.
            while(!allSpritesDone(summons)) {
               long start = System.currentTimeMillis();

               for(int i = 0; i < summons.length; ++i) {
                  if (summons[i] != null) {
                     summons[i].advance();
                     if (GameCanvas.canvas.fps < 15 && !summons[i].isDone()) {
                        summons[i].advance();
                     }
                  }
               }

               this.updateSprites();
               this.paintAtPos(GameCanvas.graphics);

               for(int i = 0; i < summons.length; ++i) {
                  if (summons[i] != null) {
                     summons[i].paint(GameCanvas.graphics, summons[i].x, summons[i].y);
                  }
               }

               GameCanvas.canvas.flush();
               // The sleep pads each frame to 50 ms with a 5 ms floor: 30 ms of work sleeps 20 ms,
               // and 60 ms of work still sleeps 5.
               GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
            }
         }

         for(int i = 0; i < this.enemyFighters.length; ++i) {
            Monster enemy = this.enemyFighters[i];
            if (enemy != null && !enemy.isDead()) {
               enemy.loadModel();
               enemy.effect = this.flashSprite.getSprite(1, false);
               enemy.effect.setLoopCount(-1);
               GameData.addSecondaryListener(enemy.model);
               enemy.playLoop(0, true);
            }
         }

         this.repaint();
      } else {
         this.ownerPet.loadModel();
         this.ownerPet.mirrored = true;
         this.ownerPet.setAnimation(0);
         this.ownerPet.x = enemyX - GameCanvas.width / 10;
         this.ownerPet.y = topY + rowGap;
      }

      // Each actor plays animation 1 once and then falls back to a looping idle. runSprites waits
      // until both actors report isReady with no pending frames.
      this.petSprite.queueFrame(1, 0);
      this.petSprite.queueFrame(0, -1);
      if (this.ownerPet != null) {
         this.ownerPet.queueFrame(1, 0);
         this.ownerPet.queueFrame(0, -1);
      }

      // ownerPet may be null here; allSpritesDone treats null entries as finished.
      this.runSprites(new AnimatedActor[]{this.petSprite, this.ownerPet});
      // Enemies join the summoned list only when an owner is present, because otherwise they
      // already had their summon effect above.
      Monster[] summoned = new Monster[this.partyFighters.length + (this.ownerPet == null ? 0 : this.enemyFighters.length)];
      System.arraycopy(this.partyFighters, 0, summoned, 0, this.partyFighters.length);
      if (this.ownerPet != null) {
         System.arraycopy(this.enemyFighters, 0, summoned, this.partyFighters.length, this.enemyFighters.length);
      }

      for(int i = 0; i < summoned.length; ++i) {
         Monster monster = summoned[i];
         if (monster != null) {
            // A fighter that is already dead shows the flash set's animation 1 instead of the
            // summon effect.
            if (monster.isDead()) {
               monster.model = this.flashSprite;
               monster.playAt(1, -1);
            } else {
               monster.model = summonSet;
               monster.playAt(0, 0);
            }
         }
      }

      this.runSprites(summoned);

      // Every summoned fighter, dead or alive, then loads its own model, idles, and gets the
      // looping flash effect with its model registered as a secondary listener.
      for(int i = 0; i < summoned.length; ++i) {
         Monster monster = summoned[i];
         if (monster != null) {
            monster.loadModel();
            monster.playLoop(0, true);
            monster.effect = this.flashSprite.getSprite(1, false);
            monster.effect.setLoopCount(-1);
            GameData.addSecondaryListener(monster.model);
         }
      }

      this.repaint();
      GameUtil.sleep(200L);
      this.setBanner((String)null);
   }

   /**
    * Party member i goes to partyPositions[i], unmirrored with setFacing(1), and loses any
    * leftover status. Unlike the enemy loop, this loop dereferences every entry, so the party
    * array must hold non-null members and at most three of them.
    */
   private void placeAllies() {
      if (this.petSprite == null) {
         // The default pet sprite name is the player's model name with 's' appended.
         this.petSprite = new AnimatedActor(WorldScreen.instance.player.modelName + "s");
      }

      this.petSprite.loadModel();
      this.petSprite.playAt(0, -1);
      this.petSprite.x = partyX + GameCanvas.width / 10;
      this.petSprite.y = topY + rowGap;
      if (this.partyFighters == null) {
         this.partyFighters = WorldScreen.instance.getParty();
      }

      for(int i = 0; i < this.partyFighters.length; ++i) {
         Monster member = this.partyFighters[i];
         member.x = partyPositions[i][0];
         member.y = partyPositions[i][1];
         member.mirrored = false;
         member.setFacing(1);
         System.out.println(member);
         member.statusTurns = 0;
         member.status = 0;
      }

   }

   /**
    * Enemies are mirrored, use setFacing(0) and stand at enemyPositions[i]; null slots are
    * skipped. The owner stands a tenth of the width left of enemyX, on the middle row.
    */
   private void placeEnemies() {
      if (this.ownerPet != null) {
         this.ownerPet.x = enemyX - GameCanvas.width / 10;
         this.ownerPet.y = topY + rowGap;
      }

      for(int i = 0; i < this.enemyFighters.length; ++i) {
         Monster enemy = this.enemyFighters[i];
         if (enemy != null) {
            enemy.mirrored = true;
            enemy.x = enemyPositions[i][0];
            enemy.y = enemyPositions[i][1];
            enemy.setFacing(0);
         }
      }

   }

   /**
    * Reverses show(). Music stops, the battle art is released, and the player gets back the saved
    * position and pose, with any followers stacked on the player. After the item refills below,
    * every party member's status is cleared and 2 MP are added. Then partyFighters is dropped, the
    * map is rebuilt from WorldScreen's saved info, and super.hide() runs last.
    */
   public final void hide() {
      GameCanvas.prepareLoading();
      GameCanvas.setProgress(10);
      GameData.stopMusic();
      this.bgImage = null;
      this.enemyFighters = null;
      this.flashSprite = null;
      this.hitSprite = null;
      GameCanvas.setProgress(30);
      ItemData player = WorldScreen.instance.player;
      player.loadModel();
      player.x = this.savedPos[0];
      player.y = this.savedPos[1];
      player.playFull(this.savedAnim, this.savedFrame, -1, this.savedMirrored, true);
      player.setFacing(this.savedFacing);
      if (WorldScreen.instance.followers != null) {
         for(int i = 0; i < WorldScreen.instance.followers.length; ++i) {
            WorldScreen.instance.followers[i].x = player.x;
            WorldScreen.instance.followers[i].y = player.y;
         }
      }

      // item 502 refills the most hurt member's hp, item 503 the lowest mp
      if (WorldScreen.instance.player.hasItem(502)) {
         Monster lowest = this.partyFighters[0];

         // The strict < keeps the earliest member on ties: HP 40, 25, 25 picks the second member.
         for(int i = 1; i < this.partyFighters.length; ++i) {
            if (this.partyFighters[i].hp < lowest.hp) {
               lowest = this.partyFighters[i];
            }
         }

         lowest.hp = lowest.maxHp;
      }

      if (WorldScreen.instance.player.hasItem(503)) {
         Monster lowest = this.partyFighters[0];

         for(int i = 1; i < this.partyFighters.length; ++i) {
            if (this.partyFighters[i].mp < lowest.mp) {
               lowest = this.partyFighters[i];
            }
         }

         lowest.mp = lowest.maxMp;
      }

      // This happens whether the battle was won, lost or fled.
      for(int i = 0; i < this.partyFighters.length; ++i) {
         if (this.partyFighters[i] != null) {
            this.partyFighters[i].clearStatus();
            this.partyFighters[i].addMp(2);
         }
      }

      GameCanvas.setProgress(50);
      this.partyFighters = null;
      GameCanvas.setProgress(60);
      GameData.playMusic(this.mapMusicId, -1, GameData.volumeIndex);
      GameCanvas.setProgress(70);
      LevelMap level = WorldScreen.instance.level;
      level.deserialize(WorldScreen.instance.getMapInfo(level.levelId));
      GameCanvas.setProgress(80);
      level.loadTileImages();
      GameCanvas.setProgress(90);
      level.initClouds();
      GameCanvas.setProgress(100);
      GameCanvas.finishLoading();
      super.hide();
   }

   /**
    * Normal frames draw the background, banner and member panel, then the sprites clipped to the
    * field so nothing spills onto the panel. Skill frames clear the screen and draw sprites only.
    * After a victory (battleState 1) the overlay is tiled over everything. The two position
    * parameters are not read.
    */
   public final void paint(Graphics g, int unusedX, int unusedY) {
      if (this.drawingSkill) {
         GameCanvas.clearScreen(g);
      }

      if (!this.drawingSkill) {
         this.drawBackground(g);
         this.drawBanner(g);
         this.renderMembers(g);
      }

      // The clip is saved and restored so that the overlay drawn next is not cut to the field.
      int[] clip = GameUtil.saveClip(g);
      g.clipRect(0, 0, GameCanvas.width, GameCanvas.height - panelHeight);
      this.drawSprites(g);
      GameUtil.restoreClip(g, clip);
      if (this.battleState == 1) {
         GameUtil.drawTiled(g, this.bgOverlay, 0, 0, GameCanvas.width, GameCanvas.height);
      }

   }

   /**
    * Draws at most one screen width and the field height of the image, offset by the current
    * shake; anchor 20 is TOP | LEFT in Graphics terms.
    */
   private void drawBackground(Graphics g) {
      if (this.bgImage != null) {
         GameUtil.drawRegion(g, this.bgImage, 0, 0, Math.min(this.bgImage.getWidth(), GameCanvas.width), Math.min(this.bgImage.getHeight(), GameCanvas.height - panelHeight), 0, this.shakeX, this.shakeY, 20);
      }

   }

   /**
    * Sprites paint in spriteList order, so sortSprites decides what overlaps what. Popups and
    * sparks are drawn afterwards and stay on top. Living kind-3 sprites are cast to Monster and
    * get one status icon above them.
    */
   private void drawSprites(Graphics g) {
      for(int i = 0; i < this.spriteList.length; ++i) {
         AnimatedActor sprite = this.spriteList[i];
         if (sprite != null) {
            sprite.paint(g, sprite.x, sprite.y);
            if (sprite.kind == 3 && !((Monster)sprite).isDead()) {
               Monster monster = (Monster)sprite;
               if (monster.status != 0 && !monster.isDead()) {
                  int icon;
                  // Only single-bit statuses have an icon. They map to indices 0 to 8, with 64
                  // left out. Any other value reaches default, whose continue moves on to the next
                  // sprite.
                  switch(monster.status) {
                  case 1:
                     icon = 0;
                     break;
                  case 2:
                     icon = 1;
                     break;
                  case 4:
                     icon = 2;
                     break;
                  case 8:
                     icon = 3;
                     break;
                  case 16:
                     icon = 4;
                     break;
                  case 32:
                     icon = 5;
                     break;
                  case 128:
                     icon = 6;
                     break;
                  case 256:
                     icon = 7;
                     break;
                  case 512:
                     icon = 8;
                     break;
                  default:
                     continue;
                  }

                  if (this.statusIcons[icon] != null) {
                     // For facing 1 the icon's bottom-left corner goes at the sprite's left edge
                     // and top (anchor 36, BOTTOM | LEFT). Otherwise its bottom-right corner goes
                     // at the right edge and top (anchor 40, BOTTOM | RIGHT).
                     if (monster.getFacing() == 1) {
                        g.drawImage(this.statusIcons[icon], monster.x - monster.spriteWidth / 2, monster.y - monster.spriteHeight, 36);
                     } else {
                        g.drawImage(this.statusIcons[icon], monster.x + monster.spriteWidth / 2, monster.y - monster.spriteHeight, 40);
                     }
                  }
               }
            }
         }
      }

      for(int i = 0; i < this.damageTexts.size(); ++i) {
         Actor text = (Actor)this.damageTexts.elementAt(i);
         if (text != null) {
            text.paint(g, text.x, text.y);
         }
      }

      for(int i = 0; i < this.effectSprites.size(); ++i) {
         Actor effect = (Actor)this.effectSprites.elementAt(i);
         effect.paint(g, effect.x, effect.y);
      }

   }

   /**
    * Fills three equal slots across the panel. Each slot shows the member's name, an HP bar with
    * current/max digits and an MP bar with digits; slots beyond the party size stay empty. The
    * selected slot gets a double outline whose color switches every five frames.
    */
   private void renderMembers(Graphics g) {
      int top = GameCanvas.height - panelHeight;
      this.animTick = (this.animTick + 1) % 10;
      GameUtil.drawTiled(g, this.panelBackground, 0, top, GameCanvas.width, panelHeight);
      FramedWidget.drawBorderFrame(g, bgPalette, 0, top, GameCanvas.width, panelHeight);
      int slot = 0;
      int slotX = 4;

      while(slot < 3) {
         if (slot < this.partyFighters.length) {
            // Each slot is laid out top-down: 4 px border plus spacing, the name, then the HP bar,
            // HP digits, MP bar and MP digits, using the gaps that spacing was computed from.
            int y = top + 4 + spacing;
            int centerX = slotX + GameCanvas.width / 6;
            Monster member = this.partyFighters[slot];
            GameUtil.drawText(g, 0, 16777215, member.name, centerX, y, 17);
            y += GameUtil.lineHeight + 2 + spacing;
            // The bar spans three quarters of the slot and is centred: a 77 px slot gives a 57 px
            // bar starting 10 px in.
            int barWidth = slotWidth * 3 / 4;
            int barX = slotX + (slotWidth - barWidth) / 2;
            GameUtil.drawBar(g, barX, y, barWidth, 0, barColors, member.getHpPercent());
            y += barColors.length + 2;
            // The digits sit on either side of a slash at the slot centre. The current value goes
            // half a digit left of centre with anchor 24, and the maximum half a digit right with
            // anchor 20; these are TOP | RIGHT and TOP | LEFT in Graphics terms.
            GameUtil.drawSlash(g, GameData.numberImage, centerX, y, 17);
            GameUtil.drawNumber(g, GameData.numberImage, member.getHp(), centerX - GameData.numberWidth / 2, y, 24);
            GameUtil.drawNumber(g, GameData.numberImage, member.maxHp, centerX + GameData.numberWidth / 2, y, 20);
            y += GameData.numberImage.getHeight() + spacing + 1;
            GameUtil.drawBar(g, barX, y, barWidth, 0, mpBarColors, member.getMpPercent());
            y += barColors.length + 2;
            GameUtil.drawSlash(g, GameData.numberImage, centerX, y, 17);
            GameUtil.drawNumber(g, GameData.numberImage, member.getMp(), centerX - GameData.numberWidth / 2, y, 24);
            GameUtil.drawNumber(g, GameData.numberImage, member.maxMp, centerX + GameData.numberWidth / 2, y, 20);
            GameData.numberImage.getHeight();
         }

         if (slot == this.selectedIndex) {
            g.setColor(this.animTick < 5 ? 16755968 : 16776871);
            // Two rectangles, the second one pixel larger all round, make a 2 px frame inset by a
            // sixteenth of the slot width.
            g.drawRect(slotX + slotWidth / 16, top + 4, slotWidth * 15 / 16, panelHeight - 8);
            g.drawRect(slotX + slotWidth / 16 - 1, top + 4 - 1, slotWidth * 15 / 16 + 2, panelHeight - 8 + 2);
         }

         ++slot;
         slotX += slotWidth;
      }

   }

   /**
    * The panel is centred on the text width plus the left and right alert image widths and 8 px of
    * padding, starting 2 px above the screen top. bannerWidth must describe bannerText, which
    * setBanner keeps in step.
    */
   private void drawBanner(Graphics g) {
      if (this.bannerText != null) {
         MessageToast.drawPanel(g, GameCanvas.centerX - this.bannerWidth / 2 - GameData.alertImage1.getWidth() - 4, -2, this.bannerWidth + GameData.alertImage1.getWidth() + GameData.alertImage3.getWidth() + 8, GameUtil.lineHeight + (GameData.alertImage1.getHeight() << 1), 15916477);
         GameUtil.drawText(g, 0, 16776960, this.bannerText, GameCanvas.centerX, -2 + GameData.alertImage1.getHeight(), 17);
      }

   }

   /**
    * Returns true when the battle is over: victory confirmed, defeat without revival, or a
    * successful escape. Otherwise it plays a round through playRound, which returns false. The
    * checks run in this order, so victory takes precedence if both sides are down.
    */
   public final boolean update() {
      this.roundCount = 0;
      boolean done;
      // Victory. The winners pose, each member's experience is computed, and then a frame loop
      // counts gold and experience up. Once everything has settled the loop handles level-ups, and
      // it exits only when key 53 (the MIDP code for the 5 key) is pressed after settling.
      if (allDown(this.enemyFighters)) {
         this.setBanner("战斗胜利!");
         AnimatedActor[] winners;
         if (this.ownerPet != null) {
            winners = new AnimatedActor[2];
            winners[0] = this.ownerPet;
            winners[1] = this.petSprite;
            this.ownerPet.playAt(2, 0);
         } else {
            winners = new AnimatedActor[1];
            winners[0] = this.petSprite;
         }

         this.petSprite.playAt(4, 0);
         this.runSprites(winners);
         this.battleState = 1;
         int[] expGains = new int[this.partyFighters.length];

         for(int i = 0; i < expGains.length; ++i) {
            Monster member = this.partyFighters[i];
            int gain;
            // Only living members below level 30 earn experience. An enemy counts only if its
            // level plus 10 exceeds the member's. Example: member 20 against enemy 12 with reward
            // 100 counts because 22 > 20, and since 20-5 = 15 > 12 the reward is cut by
            // (15-12)*100/5 = 60, leaving 40. The total is split over the full party size, dead
            // members included, then doubled under doubleExp.
            if (member != null && !member.isDead() && member.getLevel() != 30) {
               int total = 0;

               for(int j = 0; j < this.enemyFighters.length; ++j) {
                  Monster enemy = this.enemyFighters[j];
                  if (enemy != null && enemy.getLevel() + 10 > member.getLevel()) {
                     int reward = enemy.getExpReward();
                     // enemies far below the member's level give less
                     if (member.getLevel() - 5 > enemy.getLevel()) {
                        reward -= (member.getLevel() - 5 - enemy.getLevel()) * reward / 5;
                     }

                     total += reward;
                  }
               }

               int share = total / this.partyFighters.length;
               if (WorldScreen.instance.doubleExp) {
                  share <<= 1;
               }

               gain = Math.max(0, share);
            } else {
               gain = 0;
            }

            expGains[i] = gain;
         }

         int[] shownGains = new int[expGains.length];
         int[] nameWidths = new int[this.partyFighters.length];

         for(int i = 0; i < nameWidths.length; ++i) {
            nameWidths[i] = GameUtil.font.stringWidth(this.partyFighters[i].name);
         }

         int playerNameWidth = GameUtil.font.stringWidth(WorldScreen.instance.player.label);
         int playerExpShown = 0;
         // goldStep is a tenth of the gain, at least 1. For 95 gold, ten frames add 9 each and the
         // eleventh adds the remaining 5; goldLeft then ends at -4, which the <= 0 test still
         // accepts.
         int goldGain = Math.max(0, this.goldReward);
         Graphics g = GameCanvas.graphics;
         int goldLeft = goldGain;
         int goldStep = Math.max(1, goldGain / 10);
         // Each result row fits either a text line or a bar over the level icon and digits. Seven
         // equal gaps share the rest of the screen around six rows.
         int iconHeight = Math.max(GameData.numberImage.getHeight(), GameData.levelImage.getHeight());
         int rowHeight = Math.max(GameUtil.lineHeight, Monster.expColors.length + iconHeight);
         int barWidth = GameCanvas.width / 4;
         int rowSpace = (GameCanvas.height - rowHeight * 6) / 7;
         GameCanvas.clearKeys();

         while(true) {
            long start = System.currentTimeMillis();
            int key = GameCanvas.pollKey();
            if (goldLeft > 0) {
               WorldScreen.instance.gold += Math.min(goldStep, goldLeft);
               goldLeft -= goldStep;
            }

            // GameUtil.approach moves the shown value toward its target. The member's exp grows by
            // exactly the step taken, so once settled each member has received expGains[i] in
            // total.
            for(int i = 0; i < shownGains.length; ++i) {
               this.partyFighters[i].exp += GameUtil.approach(shownGains[i], expGains[i]) - shownGains[i];
               shownGains[i] = GameUtil.approach(shownGains[i], expGains[i]);
            }

            // The player earns a fixed 10 exp per victory, counted up the same way.
            WorldScreen.instance.player.exp += GameUtil.approach(playerExpShown, 10) - playerExpShown;
            playerExpShown = GameUtil.approach(playerExpShown, 10);
            // The screen counts as settled only when the gold is fully paid, the player shows 10
            // and every member's shown gain equals its target.
            boolean settled = goldLeft <= 0 && playerExpShown == 10;

            for(int i = 0; i < shownGains.length; ++i) {
               if (expGains[i] != shownGains[i]) {
                  settled = false;
                  break;
               }
            }

            // Level-ups are checked on every settled frame while the loop waits for the key. A
            // member with enough exp for several levels therefore keeps levelling on later frames
            // for as long as exp stays at or above expNeeded below level 30.
            if (settled) {
               for(int i = 0; i < this.partyFighters.length; ++i) {
                  Monster member = this.partyFighters[i];
                  if (member != null && member.getLevel() < 30 && member.exp >= member.expNeeded) {
                     String memberName = member.name;
                     // levelUp returns the gains. Indices 0 to 4 hold the HP, MP, attack, defense
                     // and agility increases shown in rows 2 to 6; index 8 is a skill id to
                     // announce, and index 9 is an evolution id for showEvolution.
                     int[] growth = member.levelUp();
                     Graphics pg = GameCanvas.graphics;
                     int panelH = (Math.max(GameUtil.lineHeight + 2, GameData.bigNumberImage.getHeight()) << 2) + 8;
                     int panelW = GameCanvas.width;
                     int panelX = (GameCanvas.width - panelW) / 2;
                     int panelY = (GameCanvas.height - panelH) / 2;
                     int step = -1;

                     // level-up panel reveals one stat gain per step
                     while(step < 10) {
                        // Key 53 jumps to the final step and shows every gain at once. Otherwise
                        // one more row is revealed every 500 ms, which takes eleven frames as step
                        // goes from -1 to 9.
                        if (GameCanvas.pollKey() == 53) {
                           step = 10;
                        }

                        pg.setColor(2455690);
                        pg.fillRect(panelX, panelY, panelW, panelH);
                        pg.setColor(16776960);
                        int lineHeight = Math.max(GameData.bigNumberImage.getHeight(), GameUtil.lineHeight + 2);
                        int value = 0;
                        int lineY = panelY + 4 + lineHeight / 2;

                        // Even rows go in the left column and odd rows in the right, and lineY
                        // moves down after each odd row, so rows 0/1, 2/3, 4/5 and 6 share lines.
                        // Row 7 reaches default and is skipped.
                        for(int row = 0; row < 8; ++row) {
                           String label;
                           switch(row) {
                           case 0:
                              label = member.name;
                              break;
                           case 1:
                              label = "等级";
                              value = member.getLevel();
                              break;
                           case 2:
                              label = "生命";
                              value = member.maxHp;
                              break;
                           case 3:
                              label = "内力";
                              value = member.maxMp;
                              break;
                           case 4:
                              label = "攻击";
                              value = member.attack;
                              break;
                           case 5:
                              label = "防御";
                              value = member.defense;
                              break;
                           case 6:
                              label = "敏捷";
                              value = member.agility;
                              break;
                           default:
                              continue;
                           }

                           int textX = row % 2 == 0 ? panelX + 4 + 2 : panelX + panelW / 2;
                           GameUtil.drawText(pg, 0, 16776960, label, textX, lineY - GameUtil.lineHeight / 2, 20);
                           textX += GameUtil.font.stringWidth(label) + 1;
                           if (row != 0) {
                              // A revealed row shows the new value, an arrow and the signed gain;
                              // a hidden row shows the old value, which is the new value minus its
                              // gain. The level row always counts a gain of 1, so level 12 shows
                              // as 11 until it is revealed.
                              if (row <= step) {
                                 GameUtil.drawNumber(pg, GameData.numberImage, value, textX, lineY, 6);
                                 textX += ("" + value).length() * GameData.numberWidth + 1;
                                 GameUtil.drawImage(pg, GameData.arrowImage, 5, textX, lineY, 6);
                                 textX += GameData.arrowImage.getHeight();
                                 GameUtil.drawSignedNumber(pg, GameData.bigNumberImage, row == 1 ? 1 : growth[row - 2], textX, lineY, 6, true);
                              } else {
                                 GameUtil.drawNumber(pg, GameData.numberImage, value - (row == 1 ? 1 : growth[row - 2]), textX, lineY, 6);
                              }
                           }

                           if (row % 2 != 0) {
                              lineY += lineHeight;
                           }
                        }

                        FramedWidget.drawBorderFrame(pg, FramedWidget.borderPalette, panelX, panelY, panelW, panelH);
                        GameCanvas.canvas.flush();
                        ++step;
                        GameUtil.sleep(500L);
                     }

                     Ability learned = GameData.getSkill(growth[8]);
                     if (learned != null) {
                        (new MessageToast(member.name + "习得" + "#0000ff" + learned.label + "#!")).run();
                     }

                     showEvolution(memberName, member, growth[9]);
                  }
               }

               ItemData player = WorldScreen.instance.player;
               // A player level-up resets exp to 0 and raises the requirement by a fifth, so 100
               // becomes 120 and then 144.
               if (player.level < 30 && player.exp >= player.expNeeded && player.level < 30) {
                  player.exp = 0;
                  ++player.level;
                  player.expNeeded = player.expNeeded * 12 / 10;
               }

               // Confirming adds the reward item, files each caught monster through capture() and
               // leaves the loop with done set.
               if (key == 53) {
                  Ability prize = this.reward;
                  if (prize != null) {
                     WorldScreen.instance.addItemStack(prize, 1);
                     (new MessageToast("得到:" + prize.label)).run();
                  }

                  if (this.capturedFighters != null) {
                     for(int i = 0; i < this.capturedFighters.size(); ++i) {
                        this.capture((Monster)this.capturedFighters.elementAt(i));
                     }
                  }

                  done = true;
                  break;
               }
            }

            GameUtil.drawTiled(g, this.bgOverlay, 0, 0, GameCanvas.width, GameCanvas.height);
            int rowY = rowSpace;
            GameUtil.drawText(g, 0, 16777215, "钱:" + WorldScreen.instance.gold, GameCanvas.width / 3, rowY, 17);
            GameUtil.drawText(g, 0, 16776960, "+" + goldGain, (GameCanvas.width << 1) / 3, rowY, 17);
            rowY += rowHeight + rowSpace;
            GameUtil.drawText(g, 0, 16777215, "经验值:", GameCanvas.width / 3, rowY, 17);
            rowY += rowHeight + rowSpace;
            GameUtil.drawText(g, 0, 16711680, WorldScreen.instance.player.label, GameCanvas.width / 3, rowY + rowHeight / 2 - GameUtil.lineHeight / 2, 17);
            GameUtil.drawSignedNumber(g, GameData.numberImage, 10, GameCanvas.width / 3 + playerNameWidth / 2 + 2, rowY + rowHeight / 2, 6, true);
            g.drawImage(GameData.levelImage, GameCanvas.width * 3 / 4, rowY + iconHeight, 40);
            GameUtil.drawNumber(g, GameData.numberImage, WorldScreen.instance.player.level, GameCanvas.width * 3 / 4, rowY + iconHeight, 36);
            // The fill is the percentage through the current level, exp % expNeeded * 100 /
            // expNeeded; 50 of 120 gives 41.
            GameUtil.drawBar(g, GameCanvas.width * 3 / 4 - barWidth / 2, rowY + iconHeight, barWidth, 0, Monster.expColors, WorldScreen.instance.player.exp % WorldScreen.instance.player.expNeeded * 100 / WorldScreen.instance.player.expNeeded);
            rowY += rowHeight + rowSpace;
            int index = 0;

            while(index < this.partyFighters.length) {
               Monster member = this.partyFighters[index];
               // rowY still advances for skipped members, so a dead or level-30 member leaves a
               // blank row in its place.
               if (member != null && !member.isDead() && member.getLevel() < 30) {
                  GameUtil.drawText(g, 0, 16777215, member.name, GameCanvas.width / 3, rowY + rowHeight / 2 - GameUtil.lineHeight / 2, 17);
                  GameUtil.drawSignedNumber(g, GameData.numberImage, expGains[index], GameCanvas.width / 3 + nameWidths[index] / 2 + 2, rowY + rowHeight / 2, 6, true);
                  g.drawImage(GameData.levelImage, GameCanvas.width * 3 / 4, rowY + iconHeight, 40);
                  GameUtil.drawNumber(g, GameData.numberImage, member.getLevel(), GameCanvas.width * 3 / 4, rowY + iconHeight, 36);
                  GameUtil.drawBar(g, GameCanvas.width * 3 / 4 - barWidth / 2, rowY + iconHeight, barWidth, 0, Monster.expColors, member.exp % member.expNeeded * 100 / member.expNeeded);
               }

               ++index;
               rowY += rowHeight + rowSpace;
            }

            GameCanvas.canvas.flush();
            GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
         }
      } else if (allDown(this.partyFighters)) {
         done = this.onDefeat();
      } else if (this.retreatRequested) {
         this.retreatRequested = false;
         int enemyPower = Monster.averageLevel(this.enemyFighters);
         int chance = 50 - (Monster.averageLevel(this.partyFighters) - enemyPower) * 5 / 100;
         if (GameUtil.randomInt(100) <= chance) {
            this.battleState = 3;
            (new MessageToast("逃跑成功", 2000L)).run();
            done = true;
         } else {
            (new MessageToast("逃跑失败", 2000L)).run();
            done = false;
         }
      } else {
         done = false;
      }

      if (done) {
         return true;
      } else {
         return this.playRound();
      }
   }

   /**
    * Runs the BattleItemWheel first. Then each living enemy picks a skill with the seeded rng and
    * queues it with its targets, and finally the whole queue executes. It always returns false, so
    * update() never ends the battle through this path.
    */
   private boolean playRound() {
      this.selectedIndex = -1;
      BattleItemWheel menu = new BattleItemWheel(this);
      menu.run();

      for(int i = 0; i < this.enemyFighters.length; ++i) {
         if (this.enemyFighters[i] != null && !this.enemyFighters[i].isDead()) {
            Monster enemy = this.enemyFighters[i];
            this.setBanner(enemy.name + "(" + Ability.elementName(enemy.template.element) + ")");
            Skill skill = enemy.pickSkill(this.rng);
            Monster[] targets;
            // rng is drawn here only when targetSide is 1. A single-target skill aimed at the
            // party hits the lowest-level living member when the draw is below 70. Every other
            // case picks random living fighters from the side targetSide selects, and area skills
            // take up to partyFighters.length of them even when aimed at the enemies' own side.
            if (skill.targetSide == 1 && GameUtil.nextInt(this.rng, 100) < 70 && skill.targetScope == 1) {
               targets = new Monster[]{weakestAlive(this.partyFighters)};
            } else {
               targets = this.pickRandomTargets(skill.targetSide == 1 ? this.partyFighters : this.enemyFighters, skill.targetScope == 1 ? 1 : this.partyFighters.length);
            }

            this.queueAction(new ControlCheck(this, enemy, skill, targets));
            this.flushEffects();
            this.setBanner((String)null);
         }
      }

      this.runActions();
      return false;
   }

   /**
    * Example: with shakeX 5 and 5 ticks, successive calls give -5, 5, -5, 5 and then 0, which ends
    * the shake.
    */
   private void tickShake() {
      if (this.shakeTicks <= 0) {
         return;
      }

      --this.shakeTicks;
      if (this.shakeTicks <= 0) {
         this.shakeX = 0;
         this.shakeY = 0;
      } else {
         this.shakeX = -this.shakeX;
         this.shakeY = -this.shakeY;
      }

   }

   /**
    * Executes the queue in order. A living fighter with a status and turns left first spends one
    * turn of it: status 2 costs a tenth of max HP, 16 a tenth of max MP, 8 skips the action, and
    * 32 makes a random strike with skill 2001 and then skips. Each slot is cleared after use. The
    * loop returns as soon as either side is wiped out, leaving later slots in the queue.
    */
   private void runActions() {
      this.selectedIndex = -1;

      for(int i = 0; i < this.actionQueue.length; ++i) {
         ControlCheck action = this.actionQueue[i];
         if (action != null) {
            Monster actor = action.target;
            boolean skipTurn;
            if (actor != null && !actor.isDead() && actor.status != 0 && actor.statusTurns > 0) {
               --actor.statusTurns;
               boolean skip = false;
               int change = 0;
               switch(actor.status) {
               case 2:
                  // Max HP 250 loses 25. Integer division means a max below 10 loses nothing, and
                  // then no popup appears.
                  change = -actor.maxHp / 10;
                  actor.changeHp(change);
                  break;
               case 8:
                  skip = true;
                  break;
               case 16:
                  change = -actor.maxMp / 10;
                  actor.addMp(change);
                  break;
               case 32: {
                  // confused: strikes a random fighter of either side
                  Monster target = this.randomAlive(GameUtil.nextInt(this.rng, 100) > 50 ? this.partyFighters : this.enemyFighters);
                  if (actor != null && target != null) {
                     this.attack(actor, target, GameData.getSkill(2001), true);
                  }

                  skip = true;
                  break;
               }
               default:
                  break;
               }

               if (change != 0) {
                  Popup popup = makeFloatText(change, GameData.bigNumberImage, actor.x, actor.y);
                  this.damageTexts.addElement(popup);
                  this.flushEffects();
               }

               if (actor.isDead()) {
                  this.playAnim(this.flashSprite.getSprite(1, actor.getFacing() == 0), 0, actor.x, actor.y);
               }

               if (actor.statusTurns <= 0) {
                  actor.status = 0;
               }

               skipTurn = skip;
            } else {
               skipTurn = false;
            }

            if (!skipTurn) {
               action.check();
            }

            this.actionQueue[i] = null;
            if (allDown(this.enemyFighters) || allDown(this.partyFighters)) {
               return;
            }
         }
      }

   }

   /**
    * Blocks, redrawing about every 50 ms, until every popup and spark has finished; it returns at
    * once when both lists are already empty.
    */
   private void flushEffects() {
      if (this.damageTexts.isEmpty() && this.effectSprites.isEmpty()) {
         return;
      }

      while(true) {
         long start = System.currentTimeMillis();
         this.updateSprites();
         this.repaint();
         if (this.damageTexts.isEmpty() && this.effectSprites.isEmpty()) {
            return;
         }

         GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
      }
   }

   /**
    * First living party index after the given one; passing -1 starts the search at 0. Returns -1
    * when no later member is alive. Every entry is dereferenced, so the party must have no null
    * slots.
    */
   private int nextAliveIndex(int index) {
      if (++index < 0) {
         index = 0;
      }

      while(index < this.partyFighters.length) {
         if (!this.partyFighters[index].isDead()) {
            return index;
         }

         ++index;
      }

      return -1;
   }

   /**
    * Shows the result name for a negative code as red text rising from (x, y); facing is not read.
    */
   private static Popup makeHitFloat(int result, int x, int y, int facing) {
      return makeTextFloat(Ability.resultName(result), x, y);
   }

   /**
    * Opens a window three quarters of the screen in size, centred, listing the inventory filtered
    * by kind. Returns the chosen item only when the window result is 0 and an entry is selected;
    * otherwise returns null.
    */
   private static Ability chooseItem(int kind) {
      ItemPicker inventory = new ItemPicker(kind);
      Window window = new Window(inventory, GameCanvas.width / 8, GameCanvas.height / 8, GameCanvas.width * 3 / 4, GameCanvas.height * 3 / 4);
      window.run();
      return window.getResult() == 0 && inventory.getSelectedEntry() != null ? inventory.getSelectedEntry().item : null;
   }

   /**
    * Interactive target picker. The cursor starts on the first eligible candidate, keys 50 and 56
    * (2 and 8) move it back and forth, 53 returns the selection and -7 returns null. The selection
    * is pickTargets from the cursor, so with count 2 it is the cursor fighter plus the next
    * eligible one. Each frame draws an arrow by every selected fighter and names a single target
    * with its element in the banner.
    */
   private Monster[] pickTeam(Monster[] candidates, boolean includeDead, int count, Ability item) {
      if (candidates == null) {
         return null;
      }

      int cursor = nextTarget(candidates, -1, includeDead);
      if (cursor == -1) {
         return null;
      }

      Monster[] selected = pickTargets(candidates, cursor, count, includeDead);

      while(true) {
         long start = System.currentTimeMillis();
         switch(GameCanvas.pollKey()) {
         case -7:
            return null;
         case 50: {
            int previous;
            if (candidates != null) {
               // The backward search mirrors nextTarget: it walks left with wrap-around for at
               // most one full lap, and the cursor stays put if nothing qualifies.
               int index = (cursor - 1 + candidates.length) % candidates.length;
               int tries = 0;

               while(true) {
                  if (tries >= candidates.length) {
                     previous = cursor;
                     break;
                  }

                  Monster candidate = candidates[index];
                  if (candidate != null && (includeDead || !candidate.isDead())) {
                     previous = index;
                     break;
                  }

                  ++tries;
                  index = (index - 1 + candidates.length) % candidates.length;
               }
            } else {
               previous = -1;
            }

            cursor = previous;
            selected = pickTargets(candidates, cursor, count, includeDead);
            break;
         }
         case 53:
            return selected;
         case 56:
            cursor = nextTarget(candidates, cursor, includeDead);
            selected = pickTargets(candidates, cursor, count, includeDead);
            break;
         default:
            break;
         }

         this.updateSprites();
         this.paintAtPos(GameCanvas.graphics);
         if (selected != null) {
            for(int i = 0; i < selected.length; ++i) {
               if (selected[i] != null) {
                  Graphics g = GameCanvas.graphics;
                  Monster target = selected[i];
                  if (this.arrowImage != null && target != null) {
                     // the arrow blinks into a weakness mark when the skill's element suits
                     boolean effective = item != null && item.kind == 3 && (Ability.beats(((Skill)item).element, target.template.element) || Ability.overcomes(((Skill)item).element, target.template.element));
                     // arrowTick advances once per selected target per frame, so with several
                     // targets the blink runs faster.
                     this.arrowTick = (this.arrowTick + 1) % 20;
                     int arrowY = target.y - target.spriteHeight / 2;
                     switch(target.getFacing()) {
                     case 0: {
                        int arrowX = target.x + target.spriteWidth / 2;
                        if (effective && this.arrowTick < 10) {
                           this.drawItemEffect(g, item, target, arrowX, arrowY, 6);
                           break;
                        }

                        g.drawImage(this.arrowImage, arrowX, arrowY, 6);
                        break;
                     }
                     case 1: {
                        int arrowX = target.x - target.spriteWidth / 2;
                        if (effective && this.arrowTick < 10) {
                           this.drawItemEffect(g, item, target, arrowX, arrowY, 10);
                           break;
                        }

                        GameUtil.drawImage(g, this.arrowImage, 2, arrowX, arrowY, 10);
                        break;
                     }
                     default:
                        break;
                     }

                     // Kind-3 targets also get a 40 px HP bar 7 px above their base; at 50% HP the
                     // fill is 40*50/100-2 = 18 px inside the frame.
                     if (target.kind == 3) {
                        int barX = target.x - 20;
                        int barY = target.y - 7;
                        g.setColor(13245467);
                        g.fillRect(barX + 1, barY + 1, 40 * target.getHpPercent() / 100 - 2, 5);
                        g.setColor(0);
                        g.drawRect(barX, barY, 39, 6);
                     }
                  }
               }
            }

            if (selected.length == 1 && selected[0] != null) {
               this.setBanner(selected[0].name + "[ " + Ability.elementName(selected[0].template.element) + " ]");
            }
         }

         GameCanvas.canvas.flush();
         GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
      }
   }

   /**
    * Gives the side a skill reaches from the acting fighter's point of view: targetSide 1 means
    * the opposing side, and any other value means its own side.
    */
   private Monster[] selectTargets(Monster monster, Skill skill) {
      if (this.isPlayerSide(monster)) {
         if (skill.targetSide == 1) {
            return this.enemyFighters;
         } else {
            return this.partyFighters;
         }
      } else if (skill.targetSide == 1) {
         return this.partyFighters;
      } else {
         return this.enemyFighters;
      }
   }

   /**
    * Walks the candidates in a circle from start, collecting up to count that are non-null and
    * alive (or any, when includeDead is set), visiting each slot at most once. With three living
    * candidates, start 2 and count 2 give {c2, c0}. Returns null for a null array, a count below
    * 1, or no match.
    */
   private static Monster[] pickTargets(Monster[] candidates, int start, int count, boolean includeDead) {
      if (candidates != null && count > 0) {
         Vector found = new Vector();
         int picked = 0;
         int tries = 0;

         while(tries < candidates.length) {
            Monster candidate = candidates[start];
            if (candidate != null && (!candidate.isDead() || includeDead)) {
               found.addElement(candidate);
               if (++picked == count) {
                  break;
               }
            }

            ++tries;
            start = (start + 1) % candidates.length;
         }

         if (found.size() == 0) {
            return null;
         } else {
            Monster[] result = new Monster[found.size()];
            found.copyInto(result);
            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * Only skills (kind 3) qualify. The left half of the weak image is drawn when the skill's
    * element beats the target's, the right half when it overcomes it, and nothing otherwise.
    */
   private void drawItemEffect(Graphics g, Ability item, Monster target, int x, int y, int anchor) {
      if (this.weakImage != null && item != null && item.kind == 3 && target != null) {
         if (Ability.beats(((Skill)item).element, target.template.element)) {
            GameUtil.drawRegion(g, this.weakImage, 0, 0, this.weakImage.getWidth() / 2, this.weakImage.getHeight(), 0, x, y, anchor);
         } else if (Ability.overcomes(((Skill)item).element, target.template.element)) {
            GameUtil.drawRegion(g, this.weakImage, this.weakImage.getWidth() / 2, 0, this.weakImage.getWidth() / 2, this.weakImage.getHeight(), 0, x, y, anchor);
         }

      }
   }

   /**
    * Uniform pick among the living fighters using the seeded rng; returns null when none are
    * alive.
    */
   private Monster randomAlive(Monster[] fighters) {
      Vector alive = aliveVector(fighters);
      if (alive != null && alive.size() != 0) {
         return (Monster)alive.elementAt(GameUtil.nextInt(this.rng, alive.size()));
      } else {
         return null;
      }
   }

   /**
    * Returns the lowest-level living fighter; on a tie the first one in the array wins.
    */
   private static Monster weakestAlive(Monster[] fighters) {
      if (fighters == null) {
         return null;
      } else {
         Monster weakest = null;

         for(int i = 0; i < fighters.length; ++i) {
            if (fighters[i] != null && !fighters[i].isDead()) {
               if (weakest == null) {
                  weakest = fighters[i];
               }

               if (fighters[i].getLevel() < weakest.getLevel()) {
                  weakest = fighters[i];
               }
            }
         }

         return weakest;
      }
   }

   /**
    * If count reaches the number alive, every living fighter is returned, in reverse array order
    * as aliveVector collects them. Otherwise count fighters are drawn without repeats using the
    * seeded rng. Returns null when no one is alive.
    */
   private Monster[] pickRandomTargets(Monster[] fighters, int count) {
      Vector alive = aliveVector(fighters);
      if (alive != null && alive.size() != 0) {
         if (count >= alive.size()) {
            Monster[] all = new Monster[alive.size()];

            for(int i = 0; i < all.length; ++i) {
               all[i] = (Monster)alive.elementAt(i);
            }

            return all;
         } else {
            Monster[] picked = new Monster[count];

            for(int i = 0; i < picked.length; ++i) {
               int index = GameUtil.nextInt(this.rng, alive.size());
               picked[i] = (Monster)alive.elementAt(index);
               alive.removeElementAt(index);
            }

            return picked;
         }
      } else {
         return null;
      }
   }

   /**
    * Collects living, non-null fighters from the last index down. Returns null for a null or empty
    * array and an empty vector when everyone is down.
    */
   private static Vector aliveVector(Monster[] fighters) {
      if (fighters != null && fighters.length != 0) {
         Vector alive = new Vector();

         for(int i = fighters.length - 1; i >= 0; --i) {
            if (fighters[i] != null && !fighters[i].isDead()) {
               alive.addElement(fighters[i]);
            }
         }

         return alive;
      } else {
         return null;
      }
   }

   /**
    * Index of the next eligible candidate after current, wrapping around; current -1 starts the
    * search at 0. If a full lap finds nobody, the index ends where the search began, so only a
    * null array yields -1.
    */
   private static int nextTarget(Monster[] candidates, int current, boolean includeDead) {
      if (candidates == null) {
         return -1;
      } else {
         int index = (current + 1) % candidates.length;

         for(int tries = 0; tries < candidates.length; ++tries) {
            Monster candidate = candidates[index];
            if (candidate != null && (includeDead || !candidate.isDead())) {
               return index;
            }

            index = (index + 1) % candidates.length;
         }

         return index;
      }
   }

   /**
    * True when no non-null entry is alive, which includes a null array, an empty array and an
    * array of only nulls.
    */
   private static boolean allDown(Monster[] fighters) {
      if (fighters == null) {
         return true;
      } else {
         for(int i = 0; i < fighters.length; ++i) {
            if (fighters[i] != null && !fighters[i].isDead()) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Sets battleState 2, shows the defeat banner and waits for the pet's pose. When petAllowed is
    * false and ShopScreen has purchases, a successful purchaseItem(0) resumes the fight: enemies
    * are weakened, every member levels up twice and resets its battle state, and false keeps the
    * battle going. Otherwise every member gets changeHp(1) and true ends the battle.
    */
   private boolean onDefeat() {
      this.battleState = 2;
      this.setBanner("战斗失败!");
      this.petSprite.playAt(3, 0);
      this.addSprite(this.petSprite);
      if (!this.petAllowed && ShopScreen.purchasedIds.size() > 0) {
         boolean revived;
         if (ShopScreen.purchaseItem(0)) {
            for(int i = 0; i < this.enemyFighters.length; ++i) {
               // 75 HP becomes 37, while an enemy at exactly 1 HP keeps it.
               if (this.enemyFighters[i] != null && !this.enemyFighters[i].isDead() && this.enemyFighters[i].hp > 1) {
                  this.enemyFighters[i].hp = this.enemyFighters[i].hp / 2;
               }
            }

            for(int i = 0; i < this.partyFighters.length; ++i) {
               for(int j = 0; j < 2; ++j) {
                  this.partyFighters[i].levelUp();
               }

               this.partyFighters[i].resetBattleState();
            }

            this.petSprite.setAnimation(0);
            this.bannerText = "";
            revived = true;
         } else {
            revived = false;
         }

         if (revived) {
            return false;
         }
      }

      for(int i = 0; i < this.partyFighters.length; ++i) {
         this.partyFighters[i].changeHp(1);
      }

      return true;
   }

   /**
    * Returns quietly if the id is negative or any lookup fails. It alternates the monster's
    * current animation and the new spirit's in a 100x100 box for 11 rounds, holding each view for
    * step*50 ms from 500 down to 0 so the flicker speeds up. It then holds the spirit for 2 s and
    * announces the change.
    */
   private static void showEvolution(String memberName, Monster monster, int spiritId) {
      if (spiritId < 0) {
         return;
      }

      SpiritData spirit = GameData.findMonster(spiritId);
      if (spirit == null) {
         return;
      }

      SpriteSet spiritSet = SpriteSet.load(spirit.spriteName);
      if (spiritSet == null) {
         return;
      }

      AnimationPlayer spiritAnim = spiritSet.getSprite(0, false);
      if (spiritAnim == null) {
         return;
      }

      Graphics g = GameCanvas.graphics;
      AnimationPlayer current = monster.getPlayer();
      int left = (GameCanvas.width - 100) / 2;
      int top = (GameCanvas.height - 100) / 2;
      Image background = GameUtil.loadImage("/bg_pets.png");

      // alternate between the monster and the spirit, faster each time
      for(int step = 10; step >= 0; --step) {
         // The background image is drawn twice around the box centre, first with anchor 24 (TOP |
         // RIGHT) and then through transform 2 with anchor 20 (TOP | LEFT). Without the image a
         // solid box is filled instead.
         if (background != null) {
            g.drawImage(background, left + 50, top, 24);
            GameUtil.drawImage(g, background, 2, left + 50, top, 20);
         } else {
            g.setColor(9727058);
            g.fillRect(left, top, 100, 100);
         }

         current.paint(g, left + 50, top + 50 + monster.spriteHeight / 2);
         GameCanvas.canvas.flush();
         GameUtil.sleep((long)(step * 50));
         if (background != null) {
            g.drawImage(background, left + 50, top, 24);
            GameUtil.drawImage(g, background, 2, left + 50, top, 20);
         } else {
            g.setColor(9727058);
            g.fillRect(left, top, 100, 100);
         }

         spiritAnim.paint(g, left + 50, top + 50 + spiritAnim.getMaxHeight() / 2);
         GameCanvas.canvas.flush();
         GameUtil.sleep((long)(step * 50));
      }

      if (background != null) {
         g.drawImage(background, left + 50, top, 24);
         GameUtil.drawImage(g, background, 2, left + 50, top, 20);
      } else {
         g.setColor(9727058);
         g.fillRect(left, top, 100, 100);
      }

      spiritAnim.paint(g, left + 50, top + 50 + spiritAnim.getMaxHeight() / 2);
      GameCanvas.canvas.flush();
      GameUtil.sleep(2000L);
      (new MessageToast("#00cc00" + memberName + "#" + "进化成" + "#00cc00" + spirit.name + "#" + "了" + "!")).run();
   }

   /**
    * Single-target melee sequence. A dead target is swapped for a random living fighter on the
    * side the skill reaches, the MP cost is paid, and a critical roll plays the crit flash while
    * only sprites are drawn. Unless inPlace is set, the striker walks to 50 px in front of the
    * target, plays animation 2 and then walks or snaps back. The damage is spread over the
    * animation's key frames.
    */
   private void attack(Monster attacker, Monster target, Skill skill, boolean inPlace) {
      if (attacker != null && skill != null && target != null) {
         if (target.isDead()) {
            target = this.randomAlive(this.selectTargets(attacker, skill));
         }

         attacker.addMp(-skill.mpCost);
         boolean critical = attacker.rollCritical(this.rng);
         if (critical) {
            this.drawingSkill = true;
            SpriteSet critSet = SpriteSet.load("a_m3");
            if (critSet != null) {
               this.playAnim(critSet.getSprite(0, false), 0, attacker.x, attacker.y - attacker.spriteHeight / 2);
            }

            this.drawingSkill = false;
            this.repaint();
         }

         int homeX = attacker.x;
         int homeY = attacker.y;
         if (!inPlace) {
            if (attacker.model.getSprite(1, attacker.mirrored) != null) {
               attacker.setAnimation(1);
            }

            int destX;
            int destY;
            if (attacker.getFacing() == 0) {
               destX = target.x - 50;
               destY = target.y;
            } else {
               destX = target.x + 50;
               destY = target.y;
            }

            this.moveSprite(attacker, destX, destY);
            this.paintAtPos(GameCanvas.graphics);
            GameCanvas.canvas.flush();
         }

         attacker.playFull(2, 0, 0, attacker.mirrored, true);
         boolean hit = true;
         if (target != null && !target.isDead()) {
            Graphics g = GameCanvas.graphics;
            int lastHitFrame = -1;
            // Each key frame makes a fresh damage roll divided by the key-frame count, so a
            // multi-hit animation totals about one hit: rolls of 90 over 3 key frames land 30 each
            // time.
            int hits = attacker.getPlayer() == null ? 1 : attacker.getPlayer().getKeyFrameCount();
            int[] bonuses = this.isPlayerSide(attacker) ? WorldScreen.instance.player.getBonuses() : this.enemyStats;

            while(!attacker.isReady()) {
               long start = System.currentTimeMillis();
               this.updateSprites();
               this.tickShake();
               // A hit lands when isDone reports true on a frame number not hit yet, so each key
               // frame hits once even if it lasts several ticks.
               if (attacker.isDone() && lastHitFrame != attacker.getFrame() && hit) {
                  ++this.roundCount;
                  target.playAt(4, 0);
                  target.queueFrame(0, -1);
                  lastHitFrame = attacker.getFrame();
                  AnimatedActor spark = new AnimatedActor(this.hitSprite);
                  spark.playAt(0, 0);
                  spark.x = target.x;
                  spark.y = target.y - target.spriteHeight / 2;
                  this.effectSprites.addElement(spark);
                  int damage = skill.damage(attacker, target, critical, this.rng, bonuses) / hits;
                  Popup popup;
                  // A negative result is a result code rather than damage, and it is shown as its
                  // name instead of a number.
                  if (damage >= 0) {
                     target.changeHp(-damage);
                     hit = true;
                     popup = makeFloatText(-damage, GameData.bigNumberImage, target.x, target.y);
                  } else {
                     popup = makeDamageFloat(damage, target.x, target.y, attacker.getFacing());
                  }

                  this.damageTexts.addElement(popup);
                  if (critical) {
                     this.shakeX = 5;
                     this.shakeY = 0;
                     this.shakeTicks = 5;
                  }
               }

               this.paintAtPos(g);
               GameCanvas.canvas.flush();
               GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
            }

            // The shake is cut off after the animation so the background never stays offset.
            this.shakeTicks = 0;
            this.shakeX = 0;
            this.shakeY = 0;
            // the animation had no hit frame: deal the damage once at the end
            if (lastHitFrame == -1) {
               if (hit) {
                  int damage = skill.damage(attacker, target, critical, this.rng, bonuses) / hits;
                  Popup popup;
                  if (damage >= 0) {
                     target.changeHp(-damage);
                     popup = makeFloatText(-damage, GameData.bigNumberImage, target.x, target.y);
                  } else {
                     popup = makeDamageFloat(damage, target.x, target.y, attacker.getFacing());
                  }

                  this.damageTexts.addElement(popup);
               } else {
                  Popup popup = makeTextFloat("失误", target.x, target.y);
                  this.damageTexts.addElement(popup);
               }
            }

            // A target killed by the blow plays the flash set's first animation, mirrored when it
            // faces 0.
            if (target.isDead()) {
               this.playSpriteAnim(this.flashSprite, 0, target.getFacing() == 0, 0, target.x, target.y);
            }
         }

         if (!inPlace) {
            // The return walk uses animation 3 when the model has one; otherwise the striker snaps
            // straight home.
            if (attacker.model.getSprite(3, attacker.mirrored) != null) {
               attacker.setAnimation(3);
               this.moveSprite(attacker, homeX, homeY);
            } else {
               attacker.x = homeX;
               attacker.y = homeY;
            }

            // The list is re-sorted so overlap follows the striker's restored y.
            this.sortSprites();
         }

         if (!attacker.isDead()) {
            attacker.setAnimation(0);
         }

         this.repaint();
         this.flushEffects();
         this.setBanner((String)null);
         this.drawingSkill = false;
      }
   }

   /**
    * Number popup that starts at (x, y), targets a point 42 px higher and has speedY -3.
    */
   private static Popup makeFloatText(int value, Image font, int x, int y) {
      Popup popup = new Popup(value, font);
      popup.x = x;
      popup.y = y;
      popup.targetY = popup.y - 42;
      popup.speedY = -3;
      return popup;
   }

   private static Popup makeDamageFloat(int result, int x, int y, int facing) {
      return makeTextFloat(Ability.resultName(result), x, y);
   }

   /**
    * Red text popup with the same rise as the number popups. Null text gives a null popup, which
    * updateSprites drops and drawSprites skips.
    */
   private static Popup makeTextFloat(String text, int x, int y) {
      if (text == null) {
         return null;
      } else {
         Popup popup = new Popup(text, 16711680);
         popup.x = x;
         popup.y = y;
         popup.targetY = popup.y - 42;
         popup.speedY = -3;
         return popup;
      }
   }

   /**
    * Multi-target skill sequence, limited to kind-3 skills. Dead targets are nulled in the
    * caller's array, and nothing happens if every entry was a dead fighter. The effect
    * a_m<effectId> plays at each target or, for full-screen skills, scattered over a grid. Each
    * key frame hits every living target with a fresh, non-critical roll divided by the key-frame
    * count. Statuses are rolled and applied afterwards.
    */
   private void multiAttack(Monster attacker, Skill skill, Monster[] targets) {
      if (attacker != null && skill != null && targets != null && skill.kind == 3) {
         boolean allGone = true;

         for(int i = 0; i < targets.length; ++i) {
            if (targets[i] != null && targets[i].isDead()) {
               targets[i] = null;
            } else {
               allGone = false;
            }
         }

         if (allGone) {
            return;
         }

         AnimationPlayer anim = SpriteSet.createAnimation("a_m" + skill.effectId, 0, 0, attacker.getFacing() == 0);
         int[] bonuses = this.isPlayerSide(attacker) ? WorldScreen.instance.player.getBonuses() : this.enemyStats;
         int fieldHeight = GameCanvas.height - panelHeight;
         int margin = anim == null ? 0 : anim.getMaxWidth();
         // Example on a 240 px screen with a 40 px wide effect: margin 40 and spread 160, so
         // column 0 gets x between 40 and 93, and the rows sit at one third, two thirds and the
         // full field height.
         int spread = GameCanvas.width - (anim == null ? 0 : anim.getMaxWidth() << 1);
         int[][] spots;
         if (skill.isFullScreen()) {
            // scatter the effect over a grid covering the field
            spots = new int[gridCols * gridRows][2];

            for(int row = 0; row < gridRows; ++row) {
               for(int col = 0; col < gridCols; ++col) {
                  spots[row * gridCols + col][0] = GameUtil.randomRange(margin + col * (spread / gridCols), margin + (col + 1) * (spread / gridCols));
                  spots[row * gridCols + col][1] = 0 + (row + 1) * (fieldHeight / gridRows);
               }
            }
         } else {
            // Slots of nulled targets stay at (0, 0), which the paint loop treats as empty.
            spots = new int[targets.length][2];

            for(int i = 0; i < spots.length; ++i) {
               if (targets[i] != null) {
                  spots[i][0] = targets[i].x;
                  spots[i][1] = targets[i].y;
               }
            }
         }

         Graphics g = GameCanvas.graphics;
         int lastHitFrame = -1;
         int hits = anim == null ? 1 : anim.getKeyFrameCount();

         while(anim != null && !anim.isFinished()) {
            long start = System.currentTimeMillis();
            this.updateSprites();
            anim.advance();
            // At a low frame rate one extra step is taken, but not from a key frame, so a reached
            // key frame is never skipped before its hit is dealt.
            if (GameCanvas.canvas.fps < 15 && !anim.hasKeyFrame()) {
               anim.advance();
            }

            if (anim.hasKeyFrame() && lastHitFrame != anim.getFrame()) {
               ++this.roundCount;

               for(int i = 0; i < targets.length; ++i) {
                  Monster target = targets[i];
                  if (target != null && !target.isDead()) {
                     target.playAt(4, 0);
                     target.queueFrame(0, -1);
                     lastHitFrame = anim.getFrame();
                     AnimatedActor spark = new AnimatedActor(this.hitSprite);
                     spark.playWith(0, 0, 0, target.getFacing() == 0);
                     spark.x = target.x;
                     spark.y = target.y - target.spriteHeight / 2;
                     this.effectSprites.addElement(spark);
                     int damage = skill.damage(attacker, target, false, this.rng, bonuses) / hits;
                     target.changeHp(-damage);
                     if (damage != 0) {
                        Popup popup = makeFloatText(-damage, GameData.bigNumberImage, target.x, target.y);
                        this.damageTexts.addElement(popup);
                     }
                  }
               }
            }

            this.tickShake();
            // Non-magic, non-full-screen skills draw over the full scene; the other skills clear
            // the screen and show only sprites plus the effect.
            if (!skill.isMagic() && !skill.isFullScreen()) {
               this.paintAtPos(g);
            } else {
               GameCanvas.clearScreen(g);
               this.drawSprites(g);
            }

            if (anim != null) {
               for(int i = 0; i < spots.length; ++i) {
                  if (spots[i][0] != 0 || spots[i][1] != 0) {
                     anim.paint(g, spots[i][0], spots[i][1]);
                  }
               }
            }

            GameCanvas.canvas.flush();
            GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
         }

         // If no key frame hit a living target, or there was no animation at all, each living
         // target takes one full, undivided roll.
         if (lastHitFrame == -1) {
            for(int i = 0; i < targets.length; ++i) {
               Monster target = targets[i];
               if (target != null && !target.isDead()) {
                  int damage = skill.damage(attacker, target, false, this.rng, bonuses);
                  target.changeHp(-damage);
                  if (damage != 0) {
                     Popup popup = makeFloatText(-damage, GameData.bigNumberImage, target.x, target.y);
                     this.damageTexts.addElement(popup);
                  }
               }
            }
         }

         this.flushEffects();
         short[] statuses = new short[targets.length];

         // A status sticks on a successful rollStatus. When captureAllowed is false a second roll
         // must also succeed, and its value replaces the first. Targets that get a status have
         // stunTurns set to 10 before jiggle, and the status itself is applied with the skill's
         // turn count only after the shaking.
         for(int i = 0; i < targets.length; ++i) {
            if (targets[i] != null && !targets[i].isDead()) {
               statuses[i] = skill.rollStatus(this.rng);
               if (statuses[i] != 0) {
                  if (!this.captureAllowed) {
                     statuses[i] = skill.rollStatus(this.rng);
                     if (statuses[i] == 0) {
                        continue;
                     }
                  }

                  targets[i].stunTurns = 10;
               }
            }
         }

         this.jiggle(targets);

         for(int i = 0; i < statuses.length; ++i) {
            if (statuses[i] != 0 && targets[i] != null && !targets[i].isDead()) {
               targets[i].setStatus(statuses[i], skill.statusTurns);
            }
         }

         for(int i = 0; i < targets.length; ++i) {
            Monster target = targets[i];
            if (target != null && target.isDead()) {
               this.playAnim(this.flashSprite.getSprite(0, target.getFacing() == 0), 0, target.x, target.y);
            }
         }

      }
   }

   /**
    * Plays the set's first animation once at (x, y), mirrored if asked; the action and loop-count
    * parameters are not read.
    */
   private void playSpriteAnim(SpriteSet set, int unusedAction, boolean mirrored, int unusedLoops, int x, int y) {
      if (set == null) {
         return;
      }

      this.playAnim(set.getSprite(0, mirrored), 0, x, y);
   }

   /**
    * Blocking overlay animation drawn over the full scene; a negative loop count plays nothing. It
    * returns only when isFinished reports true.
    */
   private void playAnim(AnimationPlayer anim, int loops, int x, int y) {
      if (anim != null && loops >= 0) {
         anim.setLoopCount(loops);

         while(!anim.isFinished()) {
            long start = System.currentTimeMillis();
            anim.advance();
            if (GameCanvas.canvas.fps < 15 && !anim.hasKeyFrame()) {
               anim.advance();
            }

            this.paintAtPos(GameCanvas.graphics);
            anim.paint(GameCanvas.graphics, x, y);
            GameCanvas.canvas.flush();
            GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
         }

      }
   }

   private void addSprite(AnimatedActor sprite) {
      if (sprite == null) {
         return;
      }

      this.runSprites(new AnimatedActor[]{sprite});
   }

   /**
    * Blocks until every given sprite is ready with nothing queued, advancing the field sprites in
    * 20 ms steps. Only sprites in spriteList are advanced here, so a sprite outside the field
    * would never finish. A null or empty array returns at once.
    */
   private void runSprites(AnimatedActor[] sprites) {
      if (sprites != null && sprites.length != 0) {
         while(!allSpritesDone(sprites)) {
            this.updateSprites();
            this.repaint();
            GameUtil.sleep(20L);
         }

      }
   }

   /**
    * Null entries count as finished, and so does a null or empty array.
    */
   private static boolean allSpritesDone(AnimatedActor[] sprites) {
      if (sprites != null && sprites.length != 0) {
         for(int i = sprites.length - 1; i >= 0; --i) {
            if (sprites[i] != null && (!sprites[i].isReady() || !sprites[i].hasNoPendingFrames())) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Advances every field sprite, twice below 15 fps unless it is at a done point, and updates the
    * popups the same way. Finished or null popups are gathered first and removed after the loop so
    * that indices do not shift mid-iteration, and then the sparks are updated.
    */
   private void updateSprites() {
      for(int i = 0; i < this.spriteList.length; ++i) {
         AnimatedActor sprite = this.spriteList[i];
         if (sprite != null) {
            sprite.advance();
            if (GameCanvas.canvas.fps < 15 && !sprite.isDone()) {
               sprite.advance();
            }
         }
      }

      Vector finishedTexts = new Vector();

      for(int i = 0; i < this.damageTexts.size(); ++i) {
         Popup popup = (Popup)this.damageTexts.elementAt(i);
         if (popup == null) {
            finishedTexts.addElement(popup);
         } else {
            popup.update();
            if (GameCanvas.canvas.fps < 15) {
               popup.update();
            }

            if (popup.isFinished()) {
               finishedTexts.addElement(popup);
            }
         }
      }

      for(int i = 0; i < finishedTexts.size(); ++i) {
         this.damageTexts.removeElement(finishedTexts.elementAt(i));
      }

      this.updateEffects();
   }

   /**
    * Same scheme for sparks: a spark that reports isReady is collected and removed after the pass.
    */
   private void updateEffects() {
      Vector finishedEffects = new Vector();

      for(int i = 0; i < this.effectSprites.size(); ++i) {
         AnimatedActor effect = (AnimatedActor)this.effectSprites.elementAt(i);
         effect.advance();
         if (GameCanvas.canvas.fps < 15 && !effect.isDone()) {
            effect.advance();
         }

         if (effect.isReady()) {
            finishedEffects.addElement(effect);
         }
      }

      for(int i = 0; i < finishedEffects.size(); ++i) {
         this.effectSprites.removeElement(finishedEffects.elementAt(i));
      }

   }

   /**
    * The side is decided only by membership in partyFighters; any fighter outside that array
    * counts as the enemy side and uses enemyStats.
    */
   private boolean isPlayerSide(Monster monster) {
      return GameUtil.contains(this.partyFighters, monster);
   }

   /**
    * Files a caught monster. It gets a random spirit and affinity 6000 and is offered to the
    * player's beasts; 0 means success, and any other code shows its error text. For -11 a dialog
    * loop runs that ends only after a confirmed swap, a successful store or '释放', which simply
    * returns; the detail and comparison views go back to the dialog.
    */
   private void capture(Monster monster) {
      if (monster == null) {
         return;
      }

      monster.setSpirit(SpiritData.randomId());
      monster.setAffinity(6000);
      int result = WorldScreen.instance.addBeast(monster);
      if (result == 0) {
         (new MessageToast("捕捉" + monster.name + "成功" + "!")).run();
         return;
      }

      (new MessageToast(WorldScreen.errorMessage(result))).run();
      // the carried slots are full: let the player decide what to do with it
      if (result == -11) {
         (new MessageToast("身上的神兽已满,\n用#00cc00" + monster.name + "#" + "替换身上的神兽,\n还是放入训兽场?")).run();
         OptionDialog dialog = new OptionDialog(detailMenu, false);
         dialog.show();

         while(true) {
            long start = System.currentTimeMillis();
            int key = GameCanvas.pollKey();
            switch(key) {
            case 53: {
               String choice = dialog.getSelectedText();
               if (choice.equals("详细资料")) {
                  if (monster != null) {
                     PetPanel panel = new PetPanel(monster);
                     Window window = new Window(panel);
                     window.fillColor = 9727058;
                     window.run();
                  }
                  break;
               }

               if (choice.equals("与身上的神兽对比")) {
                  showCompare(monster);
                  break;
               }

               // '替换' leaves only when swapMember confirms a swap, and a failed store keeps the
               // dialog open; any label not handled here also stays.
               if (choice.equals("替换")) {
                  if (!this.swapMember(monster)) {
                     break;
                  }
               } else if (choice.equals("送去训兽场")) {
                  int stored = WorldScreen.instance.storeBeast(monster);
                  boolean storedOk;
                  if (stored == 0) {
                     (new MessageToast(monster.name + "已存入训兽场")).run();
                     storedOk = true;
                  } else {
                     (new MessageToast(WorldScreen.errorMessage(stored))).run();
                     storedOk = false;
                  }

                  if (!storedOk) {
                     break;
                  }
               } else if (!choice.equals("释放")) {
                  break;
               }

               dialog.hide();
               return;
            }
            default:
               dialog.handleKey(key, key);
               break;
            }

            dialog.paintAtPos(GameCanvas.graphics);
            GameCanvas.canvas.flush();
            GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
         }
      }
   }

   /**
    * Lets the player pick carried beasts one after another and read describeChanges against the
    * newcomer, until -7 closes the list.
    */
   private static void showCompare(Monster monster) {
      PetMenu menu = new PetMenu(WorldScreen.instance.beasts);
      Window window = new Window(menu);
      window.portrait = GameUtil.loadImage("/bg_menu.png");
      window.show();

      while(true) {
         long start = System.currentTimeMillis();
         int key = GameCanvas.pollKey();
         switch(key) {
         case -7:
            window.hide();
            return;
         case 53: {
            Monster carried = menu.getSelected();
            if (carried != null) {
               TextPage page = new TextPage("对比", carried.describeChanges(monster));
               (new Window(page)).run();
            }
            break;
         }
         default:
            window.handleKey(key, key);
            break;
         }

         window.paintAtPos(GameCanvas.graphics);
         GameCanvas.canvas.flush();
         GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
      }
   }

   /**
    * Pick a carried beast, then confirm in a sub-dialog, where comparing shows describeChanges and
    * stays open. On confirmation the newcomer takes that beast's slot in WorldScreen.beasts.
    * Returns true after a swap and false on -7 in the list; backing out of the sub-dialog returns
    * to the list.
    */
   private boolean swapMember(Monster newcomer) {
      PetMenu menu = new PetMenu(WorldScreen.instance.beasts);
      Window window = new Window(menu);
      window.show();

      while(true) {
         long start = System.currentTimeMillis();
         int key = GameCanvas.pollKey();
         switch(key) {
         case -7:
            window.hide();
            return false;
         case 53: {
            Monster carried = menu.getSelected();
            boolean swapped;
            if (carried != null && newcomer != null) {
               OptionDialog dialog = new OptionDialog(new String[]{"替换" + carried.name, "对比", "返回"}, true);
               dialog.show();
               boolean confirmed;

               choosing:
               while(true) {
                  long dialogStart = System.currentTimeMillis();
                  int dialogKey = GameCanvas.pollKey();
                  switch(dialogKey) {
                  case -7:
                     confirmed = false;
                     break choosing;
                  case 53: {
                     String choice = dialog.getSelectedText();
                     if (choice.equals("返回")) {
                        confirmed = false;
                        break choosing;
                     }

                     if (choice.equals("对比")) {
                        TextPage page = new TextPage("对比", carried.describeChanges(newcomer));
                        (new Window(page)).run();
                        break;
                     }

                     int index = WorldScreen.instance.indexOfBeast(carried);
                     WorldScreen.instance.beasts[index] = newcomer;
                     newcomer.inParty = false;
                     // The newcomer is already in the array and marked inactive, so the count
                     // covers the other beasts; it becomes active only when fewer than three are
                     // active.
                     if (WorldScreen.instance.countActiveBeasts() >= 3) {
                        newcomer.inParty = false;
                     } else {
                        newcomer.inParty = true;
                     }

                     confirmed = true;
                     break choosing;
                  }
                  default:
                     dialog.handleKey(dialogKey, dialogKey);
                     break;
                  }

                  dialog.paintAtPos(GameCanvas.graphics);
                  GameCanvas.canvas.flush();
                  GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - dialogStart)));
               }

               dialog.hide();
               swapped = confirmed;
            } else {
               swapped = false;
            }

            if (swapped) {
               window.hide();
               return true;
            }
            break;
         }
         default:
            window.handleKey(key, key);
            break;
         }

         window.paintAtPos(GameCanvas.graphics);
         GameCanvas.canvas.flush();
         GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
      }
   }

   /**
    * A fighter that already has a queued action keeps it, and the new one is ignored. Otherwise
    * the action goes before the first queued action whose fighter is slower, shifting the rest
    * down one slot so the last slot falls off, or into the first empty slot. Ties keep arrival
    * order.
    */
   public final void queueAction(ControlCheck action) {
      if (action != null && action.target != null) {
         for(int i = 0; i < this.actionQueue.length; ++i) {
            if (this.actionQueue[i] != null && this.actionQueue[i].target == action.target) {
               return;
            }
         }

         int[] bonuses = this.isPlayerSide(action.target) ? WorldScreen.instance.player.getBonuses() : this.enemyStats;

         // the queue is kept ordered by speed, fastest first
         for(int i = 0; i < this.actionQueue.length; ++i) {
            ControlCheck queued = this.actionQueue[i];
            if (queued == null) {
               this.actionQueue[i] = action;
               return;
            }

            if (queued.target == action.target) {
               this.actionQueue[i] = action;
               return;
            }

            // Example: with A at speed 30 and B at 20 queued, C at 25 lands between them, giving
            // A, C, B. Each fighter's speed uses its own side's bonus array.
            if (action.target.getEffectiveSpeed(bonuses) > queued.target.getEffectiveSpeed(this.isPlayerSide(queued.target) ? WorldScreen.instance.player.getBonuses() : this.enemyStats)) {
               for(int j = this.actionQueue.length - 1; j > i; --j) {
                  this.actionQueue[j] = this.actionQueue[j - 1];
               }

               this.actionQueue[i] = action;
               return;
            }
         }

      }
   }

   /**
    * Moves the sprite toward the destination with GameUtil.approach each frame, drawing only
    * background and sprites, until it arrives; then re-sorts the sprite list.
    */
   private void moveSprite(Actor sprite, int destX, int destY) {
      Graphics g = GameCanvas.graphics;

      while(sprite.x != destX || sprite.y != destY) {
         long start = System.currentTimeMillis();
         this.updateSprites();
         sprite.x = GameUtil.approach(sprite.x, destX);
         sprite.y = GameUtil.approach(sprite.y, destY);
         this.drawBackground(g);
         this.drawSprites(g);
         GameCanvas.canvas.flush();
         GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
      }

      this.sortSprites();
   }

   /**
    * A null text hides the banner. The width is measured only for non-null text.
    */
   private void setBanner(String text) {
      this.bannerText = text;
      if (text != null) {
         this.bannerWidth = GameUtil.font.stringWidth(text);
      }

   }

   /**
    * Shakes every target that cannot act 2 px left and right every 50 ms until canAct holds for
    * all of them, then restores their x. When all can already act, a single frame is drawn and
    * nothing moves.
    */
   private void jiggle(Monster[] targets) {
      if (targets == null) {
         return;
      }

      int[] baseX = new int[targets.length];

      for(int i = 0; i < baseX.length; ++i) {
         if (targets[i] != null) {
            baseX[i] = targets[i].x;
         }
      }

      boolean settled = false;
      boolean left = false;

      while(!settled) {
         left = !left;
         settled = true;

         for(int i = 0; i < targets.length; ++i) {
            Monster target = targets[i];
            if (target != null && !target.canAct()) {
               settled = false;
               target.x = baseX[i] + (left ? -2 : 2);
            }
         }

         this.repaint();
         GameUtil.sleep(50L);
      }

      for(int i = 0; i < targets.length; ++i) {
         if (targets[i] != null) {
            targets[i].x = baseX[i];
         }
      }

   }

   private void sortSprites() {
      if (this.spriteList != null && this.spriteList.length > 1) {
         // bubble sort by y so nearer sprites draw last
         for(int i = 1; i < this.spriteList.length; ++i) {
            for(int j = this.spriteList.length - 1; j >= i; --j) {
               // Null entries sink to the end, and the strict < keeps sprites with equal y in
               // their current order.
               if (this.spriteList[j] != null && (this.spriteList[j - 1] == null || this.spriteList[j].y < this.spriteList[j - 1].y)) {
                  AnimatedActor swap = this.spriteList[j - 1];
                  this.spriteList[j - 1] = this.spriteList[j];
                  this.spriteList[j] = swap;
               }
            }
         }

      }
   }

   /**
    * Package-level bridges that take the battle explicitly; this one and those below forward to
    * private members.
    */
   static void renderMembersOf(Battle battle, Graphics g) {
      battle.renderMembers(g);
   }

   static Monster[] enemiesOf(Battle battle) {
      return battle.enemyFighters;
   }

   static Monster[] partyOf(Battle battle) {
      return battle.partyFighters;
   }

   static Monster[] pickTeamFor(Battle battle, Monster[] candidates, boolean includeDead, int count, Ability item) {
      return battle.pickTeam(candidates, includeDead, count, item);
   }

   static void setBannerOf(Battle battle, String text) {
      battle.setBanner(text);
   }

   static boolean isPlayerSideOf(Battle battle, Monster monster) {
      return battle.isPlayerSide(monster);
   }

   static AnimatedActor petSpriteOf(Battle battle) {
      return battle.petSprite;
   }

   static void addSpriteTo(Battle battle, AnimatedActor sprite) {
      battle.addSprite(sprite);
   }

   static boolean hasPartyOf(Battle battle) {
      return battle.hasParty;
   }

   static Random rngOf(Battle battle) {
      return battle.rng;
   }

   /**
    * Runs a chosen skill. Melee skills (attackType 1) go through attack() on the first target. For
    * other skills, if every given target is down, new random targets are drawn; then MP is paid,
    * the striker plays the skill's action (or 2 when its model lacks that action), and magic first
    * shows the cast effect. multiAttack then resolves the hits, and the striker is returned to
    * idle at its original spot.
    */
   static void performSkill(Battle battle, Monster attacker, Monster[] targets, Skill skill) {
      if (attacker != null && targets != null && targets.length != 0 && skill != null) {
         battle.setBanner(skill.label + (skill.element != 0 ? "(" + Ability.elementName(skill.element) + ")" : ""));
         if (skill.attackType == 1) {
            battle.attack(attacker, targets[0], skill, false);
            return;
         }

         if (allDown(targets)) {
            targets = battle.pickRandomTargets(battle.selectTargets(attacker, skill), skill.targetScope == 1 ? 1 : battle.partyFighters.length);
         }

         attacker.addMp(-skill.mpCost);
         int homeX = attacker.x;
         int homeY = attacker.y;
         int actionId = skill.actionId;
         if (attacker.model != null && attacker.model.hasSprite(actionId)) {
            attacker.playAt(skill.actionId, 0);
         } else {
            attacker.playAt(2, 0);
         }

         if (skill.isMagic()) {
            battle.drawingSkill = true;
            SpriteSet castSet = SpriteSet.load("a_m4");
            if (castSet != null) {
               battle.playAnim(castSet.getSprite(0, false), 0, attacker.x, attacker.y - attacker.spriteHeight / 2);
            } else {
               battle.addSprite(attacker);
            }

            battle.drawingSkill = false;
         } else {
            battle.addSprite(attacker);
         }

         battle.multiAttack(attacker, skill, targets);
         battle.repaint();
         attacker.x = homeX;
         attacker.y = homeY;
         attacker.setAnimation(0);
         battle.sortSprites();
         battle.repaint();
         battle.setBanner((String)null);
      }
   }

   /**
    * Hides the banner; the text parameter is not read, and the result is always null.
    */
   static String clearBanner(Battle battle, String text) {
      battle.bannerText = null;
      return null;
   }

   static void updateSpritesOf(Battle battle) {
      battle.updateSprites();
   }

   /**
    * Executes one command label and returns true when it uses up the turn. That is: every living
    * member commanded, an escape request, a capture attempt, '待机', or an item whose consumesTurn
    * is set. Cancelled pickers, a refused capture, a blocked escape and the shop return false.
    */
   static boolean runCommand(Battle battle, String command) {
      if (command != null) {
         if (command.equals("指令")) {
            // Walks the living members in order, opening a BattleMenu window for each. Window
            // result 1 drops the current member's queued action and steps back to the previous
            // living member; any other result moves on to the next one.
            battle.selectedIndex = battle.nextAliveIndex(-1);

            while(true) {
               Monster member = battle.partyFighters[battle.selectedIndex];
               battle.setBanner(member.name);
               BattleMenu panel = new BattleMenu(battle, member);
               int panelWidth = GameCanvas.menuWidth;
               int fieldHeight = GameCanvas.height - panelHeight;
               int panelX = (GameCanvas.width - panelWidth) / 2;
               FramedWidget window = new Window(panel, panelX, 0, panelWidth, fieldHeight);
               window.run();
               boolean goBack;
               if (window.getResult() == 1) {
                  // going back: drop the member's queued action
                  if (member != null) {
                     ControlCheck queued;
                     // The scan stops at the first empty slot because the queue is packed; later
                     // entries shift up one place after the removal.
                     for(int i = 0; i < battle.actionQueue.length && (queued = battle.actionQueue[i]) != null; ++i) {
                        if (member == queued.target) {
                           battle.actionQueue[i] = null;

                           for(int j = i; j < battle.actionQueue.length - 1; ++j) {
                              battle.actionQueue[j] = battle.actionQueue[j + 1];
                           }
                           break;
                        }
                     }
                  }

                  goBack = true;
               } else {
                  battle.setBanner((String)null);
                  goBack = false;
               }

               if (goBack) {
                  // Stepping back searches downward for a living member. Backing out past the
                  // first one returns false.
                  int index = battle.selectedIndex - 1;
                  if (index >= battle.partyFighters.length - 1) {
                     index = battle.partyFighters.length - 1;
                  }

                  int previous;
                  while(true) {
                     if (index < 0) {
                        previous = -1;
                        break;
                     }

                     if (!battle.partyFighters[index].isDead()) {
                        previous = index;
                        break;
                     }

                     --index;
                  }

                  battle.selectedIndex = previous;
                  if (battle.selectedIndex == -1) {
                     return false;
                  }
                  continue;
               }

               battle.selectedIndex = battle.nextAliveIndex(battle.selectedIndex);
               if (battle.selectedIndex == -1) {
                  return true;
               }
            }
         }

         if (command.equals("逃跑")) {
            if (battle.canEscape) {
               battle.retreatRequested = true;
               return true;
            }

            (new MessageToast("无法逃跑", 2000L)).run();
         } else {
            if (command.equals("物品")) {
               Ability item = chooseItem(1);
               if (item == null) {
                  return false;
               }

               // Items with targetScope 2 reach the whole party and others reach one member;
               // item.isActive() is passed as includeDead.
               Monster[] targets = battle.pickTeam(battle.partyFighters, item.isActive(), ((StatEffect)item).targetScope == 2 ? battle.partyFighters.length : 1, (Ability)null);
               if (targets == null) {
                  return false;
               }

               // The item leaves the inventory only after a target is chosen, so cancelling costs
               // nothing.
               WorldScreen.instance.removeItemStack(item, 1);
               AnimatedActor user = battle.petSprite;
               StatEffect consumable = (StatEffect)item;
               if (user != null && targets != null && targets.length != 0 && consumable != null) {
                  battle.setBanner(consumable.label);
                  user.playAt(2, 0);
                  battle.addSprite(user);
                  SpriteSet useSet = SpriteSet.load("a_m5");
                  AnimationPlayer anim = null;
                  if (useSet != null) {
                     anim = useSet.getSprite(0, false);
                     anim.setLoopCount(0);
                  }

                  while(anim != null && !anim.isFinished()) {
                     long start = System.currentTimeMillis();
                     battle.updateSprites();
                     anim.advance();
                     if (GameCanvas.canvas.fps < 15 && !anim.hasKeyFrame()) {
                        anim.advance();
                     }

                     Graphics g = GameCanvas.graphics;
                     battle.paintAtPos(g);

                     for(int i = 0; i < targets.length; ++i) {
                        if (targets[i] != null) {
                           anim.paint(g, targets[i].x, targets[i].y - targets[i].spriteHeight / 2);
                        }
                     }

                     GameCanvas.canvas.flush();
                     GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
                  }

                  battle.repaint();

                  for(int i = 0; i < targets.length; ++i) {
                     Monster target = targets[i];
                     if (target != null) {
                        // Each target gets consumable.apply with no user. Non-negative results
                        // float as numbers and negative ones as result names.
                        int result = consumable.apply(null, target, battle.rng);
                        Popup popup;
                        if (result >= 0) {
                           popup = makeFloatText(result, GameData.bigNumberImage, target.x, target.y);
                        } else {
                           popup = makeHitFloat(result, target.x, target.y, target.getFacing());
                        }

                        battle.damageTexts.addElement(popup);
                     }
                  }

                  for(int i = 0; i < targets.length; ++i) {
                     if (targets[i] != null && !targets[i].isDead()) {
                        targets[i].queueFrame(0, -1);
                     }
                  }

                  battle.flushEffects();
                  battle.repaint();
                  user.setAnimation(0);
                  battle.repaint();
                  battle.setBanner(user.label);
               }

               return consumable.consumesTurn;
            }

            if (command.equals("捕捉")) {
               // Capture is refused against an owned monster or when captureAllowed is false.
               // Either refusal, like a cancelled item or target choice, returns false without
               // using the turn.
               if (battle.ownerPet != null) {
                  (new MessageToast("无法捕捉有主人的神兽!")).run();
                  return false;
               }

               if (!battle.captureAllowed) {
                  (new MessageToast("怪物处于极度兴奋状态,无法捕捉!")).run();
                  return false;
               }

               Ability item = chooseItem(2);
               if (item == null) {
                  return false;
               }

               Monster[] targets = battle.pickTeam(battle.enemyFighters, false, 1, (Ability)null);
               if (targets == null) {
                  return false;
               }

               WorldScreen.instance.removeItemStack(item, 1);
               AnimatedActor user = battle.petSprite;
               Monster target = targets[0];
               EvadeEffect captureItem = (EvadeEffect)item;
               if (user != null && target != null && captureItem != null) {
                  battle.setBanner(captureItem.label);
                  // The capture outcome is rolled before the throw animation, which only shows it.
                  int result = target.tryCapture(captureItem, battle.rng);
                  user.playAt(2, 0);
                  battle.addSprite(user);
                  battle.playSpriteAnim(SpriteSet.load("a_m52"), 0, false, 0, target.x, target.y);
                  Popup popup;
                  if (result >= 0) {
                     popup = makeFloatText(result, GameData.bigNumberImage, target.x, target.y);
                  } else {
                     popup = makeHitFloat(result, target.x, target.y, target.getFacing());
                  }

                  battle.damageTexts.addElement(popup);
                  battle.flushEffects();
                  battle.repaint();
                  user.setAnimation(0);
                  battle.repaint();
                  // -14: caught, taken away when the battle is won
                  if (result == -14) {
                     target.clearStatus();
                     if (battle.capturedFighters == null) {
                        battle.capturedFighters = new Vector();
                     }

                     battle.capturedFighters.addElement(target);

                     // Nulling the enemy slot keeps the caught monster out of allDown checks and
                     // enemy turns, while the other enemies keep their positions.
                     for(int i = 0; i < battle.enemyFighters.length; ++i) {
                        if (battle.enemyFighters[i] != null && battle.enemyFighters[i] == target) {
                           battle.enemyFighters[i] = null;
                           break;
                        }
                     }

                     // the caught monster leaves the field too
                     for(int i = 0; i < battle.spriteList.length; ++i) {
                        if (battle.spriteList[i] == target) {
                           battle.spriteList[i] = null;
                        }
                     }
                  }

                  battle.setBanner(user.label);
               }

               return true;
            }

            if (command.equals("待机")) {
               return true;
            }

            if (command.equals("商店")) {
               // The shop does not use up the turn; the method falls through to false.
               ShopPanel shop = new ShopPanel(shopItemIds);
               (new Window(shop)).run();
            }
         }
      }

      return false;
   }

   static void drawBackgroundOf(Battle battle, Graphics g) {
      battle.drawBackground(g);
   }

   static void drawSpritesOf(Battle battle, Graphics g) {
      battle.drawSprites(g);
   }

   static void drawBannerOf(Battle battle, Graphics g) {
      battle.drawBanner(g);
   }

   static {
      // Full-screen effects scatter over a 3x3 grid. The detailMenu and shopMenu labels must match
      // the literals compared in capture() and runCommand().
      gridCols = 3;
      gridRows = 3;
      detailMenu = new String[]{"详细资料", "与身上的神兽对比", "替换", "送去训兽场", "释放"};
      shopMenu = new String[]{"商店", "物品", "指令", "捕捉", "逃跑"};
   }
}
