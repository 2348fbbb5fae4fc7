/*
 * Battle command panel for one hero. The list holds each of the hero's skills with its MP cost,
 * plus a final rest entry. Two marquee labels below it show the selected entry's description and
 * side effect on two pages that slide sideways. update lays out the list and creates the labels,
 * so it must run before refreshInfo or handleKey touch them. handleKey doubles as the panel's
 * tick: it recolours the title, steps the labels, and handles keys only once they settle. Pressing
 * 5 builds a ControlCheck and queues it on the battle.
 */
package unnamed;

import game.GameCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class BattleMenu extends Panel {
		private TwoColumnList menu;

		private Vector skills;

		private MarqueeLabel[] bars;

		/**
		 * Which label page is in view; nextPage and prevPage keep it at 0 or 1.
		 */
		private int pageIndex;

		/**
		 * Cycles 0 to 19, once per handleKey call; it drives the title colour and the arrow bob.
		 */
		private int tick;

		private Monster hero;

		public BattleMenu(final Battle battle, Monster hero) {
			super((new StringBuffer()).append("#FFAD00").append(hero.name)
					.append("# ").append("出战!").append("！").toString());
			this.menu = new TwoColumnList();
			this.skills = new Vector();
			this.bars = new MarqueeLabel[2];
			this.pageIndex = 0;
			this.tick = 0;
			this.hero = null;

			this.battle = battle;

			this.hero = hero;
			skills = hero.getSkills();
			for (int i = 0; i < skills.size(); ++i) {
				final unnamed.Skill skill = (unnamed.Skill) skills.elementAt(i);
				menu.add(skill.label, (new StringBuffer()).append("")
						.append(skill.mpCost).toString());
			}
			// The rest entry sits right after the skills, so its index equals skills.size().
			menu.add("休息", "+1");

			addWidget(menu);
		}

		/**
		 * Returns null for the rest entry and for any index outside the skill list.
		 */
		private Skill getSelectedItem() {
			final int selectedIndex = menu.getSelectedIndex();
			if (selectedIndex >= 0 && selectedIndex < skills.size())
				return (unnamed.Skill) skills.elementAt(selectedIndex);
			return null;
		}

		public final void render(final Graphics graphics, int x, int y) {
			super.drawItems(graphics, x, y);
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			// Battle members are drawn with the whole screen as the clip, then the panel's own
			// clip is put back.
			graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			Battle.renderMembersOf(battle, graphics);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			// An arrow appears only toward a page that exists, and it bobs by tick / 2, up to 9
			// pixels.
			if (pageIndex > 0)
				GameUtil.drawImage(graphics, GameData.arrowImage, 0,
						x + 4 + 5 - tick / 2, y + height - 4, 36);
			if (pageIndex < bars.length - 1)
				GameUtil.drawImage(graphics, GameData.arrowImage, 2, x - 4 + width
						- 5 + tick / 2, y + height - 4, 40);
		}

		private void refreshInfo() {
			unnamed.Skill skill;
			if ((skill = getSelectedItem()) == null) {
				bars[0].setText("休息一回合,生命和内力各回复1");
				bars[1].setText(null);
			} else {
				bars[0].setText(skill.getDescription());
				bars[1].setText((skill.statusEffect != 0) ? Ability
						.statusName(skill.statusEffect) : "无副加作用");
			}
		}

		public final void update() {
			// Two text lines of height are kept for the labels. Example: height 200, lineHeight
			// 16, ColorBar.colorCount 2 and an 8-pixel arrow leave the list 200 - 8 - 2 - 32 - 8 =
			// 150 pixels.
			final int padding = GameUtil.lineHeight << 1;
			int top = 4;
			menu.left = 4;
			menu.top = top;
			menu.width = width - 8;
			menu.height = height - 8 - ColorBar.colorCount - padding
					- GameData.arrowImage.getHeight();
			addWidget(menu);
			top += menu.height;
			addLine(top);
			top += ColorBar.colorCount;
			bars[0] = new MarqueeLabel();
			(bars[0]).targetLeft = (bars[0]).left = 8;
			(bars[0]).targetTop = (bars[0]).top = top;
			bars[0].width = width - ((bars[0]).left << 1);
			bars[0].height = padding;
			bars[0].speed = width / 8;
			addWidget(bars[0]);
			// The second page starts one panel width to the right, out of view until nextPage
			// slides both labels left.
			bars[1] = new MarqueeLabel();
			(bars[1]).targetLeft = (bars[1]).left = 8 + width;
			(bars[1]).targetTop = (bars[1]).top = top;
			bars[1].width = width - ((bars[0]).left << 1);
			bars[1].height = padding;
			bars[1].speed = width / 8;
			addWidget(bars[1]);
			refreshInfo();
		}

		public final void onFocus() {
		}

		public final void onBlur() {
		}

		public final boolean handleKey(final int keyCode, final int keyAction) {
			tick = (tick + 1) % 20;
			// Every 10 calls the title switches between red and green.
			if (tick == 10)
				label = (new StringBuffer()).append("#FF0000").append(hero.name)
						.append("# ").append("出战!").append("！").toString();
			else if (tick == 0)
				label = (new StringBuffer()).append("#00FF00").append(hero.name)
						.append("# ").append("出战!").append("！").toString();

			// Keys are ignored while either label is still moving toward its target.
			if (!updateBars())
				return false;

			switch (keyCode) {
			// Key code -7 returns true without queuing anything.
			case -7:
				return true;
			case 50: // '\062'
				menu.moveUp();
				refreshInfo();
				break;

			case 52: // '4'
				prevPage();
				break;

			case 53: // '5'
				{
					final int selectedIndex = menu.getSelectedIndex();
					// the entry after the skills is the rest option
					if (selectedIndex >= skills.size()) {
						ControlCheck rest = new ControlCheck(battle,
								hero, null, null);
						battle.queueAction(rest);
						return true;
					}

					final unnamed.Skill skill = getSelectedItem();
					if (skill == null)
						return false;
					// A skill costing more than the hero's current MP shows a two-second toast and
					// keeps the menu open.
					if (skill.mpCost > hero.getMp()) {
						(new MessageToast("内力不足，请使用补药", 2000L)).run();
						return false;
					}

					unnamed.Monster[] targets;
					// Side 1 targets enemies and passes the skill to pickTeamFor; any other side
					// targets the party with no skill passed. Scope 2 takes every target,
					// otherwise only one.
					if (skill.targetSide == 1)
						targets = Battle.enemiesOf(battle);
					else
						targets = Battle.partyOf(battle);
					int targetCount;
					if (skill.targetScope == 2)
						targetCount = targets.length;
					else
						targetCount = 1;
					unnamed.Monster[] defenders;
					// When no team can be picked, the banner shows the hero's name and status
					// name, and the menu stays open.
					if ((defenders = Battle.pickTeamFor(battle, targets,
							skill.getTargetType(), targetCount,
							(skill.targetSide == 1) ? skill : null)) == null) {
						Battle.setBannerOf(battle, (new StringBuffer()).append(
								hero.name).append("(").append(
								Ability.statusName(hero.template.statusId))
								.append(")").toString());
						return false;
					}

					ControlCheck action = new ControlCheck(battle, hero,
							skill, defenders);
					battle.queueAction(action);
					return true;
				}

			case 56: // '8'
				menu.moveDown();
	            refreshInfo();
				break;

			case 54: // '6'
				nextPage();
				break;

			default:
				break;
			}
			return false;
		}

		/**
		 * Both labels move together by one panel width, and pageIndex stops at the last page.
		 */
		private void nextPage() {
			if (pageIndex >= bars.length - 1)
				return;
			for (int i = 0; i < bars.length; i++)
				(bars[i]).targetLeft -= width;

			pageIndex = (pageIndex + 1 + bars.length) % bars.length;
		}

		private void prevPage() {
			if (pageIndex <= 0)
				return;
			for (int i = 0; i < bars.length; i++)
				(bars[i]).targetLeft += width;

			pageIndex = (pageIndex - 1 + bars.length) % bars.length;
		}

		private boolean updateBars() {
			boolean finished = true;
			for (int i = 0; i < bars.length; i++) {
				bars[i].step();
				finished &= bars[i].isSettled();
			}
			return finished;
		}
		
		private final Battle battle;
	}
