/*
 * Detail view of one SpiritData. The top holds a portrait and info rows; below them, three tabs
 * slide sideways: a five-axis growth chart, a scrolling description, and a two-column list of
 * skills with the level each is learned at. setPet loads the sprite, fills the description and
 * skill list, rebuilds the RichText rows and recomputes the chart. update places the slots one
 * panel width apart and sets the slide speed, so it must run before tab changes or the chart are
 * correct. handleKey first finishes any pending slide, then 52 and 54 change tabs and 50 and 56
 * step through members or go to the skill list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

public final class SpeciesPanel extends Panel {
   private SpiritData pet = null;
   private AnimationPlayer sprite = null;
   private int spriteHeight = 0;
   private Image background = null;
   private Image starImage = null;
   /**
    * The three tabs sit side by side at left = index × width + 4. Slot 0 is never rendered itself;
    * its position only tells render where to draw the chart.
    */
   private Tweener[] slots = null;
   private int tabIndex = 0;
   /**
    * Pixels still to slide: positive after moving to a lower tab, negative after a higher one, and
    * 0 when idle. While it is not 0, every key is ignored.
    */
   private int slideOffset = 0;
   private int slideDivisor = 8;
   /**
    * Set in update to width / slideDivisor: a 176-px panel slides 22 px per handleKey call, so a
    * tab change takes 8 calls.
    */
   private int slideSpeed = 0;
   /**
    * Gates the portrait arrows and the 50 and 56 keys.
    */
   private boolean interactive = true;
   /**
    * Outer pentagon vertices of the chart, relative to the slot's left edge and the panel top;
    * pointXs and pointYs hold the growth polygon inside it, and centerX and centerY the shared
    * hub.
    */
   private int[] barXs = null;
   private int[] barYs = null;
   private int centerX = 0;
   private int centerY = 0;
   private int[] pointXs = null;
   private int[] pointYs = null;
   /**
    * Evaluates to 100: the height of the portrait and info area above the tabs.
    */
   private static int tabHeight = Math.max(100, 96);
   /**
    * Cycles from 0 to 19 in render; tick / 5 (0 to 3) makes the arrows sway.
    */
   private int tick = 0;
   private RichText attrTitle = null;
   private RichText attrValue = null;
   private RichText idTitle = null;
   private RichText idValue = null;
   private RichText evolveText = null;
   private RichText colonLabel;

   public SpeciesPanel(SpiritData spirit) {
      super(spirit.name);
      this.colonLabel = new RichText(new BitmapText(":", GameData.glyphFont), 16777215);
      this.background = GameUtil.loadImage("/bg_pets.png");
      this.starImage = GameUtil.loadImage("/star.png");
      this.slots = new Tweener[3];
      this.slots[0] = new MarqueeLabel();
      this.slots[1] = new MarqueeLabel();
      this.slots[2] = new TwoColumnList();
      // Runs last because setPet writes into slots 1 and 2, which must already exist.
      this.setPet(spirit);
   }

   private void setPet(SpiritData spirit) {
      if(spirit != null) {
         this.pet = spirit;
         SpriteSet animations = SpriteSet.load(this.pet.spriteName);
         // A pet with rank above 0 has its loaded set adjusted through setFrame before the sprite
         // is taken.
         if(this.pet.rank > 0 && animations != null) {
            animations.setFrame(animations.getFrameValue(3), this.pet.rank, 3);
         }

         if(animations != null) {
            this.sprite = animations.getSprite(0, false);
         } else {
            this.sprite = null;
         }

         // When no sprite loads, spriteHeight keeps its previous value.
         if(this.sprite != null) {
            this.spriteHeight = this.sprite.getMaxHeight();
         }

         ((MarqueeLabel)this.slots[1]).setText(spirit.description);
         this.refreshSkills();
         this.updateTitle();
         SpiritData shown = this.pet;
         this.attrTitle = new RichText();
         this.attrValue = new RichText();
         this.idTitle = new RichText();
         this.idValue = new RichText();
         this.evolveText = new RichText();
         if(shown != null) {
            this.attrTitle.addElement(new BitmapText("属性", GameData.glyphFont), 16777215);
            this.attrValue.addElement(new BitmapText(Ability.elementName(shown.element), GameData.glyphFont), Ability.elementColor(shown.element));
            this.idTitle.addElement(new BitmapText("编号", GameData.glyphFont), 16777215);
            this.idValue.addElement(new BitmapText("" + shown.kind, GameData.glyphFont), 16777215);
            // Shows the evolution level only when both the level and the target are positive;
            // otherwise a fixed text is used.
            if(shown.evolveLevel > 0 && shown.evolveTo > 0) {
               this.evolveText.addElement(new BitmapText(shown.evolveLevel + "级" + "进化", GameData.glyphFont), 16777215);
            } else {
               this.evolveText.addElement(new BitmapText("无法进化", GameData.glyphFont), 16777215);
            }
         }

         // Uses the panel's width and height, so the chart is only right once update has sized the
         // panel; update recomputes it.
         this.computeBars();
      }
   }

   public final void render(Graphics g, int screenX, int screenY) {
      // Clips are nested: the whole panel, then the 90 × tabHeight portrait, then the info column.
      // Each one is restored from a saved copy, and the outer restore lets the tab arrows be drawn
      // after it.
      int[] clip = GameUtil.saveClip(g);
      g.clipRect(screenX, screenY, this.width, this.height);

      // portrait
      int[] portraitClip = GameUtil.saveClip(g);
      g.clipRect(screenX, screenY, 90, tabHeight);
      if(this.background != null) {
         g.drawImage(this.background, screenX + 45, screenY, 24);
         GameUtil.drawImage(g, this.background, 2, screenX + 45, screenY, 20);
      } else {
         g.setColor(26163);
         g.fillRect(screenX, screenY, 90, tabHeight);
      }

      if(this.sprite != null) {
         this.sprite.advance();
         // The sprite advances one frame per render and is placed half its tallest frame below the
         // middle: a 40-px sprite in the 100-px area is painted at y 70.
         this.sprite.paint(g, screenX + 45, screenY + tabHeight / 2 + this.spriteHeight / 2);
      }

      GameUtil.restoreClip(g, portraitClip);
      if(this.interactive) {
         GameUtil.drawImage(g, GameData.arrowImage, 5, screenX + 45, screenY + 5 - this.tick / 5, 17);
         GameUtil.drawImage(g, GameData.arrowImage, 6, screenX + 45, screenY + tabHeight + this.tick / 5, 33);
      }

      // info rows beside the portrait
      int infoWidth = this.width - 90;
      int rowY = screenY;
      int infoX = screenX + 90;
      int midX = infoX + (this.width - 90) / 2;
      int[] infoClip = GameUtil.saveClip(g);
      g.clipRect(infoX, screenY, infoWidth, tabHeight);

      // Alternating 16-px stripes are drawn until they pass tabHeight; with 100 that makes 7
      // stripes, and the clip cuts the last one.
      for(int row = 0; rowY < screenY + tabHeight; ++row) {
         if(row % 2 == 0) {
            g.setColor(86632);
         } else {
            g.setColor(2259338);
         }

         g.fillRect(infoX, rowY, infoWidth, 16);
         rowY += 16;
      }

      GameUtil.restoreClip(g, infoClip);
      g.setColor(16777215);
      int textY = screenY + 8;
      // The columns sit at a quarter, a half and three quarters of the info width: with an 86-px
      // info column, the title is at +21, the colon at +43 and the value at +64 from infoX.
      int leftX = infoX + (this.width - 90) / 4;
      int rightX = screenX + 90 + (this.width - 90) * 3 / 4;
      this.idTitle.draw(g, leftX, textY, 3);
      this.colonLabel.draw(g, midX, textY, 3);
      this.idValue.draw(g, rightX, textY, 3);
      textY += 16;
      int star = 0;

      // Stars start 1.5 image widths left of the middle and step one image width each, so three
      // stars are centered on midX; pet.stars gives the count.
      for(int starX = midX - this.starImage.getWidth() * 3 / 2; star < this.pet.stars; starX += this.starImage.getWidth()) {
         g.drawImage(this.starImage, starX, textY, 6);
         ++star;
      }

      textY += 16;
      this.attrTitle.draw(g, leftX, textY, 3);
      this.colonLabel.draw(g, midX, textY, 3);
      this.attrValue.draw(g, rightX, textY, 3);
      textY += 16;
      this.evolveText.draw(g, midX, textY, 3);

      for(int index = 0; index < this.slots.length; ++index) {
         Tweener slot;
         // Draws a slot only if it overlaps the panel horizontally, which during a slide means at
         // most two slots.
         if((slot = this.slots[index]).left + slot.width >= 0 && slot.left < this.width) {
            if(index == 0) {
               // stat chart
               int chartX = screenX + slot.left;
               int chartY = screenY;
               // Drawing order: the outer pentagon is filled and outlined, spokes run to the
               // center, then the growth polygon and its spokes go on top. A label hangs at each
               // outer vertex.
               GameUtil.fillPolygon(g, chartX, chartY, this.barXs, this.barYs, 2260608);
               GameUtil.drawPolygon(g, chartX, chartY, this.barXs, this.barYs, 342338);
               g.setColor(6710886);

               for(int i = 0; i < this.barXs.length; ++i) {
                  g.drawLine(chartX + this.barXs[i], chartY + this.barYs[i], chartX + this.centerX, chartY + this.centerY);
               }

               GameUtil.fillPolygon(g, chartX, chartY, this.pointXs, this.pointYs, 2260608);
               GameUtil.drawPolygon(g, chartX, chartY, this.pointXs, this.pointYs, 2331293);
               g.setColor(13421772);

               for(int i = 0; i < this.pointXs.length; ++i) {
                  g.drawLine(chartX + this.pointXs[i], chartY + this.pointYs[i], chartX + this.centerX, chartY + this.centerY);
               }

               // The labels follow the vertex order top, left, lower left, lower right, right,
               // which matches the stat order in computeBars.
               GameUtil.drawText(g, 0, 16777215, "命", chartX + this.barXs[0], chartY + this.barYs[0] + GameUtil.lineHeight / 2, 33);
               GameUtil.drawText(g, 0, 16777215, "法", chartX + this.barXs[1], chartY + this.barYs[1] + GameUtil.lineHeight / 2, 33);
               GameUtil.drawText(g, 0, 16777215, "攻", chartX + this.barXs[2], chartY + this.barYs[2] + GameUtil.lineHeight / 2, 33);
               GameUtil.drawText(g, 0, 16777215, "防", chartX + this.barXs[3], chartY + this.barYs[3] + GameUtil.lineHeight / 2, 33);
               GameUtil.drawText(g, 0, 16777215, "敏", chartX + this.barXs[4], chartY + this.barYs[4] + GameUtil.lineHeight / 2, 33);
            } else {
               slot.render(g, screenX + slot.left, screenY + slot.top);
            }
         }
      }

      GameUtil.restoreClip(g, clip);
      if(this.slots.length > 1) {
         this.tick = (this.tick + 1) % 20;
         // The tab arrows sit above the bottom edge by the number of entries in the border
         // palette.
         int arrowY = screenY + this.height - FramedWidget.borderPalette.length;
         // The left arrow shows only when a lower tab exists, and the right arrow only before the
         // last tab.
         if(this.tabIndex > 0) {
            g.drawImage(GameData.arrowImage, screenX + FramedWidget.frameImage.getWidth() + 4 - this.tick / 5, arrowY, 36);
         }

         if(this.tabIndex + 1 <= this.slots.length - 1) {
            GameUtil.drawImage(g, GameData.arrowImage, 2, screenX + this.width - FramedWidget.frameImage.getWidth() - 4 + this.tick / 5, arrowY, 10);
         }

      }
   }

   public final void update() {
      // Slots fill the space below the top area minus one arrow image height, and start 2 px below
      // tabHeight.
      int slotHeight = this.height - tabHeight - GameData.arrowImage.getHeight();
      int slotTop = tabHeight + 2;
      MarqueeLabel label = (MarqueeLabel)this.slots[0];
      label.left = 4;
      label.top = slotTop;
      label.width = this.width - 8;
      label.height = slotHeight;
      label = (MarqueeLabel)this.slots[1];
      // Each slot starts one full panel width further right; only a slot whose left edge falls
      // within the panel is drawn.
      label.left = 1 * this.width + 4;
      label.top = slotTop;
      label.width = this.width - 8;
      label.height = slotHeight;
      // Sets the text again now that the width is known, so the wrapped line count is right.
      label.setText(this.pet.description);
      TwoColumnList skills = (TwoColumnList)this.slots[2];
      skills.left = 2 * this.width + 4;
      skills.top = slotTop;
      skills.width = this.width - 8;
      skills.height = slotHeight;
      this.refreshSkills();
      this.slideSpeed = this.width / this.slideDivisor;
      this.computeBars();
   }

   private void refreshSkills() {
      TwoColumnList skills;
      (skills = (TwoColumnList)this.slots[2]).clear();
      if(this.pet.skillIds != null) {
         for(int i = 0; i < this.pet.skillIds.length; ++i) {
            Ability skill;
            if((skill = GameData.getSkill(this.pet.skillIds[i])) != null) {
               // The skill at index i is listed as learned at level i × 5, so the fourth is at
               // level 15. An id that does not resolve is skipped but still uses up its index.
               skills.add(skill.label, i * 5 + "级" + "习得");
            }
         }
      }

      skills.reset();
   }

   private void updateTitle() {
      switch(this.tabIndex) {
      case 0:
         this.label = this.pet.name + "-" + "资料";
         break;
      case 1:
         this.label = this.pet.name + "-" + "技能";
         break;
      case 2:
         this.label = this.pet.name + "-" + "元神";
      }

   }

   public final boolean handleKey(int keyCode, int keyType) {
      // The description on tab 1 scrolls only through calls to this method.
      if(this.tabIndex == 1) {
         ((MarqueeLabel)this.slots[this.tabIndex]).update();
      }

      // tab change still sliding
      if(this.slideOffset != 0) {
         // Each call moves every slot by at most slideSpeed. A positive offset shifts the slots
         // right, bringing a lower tab into view: with offset 176 and speed 22, slots move 22 px
         // per call.
         int step = Math.min(Math.abs(this.slideOffset), this.slideSpeed);

         for(int i = 0; i < this.slots.length; ++i) {
            this.slots[i].left -= this.slideOffset < 0?step:-step;
         }

         this.slideOffset = GameUtil.approach(this.slideOffset, 0, this.slideSpeed);
         if(this.slideOffset == 0) {
            // The title changes only after the slide has finished.
            this.updateTitle();
         }

         return false;
      } else {
         SpiritData other;
         switch(keyCode) {
         case 50:
            if(!this.interactive) {
               return false;
            }

            if(this.tabIndex == 2) {
               this.slots[2].handleKey(keyCode, keyCode);
               return false;
            }

            // On tabs 0 and 1 this steps to the previous member, passing whether the pet's rank is
            // above 0. If the result is null or the same pet, the view is unchanged.
            if((other = WorldScreen.instance.prevMember(this.pet, this.pet.rank > 0)) != null && other != this.pet) {
               this.setPet(other);
            }
            break;
         case 52:
            if(this.tabIndex > 0) {
               // The guard means the modulo never wraps, so 52 on tab 0 and 54 on the last tab do
               // nothing.
               this.tabIndex = (this.tabIndex - 1 + this.slots.length) % this.slots.length;
               this.slideOffset = this.width;
            }
            break;
         case 54:
            if(this.tabIndex < this.slots.length - 1) {
               this.tabIndex = (this.tabIndex + 1 + this.slots.length) % this.slots.length;
               this.slideOffset = -this.width;
            }
            break;
         case 56:
            if(!this.interactive) {
               return false;
            }

            if(this.tabIndex == 2) {
               this.slots[2].handleKey(keyCode, keyCode);
               return false;
            }

            if((other = WorldScreen.instance.nextMember(this.pet, this.pet.rank > 0)) != null && other != this.pet) {
               this.setPet(other);
            }
         }

         return false;
      }
   }

   public final void onFocus() {
   }

   public final void onBlur() {
   }

   private void computeBars() {
      // Uses a smaller margin on canvases 220 px tall or less.
      int margin = GameCanvas.height <= 220?3:10;
      int chartHeight = this.height - tabHeight - margin * 2;
      this.centerX = this.width / 2;
      // Worked example with a 176 × 200 panel and a margin of 10: chartHeight is 80, and the
      // center is (88,150). The vertices are top (88,110), left (44,140), lower left (66,180),
      // lower right (110,180) and right (132,140).
      this.centerY = tabHeight + margin + chartHeight / 2;
      this.barXs = new int[5];
      this.barYs = new int[5];
      this.barXs[0] = this.width / 2;
      this.barYs[0] = tabHeight + margin;
      this.barXs[1] = this.width / 4;
      this.barYs[1] = tabHeight + chartHeight / 2;
      this.barXs[2] = this.width / 4 + this.width / 8;
      this.barYs[2] = tabHeight + chartHeight;
      this.barXs[3] = this.width / 2 + this.width / 8;
      this.barYs[3] = tabHeight + chartHeight;
      this.barXs[4] = this.width / 2 + this.width / 4;
      this.barYs[4] = tabHeight + chartHeight / 2;
      this.pointXs = new int[5];
      this.pointYs = new int[5];
      int[] stats = new int[5];
      // Without a pet, all five stats stay 0.
      if(this.pet != null) {
         stats[0] = this.pet.growHp;
         stats[1] = this.pet.growMp;
         stats[2] = this.pet.growAttack;
         stats[3] = this.pet.growDefense;
         stats[4] = this.pet.growSpeed;
      }

      for(int i = 0; i < this.barXs.length; ++i) {
         // GameUtil.computePoint places each growth vertex using the center, the matching outer
         // vertex and that stat.
         int[] point = GameUtil.computePoint(this.centerX, this.centerY, this.barXs[i], this.barYs[i], stats[i]);
         this.pointXs[i] = point[0];
         this.pointYs[i] = point[1];
      }

   }
}
