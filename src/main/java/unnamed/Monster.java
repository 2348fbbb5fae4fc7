/*
 * Holds one creature's battle and growth state, built from a SpiritData template: HP, MP, stats,
 * level, experience, affinity, growth rate, status and learned skills. It also draws the
 * creature's name, level and HP/MP/experience bars into a list cell. Damage clamps HP and lowers
 * affinity, and affinity in turn drives rollCritical and obeys. levelUp grows stats from template
 * growth values, the growth factor and random per-stat bonuses, learns template skills on every
 * fifth level and may switch to an evolved template; resetToLevel rebuilds the state by replaying
 * levelUp. save and load handle the fields in one fixed order that must match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends AnimatedActor implements Renderable {
	public Monster(SpiritData template) {
		super((byte) 3);
		this.template = template;
	}

	public final String getDisplayName() {
		return new StringBuffer().append(name).append("(").append(this.level).append("级").append(")")
				.toString();
	}

	/**
	 * Status 16 forces skill 2001 in place of the learned list; otherwise a uniformly random
	 * learned skill is picked. With no skills the result is null, even under status 16.
	 */
	public final Skill pickSkill(Random random) {
		if (null != this.skills && this.skills.size() > 0) {
			if (this.status == 16) {
				return GameData.getSkill(2001);
			} else {
				int index = GameUtil.nextInt(random, this.skills.size());
				return (Skill) skills.elementAt(index);
			}
		}
		return null;
	}

	/**
	 * HP is kept within 0..maxHp. Reaching 0 costs 500 affinity, and other damage costs half the
	 * percentage of maxHp lost. Example: maxHp 200 and delta -40 give 40*100/200/2 = 10 affinity
	 * lost. Healing leaves affinity unchanged.
	 */
	public final void changeHp(int delta) {
		this.hp = GameUtil.clamp(delta + this.hp, this.maxHp, 0);
		if (this.hp <= 0) {
			this.addAffinity(-500);
		} else if (delta < 0) {
			this.addAffinity(-(-delta * 100 / this.maxHp / 2));
		}
	}

	/**
	 * Affinity stays within 0..10000.
	 */
	public final void addAffinity(int value) {
		this.affinity = GameUtil.adjust(this.affinity, value, 10000, 0);
	}

	public final void setAffinity(int value) {
		this.affinity = GameUtil.clamp(value, 10000, 0);
	}

	public final int getAffinity() {
		return this.affinity;
	}

	public final void addMp(int delta) {
		this.mp = GameUtil.clamp(delta + this.mp, this.maxMp, 0);
	}

	/**
	 * Returns the amount computed before clamping, so a nearly full monster still reports the
	 * whole share. Example: maxHp 150 at 10% reports 15.
	 */
	public final int healHpPercent(int percent) {
		int hp = this.maxHp * percent / 100;
		this.hp = GameUtil.clamp(hp + this.hp, this.maxHp, 0);
		return hp;
	}

	public final int healMpPercent(int percent) {
		int mp = this.maxMp * percent / 100;
		this.mp = GameUtil.clamp(mp + this.mp, this.maxMp, 0);
		return mp;
	}

	/**
	 * Integer percentage, truncated; requires maxHp above 0.
	 */
	public final int getHpPercent() {
		return this.hp * 100 / this.maxHp;
	}

	public final int getMpPercent() {
		return this.mp * 100 / this.maxMp;
	}

	public final boolean isDead() {
		if (this.hp <= 0) {
			return true;
		}
		return false;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getMp() {
		return this.mp;
	}

	/**
	 * Averages the levels of non-null entries using integer division. A null array, no non-null
	 * entries or a zero total all give 1. Example: levels 3 and 4 plus a null average to 7/2 = 3.
	 */
	public static int averageLevel(Monster[] monsters) {
		if (null == monsters) {
			return 1;
		}
		int total = 0;
		int count = 0;
		for (int index = monsters.length - 1; index >= 0; index--) {
			if (null != monsters[index]) {
				total += monsters[index].level;
				count++;
			}
		}
		if (count != 0) {
			if (total > 0) {
				return total / count;
			}
		}
		return 1;
	}

	/**
	 * 等级不能超过30
	 *
	 * @return 0-5 各属性增加值(生命、法力、攻、防、敏、智)，8 新学会的技能id，9 进化后的模板id(未进化为-1)；已满30级返回null
	 */
	public final int[] levelUp() {
		if (this.level >= 30) {
			return null;
		} else {
			int[] adjust = new int[10];
			// Spends expNeeded from exp, floored at 0 and capped at the current exp.
			this.exp = GameUtil.adjust(this.exp, -this.expNeeded, this.exp, 0);
			this.level++;

			// Each gain is the template growth value times (6 × growthFactor(growth) + that stat's
			// current bonus) / 100, computed in long. Example: grow 50, factor 10 and bonus 4 give
			// 50*(60+4)/100 = 32.
			adjust[0] = (int) (((long) this.template.growHp) *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusHp) / 100L);
			adjust[1] = (int) (((long) this.template.growMp) *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusMp) / 100L);
			adjust[2] = (int) (((long) this.template.growAttack) *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusAttack) / 100L);
			adjust[3] = (int) (((long) this.template.growDefense) *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusDefense) / 100L);
			adjust[4] = (int) (((long) this.template.growSpeed) *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusSpeed) / 100L);
			// The wisdom multiplier is 0, so this gain is 0 until the floor below lifts it to 1.
			adjust[5] = (int) (0L *
					(6L * GameUtil.growthFactor((long) this.growth) + this.bonusWisdom) / 100L);
			// Every stat gain is at least 1.
			for (int index = 0; index <= 5; index++) {
				adjust[index] = Math.max(1, adjust[index]);
			}

			this.maxHp += adjust[0];
			this.maxMp += adjust[1];
			this.attack += adjust[2];
			this.defense += adjust[3];
			this.agility += adjust[4];
			this.wisdom += adjust[5];
			// Fresh bonuses are rolled after this level's gains, so they shape the next levelUp.
			this.rollBonuses();
			this.addAffinity(200);
			// The next threshold grows by 10%, truncated: 100 becomes 110, then 121.
			this.expNeeded = this.expNeeded * 11 / 10;
			this.resetBattleState();

			Skill skill;
			// Every fifth level learns skillIds[level / 5]. A null lookup skips learning, and
			// adjust[8] then stays 0.
			if (this.level % 5 == 0 &&
					(skill = GameData.getSkill(this.template.skillIds[this.level / 5])) != null) {
				this.learnSkill(skill);
				adjust[8] = skill.id;
			}

			adjust[9] = -1;
			SpiritData monster;
			// Evolution happens when the new level equals a positive evolveLevel and the target
			// template exists. The monster takes the new template's name, kind and sprite, drops
			// to level 1 and halves attack, defense, agility and wisdom. maxHp, maxMp and
			// expNeeded are kept.
			if (this.template.evolveLevel > 0 && this.template.evolveLevel == this.level &&
					(monster = GameData.findMonster(this.template.evolveTo)) != null) {
				SpiritData template = monster;
				Monster target = this;
				if (template != null) {
					target.template = template;
					target.name = template.name;
					target.id = template.kind;
					target.modelName = template.spriteName;
					target.level = 1;
					target.attack /= 2;
					target.defense /= 2;
					target.agility /= 2;
					target.wisdom /= 2;
				}
				adjust[9] = monster.kind;
			}

			return adjust;
		}
	}

	/**
	 * Rerolls each per-stat bonus with GameUtil.randomInt(10); levelUp reads them when adding the
	 * stat gains.
	 */
	private void rollBonuses() {
		bonusHp = GameUtil.randomInt(10);
		bonusMp = GameUtil.randomInt(10);
		bonusAttack = GameUtil.randomInt(10);
		bonusDefense = GameUtil.randomInt(10);
		bonusSpeed = GameUtil.randomInt(10);
		bonusWisdom = GameUtil.randomInt(10);
	}

	public final void resetBattleState() {
		this.statusTurns = 0;
		this.status = 0;
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}

	/**
	 * The critical chance in percent is (affinity/100 - 80) / 2. Affinity 10000 gives 10 and 9000
	 * gives 5. At 8000 or below the threshold is 0 or negative, so a critical never occurs.
	 */
	public final boolean rollCritical(Random random) {
		if (GameUtil.nextInt(random, 100) < ((this.affinity / 100) - 80) / 2) {
			return true;
		} else {
			return false;
		}
	}

	public final int getHp() {
		return this.hp;
	}

	public final int getHeight() {
		return cellHeight;
	}

	/**
	 * The left half shows the name, centred at a quarter of the width with animated tiles either
	 * side when active, and a party badge, level image and level number along the cell bottom. The
	 * right half holds three bar rows with current/max numbers for HP, MP and experience.
	 */
	public final void render(Graphics g, int x, int y, int width, boolean active) {
		Monster monster = this;
		int cellWidth = getHeight(); // 获取单元格高度

		// 计算文本中心位置
		byte border = 2;
		int centerX = x + width / 4;
		int textY = y + (cellWidth - border - GameData.levelImage.getHeight()) / 2;

		// 获取文本宽度用于动画
		int textWidth = GameUtil.font.stringWidth(monster.name);

		// 绘制活动元素
		if (active) {
			// 更新动画帧
			monster.animFrame = ++monster.animFrame % 30;

			// 绘制左右动画箭头
			GameData.drawTile(g, monster.animFrame, centerX - textWidth / 2 - 2, textY, (byte) 10);
			GameData.drawTile(g, monster.animFrame, centerX + textWidth / 2 + 2, textY, (byte) 6);
		}

		// After the arrows are placed, the name is raised half a line.
		textY -= GameUtil.lineHeight / 2;

		// 绘制名称文本
		g.setColor(16375665); // 设置文本颜色
		g.drawString(monster.name, centerX - textWidth / 2, textY, (byte) 20);

		if (monster.inParty) {
			g.drawImage(GameData.battleImage,
					centerX - GameData.levelImage.getWidth() - 2,
					y + cellWidth - border,
					(byte) 40);
		}
		g.drawImage(GameData.levelImage,
				centerX,
				y + cellWidth - border,
				(byte) 40);

		GameUtil.drawNumber(g, GameData.numberImage, monster.level,
				centerX, y + cellWidth - border, (byte) 36);

		int borderOffset = 1;
		int barOffsetY = y + borderOffset;

// === 第一进度条(HP) ===
		border = 2;
		int maxBarWidth = width / 2; // 最大允许宽度

// 绘制标签图标
		Image currentImage = GameData.hpBarImage;
		// Bars start at the cell's middle. With an icon, the start shifts right by icon width plus
		// border and the bar is shortened by twice that; without one, a tenth of the width is the
		// margin. Example: width 200 and icon 8 give start x+110 and bar width 80.
		int barstartX = x + width / 2; // 开始X坐标
		int barDelta = maxBarWidth; // 进度条宽度

// 处理标签图标
		if (currentImage != null) {
			barstartX += currentImage.getWidth() + border;
			barDelta = maxBarWidth - (currentImage.getWidth() + border) * 2;
		} else {
			barstartX += width / 10;
			barDelta = maxBarWidth - width / 5;
		}

// 绘制标签图标
		if (currentImage != null) {
			g.drawImage(currentImage,
					barstartX - border,
					barOffsetY + rowHeight / 2,
					(byte) 10);
		}

// 绘制进度条(HP)
		GameUtil.drawBar(g, barstartX, barOffsetY,
				barDelta, 0,
				hpColors, monster.getHpPercent());
		// Values go on the row below the bar: the current value ends left of a slash at
		// three-quarters width, and the maximum starts right of it.
		barOffsetY += rowHeight;

// 绘制数值(当前值/最大值)
		GameUtil.drawNumber(g, GameData.numberImage, monster.hp,
				x + width * 3 / 4 - GameData.numberWidth / 2,
				barOffsetY, (byte) 24);
		GameUtil.drawSlash(g, GameData.numberImage
				, x + width * 3 / 4, barOffsetY, (byte) 17);
		GameUtil.drawNumber(g, GameData.numberImage, monster.maxHp,
				x + width * 3 / 4 + GameData.numberWidth / 2,
				barOffsetY, (byte) 20);
		barOffsetY += GameData.numberImage.getHeight() + 1;

// === 第二进度条类似处理(MP) ===
		currentImage = GameData.mpBarImage;
		if (currentImage != null) {
			g.drawImage(currentImage,
					barstartX - border,
					barOffsetY + rowHeight / 2,
					(byte) 10);
		}
		GameUtil.drawBar(g, barstartX, barOffsetY,
				barDelta, 0,
				mpColors, monster.getMpPercent());
		barOffsetY += rowHeight;
		GameUtil.drawNumber(g, GameData.numberImage, monster.mp,
				x + width * 3 / 4 - GameData.numberWidth / 2,
				barOffsetY, (byte) 24);
		GameUtil.drawSlash(g, GameData.numberImage
				, x + width * 3 / 4, barOffsetY, (byte) 17);
		GameUtil.drawNumber(g, GameData.numberImage, monster.maxMp,
				x + width * 3 / 4 + GameData.numberWidth / 2,
				barOffsetY, (byte) 20);
		barOffsetY += GameData.numberImage.getHeight() + 1;
// === 第三进度条类似处理(exp) ===
		currentImage = GameData.expBarImage;
		if (currentImage != null) {
			g.drawImage(currentImage,
					barstartX - border,
					barOffsetY + rowHeight / 2,
					(byte) 10);
		}
		// The experience fill is exp*100/expNeeded, truncated.
		GameUtil.drawBar(g, barstartX, barOffsetY,
				barDelta, 0,
				expColors, monster.exp * 100 / monster.expNeeded);
		barOffsetY += rowHeight;
		GameUtil.drawNumber(g, GameData.numberImage, monster.exp,
				x + width * 3 / 4 - GameData.numberWidth / 2,
				barOffsetY, (byte) 24);
		GameUtil.drawSlash(g, GameData.numberImage
				, x + width * 3 / 4, barOffsetY, (byte) 17);
		GameUtil.drawNumber(g, GameData.numberImage, monster.expNeeded,
				x + width * 3 / 4 + GameData.numberWidth / 2,
				barOffsetY, (byte) 20);

	}

	/**
	 * This field order is the save format, and load reads in exactly the same order, so any added
	 * or reordered field must change both. Most values are written as shorts or bytes and must fit
	 * those ranges. The skill count is a single byte.
	 */
	public final void save(DataOutputStream outputStream) throws IOException {
		outputStream.writeShort(this.id);
		outputStream.writeShort(this.template.kind);
		outputStream.writeUTF(this.name);
		outputStream.writeShort(this.level);
		outputStream.writeBoolean(this.inParty);
		outputStream.writeShort(this.hp);
		outputStream.writeShort(this.mp);
		outputStream.writeShort(this.maxHp);
		outputStream.writeShort(this.maxMp);
		outputStream.writeUTF(this.modelName);
		outputStream.writeInt(this.exp);
		outputStream.writeInt(this.expNeeded);
		outputStream.writeShort(this.affinity);
		outputStream.writeByte(this.trait);
		outputStream.writeShort(this.attack);
		outputStream.writeShort(this.defense);
		outputStream.writeShort(this.agility);
		outputStream.writeShort(this.wisdom);
		outputStream.writeByte(this.growth);
		outputStream.writeByte(this.temperament);
		outputStream.writeByte(this.bonusHp);
		outputStream.writeByte(this.bonusMp);
		outputStream.writeByte(this.bonusAttack);
		outputStream.writeByte(this.bonusDefense);
		outputStream.writeByte(this.bonusSpeed);
		outputStream.writeByte(this.bonusWisdom);
		outputStream.writeByte(this.skills.size());
		for (int index = 0; index < this.skills.size(); index++) {
			outputStream.writeShort(((Ability) this.skills.elementAt(index)).id);
		}
	}

	/**
	 * Starts with a null template, then looks up the saved kind. Stats are restored as stored, not
	 * recomputed. Skills go through learnSkill, so null lookups and duplicate ids are dropped.
	 */
	public static Monster load(DataInputStream dataInputStream) throws IOException {
		Monster monster;
		int skillCount;
		(monster = new Monster((SpiritData) null)).id =
				dataInputStream.readShort();
		monster.template = GameData.findMonster(dataInputStream.readShort());
		monster.name = dataInputStream.readUTF();
		monster.level = dataInputStream.readShort();
		monster.inParty = dataInputStream.readBoolean();
		monster.hp = dataInputStream.readShort();
		monster.mp = dataInputStream.readShort();
		monster.maxHp = dataInputStream.readShort();
		monster.maxMp = dataInputStream.readShort();
		monster.modelName = dataInputStream.readUTF();
		monster.exp = dataInputStream.readInt();
		monster.expNeeded = dataInputStream.readInt();
		monster.affinity = dataInputStream.readShort();
		monster.trait = dataInputStream.readByte();
		monster.attack = dataInputStream.readShort();
		monster.defense = dataInputStream.readShort();
		monster.agility = dataInputStream.readShort();
		monster.wisdom = dataInputStream.readShort();
		monster.growth = dataInputStream.readByte();
		monster.temperament = dataInputStream.readByte();
		monster.bonusHp = dataInputStream.readByte();
		monster.bonusMp = dataInputStream.readByte();
		monster.bonusAttack = dataInputStream.readByte();
		monster.bonusDefense = dataInputStream.readByte();
		monster.bonusSpeed = dataInputStream.readByte();
		monster.bonusWisdom = dataInputStream.readByte();
		skillCount = dataInputStream.readByte();
		for (int index = 0; index < skillCount; index++) {
			Skill skill = GameData.getSkill(dataInputStream.readShort());
			monster.learnSkill(skill);
		}
		return monster;
	}

	/**
	 * Ignores null and any skill whose id is already learned, so the vector holds unique ids in
	 * learning order.
	 */
	public final void learnSkill(Skill skill) {
		if (null == skill) {
			return;
		}
		for (int index = 0; index < this.skills.size(); index++) {
			Skill learned;
			if ((learned = (Skill) this.skills.elementAt(index)).id == skill.id) {
				return;
			}
		}
		this.skills.addElement(skill);
	}

	/**
	 * Returns the internal vector itself, so changes made by callers affect this monster.
	 */
	public final Vector getSkills() {
		return this.skills;
	}

	/**
	 * Returns -16 without a source; otherwise returns the source's apply result, with a null first
	 * argument and this monster as target.
	 */
	public final int tryCapture(EvadeEffect source, Random random) {
		if (null == source) {
			return -16;
		}
		return source.apply(null, this, random);
	}

	/**
	 * Builds one line each for name, level, attack, defense, agility, wisdom and growth, going
	 * from this monster to the other. Each new value is preceded by the colour code from diffColor
	 * and followed by '#'.
	 */
	public final String describeChanges(Monster monster) {
		if (monster == null) {
			return "monster is null";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(this.name);
		sb.append(" -> ");
		sb.append(monster.name);
		sb.append("\n");
		sb.append("等级:");
		sb.append(this.level);
		sb.append(" -> ");
		sb.append(diffColor(this.level, monster.level));
		sb.append(monster.level);
		sb.append("#");
		sb.append("\n");
		sb.append("攻:");
		sb.append(this.attack);
		sb.append(" -> ");
		sb.append(diffColor(this.attack, monster.attack));
		sb.append(monster.attack);
		sb.append("#");
		sb.append("\n");
		sb.append("防:");
		sb.append(this.defense);
		sb.append(" -> ");
		sb.append(diffColor(this.defense, monster.defense));
		sb.append(monster.defense);
		sb.append("#");
		sb.append("\n");
		sb.append("敏:");
		sb.append(this.agility);
		sb.append(" -> ");
		sb.append(diffColor(this.agility, monster.agility));
		sb.append(monster.agility);
		sb.append("#");
		sb.append("\n");
		sb.append("智:");
		sb.append(this.wisdom);
		sb.append(" -> ");
		sb.append(diffColor(this.wisdom, monster.wisdom));
		sb.append(monster.wisdom);
		sb.append("#");
		sb.append("\n");
		sb.append("成长率:");
		sb.append(this.growth);
		sb.append(" -> ");
		sb.append(diffColor(this.growth, monster.growth));
		sb.append(monster.growth);
		sb.append("#");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * 如果第一个值大于第二个值返回红色，小于绿色，否则白色
	 */
	private static String diffColor(int value1, int value2) {
		if (value1 > value2) {
			return "#990000";
		} else if (value1 < value2) {
			return "#00CC00";
		}
		return "#ffffff";
	}

	/**
	 * The refusal threshold in percent starts at twice the shortfall of affinity/100 below 80. It
	 * adds twice the amount the monster's level exceeds the player's, unless the player holds item
	 * 601 with level ≤10, 602 with level ≤20, or 603. Example: affinity 6000 and level 15 against
	 * player level 12 with none of those items give 40 + 6 = 46. The monster obeys when
	 * nextInt(random, 100) is at least 46.
	 */
	public final boolean obeys(Random random) {
		int power = 0;
		if (this.affinity / 100 < 80) {
			power = 0 + ((80 - (this.affinity / 100)) << 1);
		}
		if (((WorldScreen.instance.player.hasItem(601)) && this.level <= 10) ||
				(WorldScreen.instance.player.hasItem(602) && this.level <= 20) ||
				(WorldScreen.instance.player.hasItem(603))) {
		} else {
			if (WorldScreen.instance.player.level < this.level) {
				power += (this.level - WorldScreen.instance.player.level) << 1;
			}
		}
		if (GameUtil.nextInt(random, 100) >= power) {
			return true;
		}
		return false;
	}

	/**
	 * Status and its turn count are set together; resetBattleState and clearStatus zero both.
	 */
	public final void setStatus(short status, int turns) {
		this.status = status;
		this.statusTurns = turns;
	}

	// clears the status without healing (resetBattleState also heals)
	public final void clearStatus() {
		this.status = 0;
		this.statusTurns = 0;
	}

	public final void setSpirit(int spirit) {
		this.trait = spirit;
	}

	/**
	 * Each call while stunned uses up one stun turn, so the check also advances the stun.
	 */
	public final boolean canAct() {
		if (this.stunTurns <= 0) {
			return true;
		} else {
			this.stunTurns--;
			return false;
		}
	}

	/**
	 * array[3] is a percentage added to agility; a null array or one shorter than four leaves
	 * agility unchanged. Example: agility 50 with array[3] = 20 gives 60.
	 */
	public final int getEffectiveSpeed(int[] array) {
		if (null == array || 3 >= array.length) {
			return this.agility;
		}
		return this.agility +
				this.agility * array[3] / 100;
	}

	/**
	 * Fixed point with 8 fractional bits: base exp times 256, compounded 2% per level, then
	 * shifted back. Example: base 10 at level 2 goes 2560, 2611, 2663, and 2663 >> 8 = 10.
	 */
	public final int getExpReward() {
		int value = this.template.expPoints << 8;
		for (int index = 0; index < this.level; index++) {
			value = value * 102 / 100;
		}
		return value >> 8;
	}

	public final void setGrowth(int value) {
		this.growth = value;
	}

	/**
	 * Growth stays within 0..100.
	 */
	public final void addGrowth(int value) {
		this.growth = GameUtil.adjust(this.growth,
				value,
				100,
				0);
	}

	public final int getGrowth() {
		return this.growth;
	}

	/**
	 * Grade thresholds are 60, 40 and 20 on the growth rate.
	 */
	public final String getGradeText() {
		if (this.growth >= 60) {
			return "优";
		} else if (this.growth >= 40) {
			return "良";
		} else if (this.growth >= 20) {
			return "中";
		}
		return "差";
	}

	public final void advance() {
		super.advance();
		if (null != this.effect) {
			this.effect.advance();
		}
	}

	/**
	 * A dead monster draws only its effect animation, mirrored by facing; a live one draws its
	 * normal sprite.
	 */
	public final void paint(Graphics g, int x, int y) {
		if (this.isDead()) {
			if (null != this.effect) {
				this.effect.paint(g, x, y, getFacing() == 0);
			}
		} else {
			super.paint(g, x, y);
		}
	}

	public final void unload() {
		super.unload();
		this.effect = null;
	}

	public final void loadModel() {
		super.loadModel();
		int decorator = this.model.getFrameValue(3);
		this.model.setFrame(decorator, this.temperament, 3);
	}

	/**
	 * The argument becomes the growth rate, while the current level is the target level. Stats
	 * return to template bases, wisdom to 10, and skills to the first template skill. levelUp then
	 * repeats once per former level, so evolution can trigger along the way, and bonuses are
	 * rerolled at the end.
	 */
	public final void resetToLevel(int level) {
		int targetLevel = this.level;
		this.growth = level;
		this.hp = this.maxHp = this.template.baseHp;
		this.mp = this.maxMp = this.template.baseMp;
		this.attack = this.template.baseAttack;
		this.defense = this.template.baseDefense;
		this.agility = this.template.baseSpeed;
		this.wisdom = 10;
		this.exp = 0;
		this.expNeeded = this.template.expNeeded;
		this.level = 0;
		this.skills.removeAllElements();
		this.learnSkill(GameData.getSkill(this.template.skillIds[0]));
		for (int index = 0; index < targetLevel; index++) {
			this.levelUp();
		}
		this.rollBonuses();
	}

	private static int[] hpColors = {16691890, 16661051, 11012104, 11012104, 16661305, 11012104};
	private static int[] mpColors = {10807801, 4313599, 350623, 350623, 4248063, 416159};
	public static final int[] expColors = {16512676, 16773700, 9018372, 9018372, 16642626, 8953609};
	public int hp = 0;
	public int mp = 0;
	public int maxHp = 0;
	public int maxMp = 0;
	public int attack = 0;
	public int defense = 0;
	public int agility = 0;
	public int wisdom = 0;
	private int trait = 0;
	/**
	 * The default 7000 is below 8000, so there are no criticals at first and obeys starts at a 20%
	 * refusal threshold.
	 */
	private int affinity = 7000;
	private int growth = 0;

	public int stunTurns = 0;
	private int bonusHp = 0;
	private int bonusMp = 0;
	private int bonusAttack = 0;
	private int bonusDefense = 0;
	private int bonusSpeed = 0;
	private int bonusWisdom = 0;
	private int level = 0;
	public int exp = 0;
	/**
	 * Starting at 1 keeps the experience bar from dividing by zero before expNeeded is set.
	 */
	public int expNeeded = 1;
	/**
	 * Row height is 7 from the six-entry table, so cellHeight is 2 + (7+9)*3 + 2 = 52.
	 */
	private static int rowHeight = expColors.length + 1;
	private static int cellHeight = 2 + (rowHeight + 9) * 3 + 2;
	private Vector skills = new Vector();
	public boolean inParty = true;
	public String name = "";
	public SpiritData template = null;

	public AnimationPlayer effect = null;
	public int status = 0;
	public int statusTurns = 0;
	public byte temperament = 0;
	/**
	 * 名字两侧动画的帧序号
	 */
	private int animFrame = 0;

}
