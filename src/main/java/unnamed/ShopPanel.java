/*
 * Shop panel with a list of items and prices, a gold header and a scrolling description of the
 * selected item. The constructor puts the item with id 741 first at price 0, then adds each id
 * that GameData.findById resolves. update stacks the header, a separator, the list, another
 * separator and the description box inside the panel. Confirming on an ordinary item runs a modal
 * quantity dialog with its own key polling and drawing loop; gold in WorldScreen.instance is
 * deducted only after the items have been added.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;

public final class ShopPanel extends Panel {
   private ScrollList goods = new ScrollList();
   private MarqueeLabel descLabel = new MarqueeLabel();
   /**
    * Picks the argument passed to ShopScreen.purchaseItem: 6 when true, 2 when false.
    */
   public boolean fromMap = true;
   private int frame = 0;

   public ShopPanel(int[] itemIds) {
      super("购买");
      // A null id array leaves the list empty, without even the leading entry.
      if(itemIds != null) {
         Ability firstItem = GameData.findById(741);
         ListRow firstRow = new ListRow(firstItem, 1);
         ItemCountRow firstEntry = new ItemCountRow(firstRow, 0);
         this.goods.addItem(firstEntry);

         for(int i = 0; i < itemIds.length; ++i) {
            Ability item;
            // Ids with no matching item are skipped silently.
            if((item = GameData.findById(itemIds[i])) != null) {
               ListRow row = new ListRow(item, 1);
               ItemCountRow entry = new ItemCountRow(row, item.price);
               this.goods.addItem(entry);
            }
         }

      }
   }

   public final void render(Graphics g, int screenX, int screenY) {
      this.frame = (this.frame + 1) % 20;
      g.setColor(16770123);
      g.drawString("拥有金钱:" + WorldScreen.instance.gold, screenX + this.width / 2, screenY + 4, 17);
      super.drawItems(g, screenX, screenY);
   }

   public final void update() {
      // Worked layout with panel height 200, lineHeight 12, colorCount 2 and boxHeight 36: the
      // header takes 16, the first line sits at 16, the list spans 18 to 162 (height 144), the
      // second line is at 162, and the description fills 164 to 200. The list height is what is
      // left after everything else.
      int top = 4 + GameUtil.lineHeight;
      this.addLine(top);
      top += ColorBar.colorCount;
      this.goods.left = 4;
      this.goods.top = top;
      this.goods.width = this.width - 8;
      this.goods.height = this.height - top - MarqueeLabel.boxHeight - ColorBar.colorCount;
      this.addWidget(this.goods);
      top += this.goods.height;
      this.addLine(top);
      top += ColorBar.colorCount;
      this.descLabel.left = 4;
      this.descLabel.top = top;
      this.descLabel.width = this.width - 8;
      this.descLabel.height = MarqueeLabel.boxHeight;
      this.updateDesc();
      this.addWidget(this.descLabel);
   }

   private ItemCountRow selectedItem() {
      Renderable selected;
      // The cast relies on every entry in goods being an ItemCountRow, as the constructor only
      // adds those.
      return (selected = this.goods.getSelectedItem()) != null?(ItemCountRow)selected:null;
   }

   private void updateDesc() {
      ItemCountRow selected;
      if((selected = this.selectedItem()) == null) {
         this.descLabel.setText((String)null);
      } else {
         this.descLabel.setText(selected.item.item.getDescription());
      }
   }

   public final boolean handleKey(int keyCode, int keyType) {
      // The description scrolls one step per key event, so it moves with input handling rather
      // than with each frame.
      this.descLabel.update();
      ItemCountRow selected;
      switch(keyCode) {
      case 50:
         this.goods.selectPrev();
         this.updateDesc();
         break;
      case 53:
         if((selected = this.selectedItem()) != null && selected.item != null && selected.item.item != null) {
            // The leading id-741 entry skips the dialog and hands control to
            // ShopScreen.purchaseItem.
            if(selected.item.item.id == 741) {
               ShopScreen.purchaseItem(this.fromMap?6:2);
               break;
            }

            Ability goodsItem = selected.item.item;
            int boxWidth = 120;
            int labelWidth;
            // The dialog is at least 120 px wide and grows to fit the label plus 12 px on each
            // side: a 110-px label gives 134.
            if((labelWidth = GameUtil.stringWidth(goodsItem.label)) + 24 > 120) {
               boxWidth = labelWidth + 24;
            }

            // Three rows of lineHeight + 2 plus 8 px of padding, so 50 px when lineHeight is 12.
            // The box is centered in the parent.
            int dialogHeight = (GameUtil.lineHeight + 2) * 3 + 8;
            int boxX = this.parent.x + (this.parent.width - boxWidth) / 2;
            int boxY = this.parent.y + (this.parent.height - dialogHeight) / 2;
            Graphics screen = GameCanvas.graphics;
            int amount = 0;
            int total = 0;
            int blink = 0;

            // quantity dialog: 4 and 6 change the amount, 5 buys, the soft key leaves
            while(true) {
               blink = (blink + 1) % 20;
               long start = System.currentTimeMillis();
               // Blocks the calling key handler. The loop ends only on -7 or after a successful
               // purchase, and each pass draws straight onto GameCanvas.graphics.
               switch(GameCanvas.pollKey()) {
               case -7:
                  return false;
               case 52:
                  --amount;
                  // The amount stays between 0 and 99, and total is recomputed as amount times
                  // unit price, for example 3 at 25 gives 75.
                  if(amount < 0) {
                     amount = 0;
                  }

                  total = amount * selected.price;
                  break;
               case 53: {
                  boolean bought;
                  // Confirming an amount of 0 does nothing, and the dialog stays open.
                  if(amount == 0) {
                     bought = false;
                  } else if(total > WorldScreen.instance.gold) {
                     (new MessageToast("金钱不够", 2000L)).run();
                     // When gold falls short, a toast is shown; if ShopScreen.purchasedIds is not
                     // empty, the same hand-off as the id-741 entry also runs. The dialog stays
                     // open afterwards.
                     if(ShopScreen.purchasedIds.size() > 0) {
                        ShopScreen.purchaseItem(this.fromMap?6:2);
                     }

                     bought = false;
                  } else {
                     Ability bundle = selected.item.item;
                     int result;
                     // Items are added before gold is taken, so a negative result, whose text
                     // comes from WorldScreen.errorMessage, leaves gold unchanged.
                     if((result = WorldScreen.instance.addItemStack(bundle, amount)) < 0) {
                        (new MessageToast(WorldScreen.errorMessage(result), 2000L)).run();
                        bought = false;
                     } else {
                        WorldScreen.instance.addGold(-total);
                        (new MessageToast("购买成功", 2000L)).run();
                        bought = true;
                     }
                  }

                  if(bought) {
                     // Only a successful purchase closes the dialog. Both exits return false from
                     // handleKey.
                     return false;
                  }
                  break;
               }
               case 54:
                  ++amount;
                  if(amount > 99) {
                     amount = 99;
                  }

                  total = amount * selected.price;
               }

               // The rows are drawn in order: the label, then the price, then the amount between
               // two arrows. As blink runs from 0 to 19, blink / 4 goes from 0 to 4, so each arrow
               // sways outward by up to 4 px. The border is drawn last, over the fills.
               int lineY = boxY + 4;
               screen.setColor(9666913);
               screen.fillRect(boxX, lineY, boxWidth, (GameUtil.lineHeight << 1) + 4);
               GameUtil.drawText(screen, 0, 16777215, goodsItem.label, boxX + boxWidth / 2, lineY, 17);
               lineY += GameUtil.lineHeight + 2;
               GameUtil.drawText(screen, 3218182, 16769131, total + " " + "钱", boxX + boxWidth / 2, lineY, 17);
               lineY += GameUtil.lineHeight + 2;
               screen.setColor(12955798);
               screen.fillRect(boxX, lineY, boxWidth, GameUtil.lineHeight + 2);
               lineY += GameUtil.lineHeight / 2 + 1;
               GameUtil.drawNumber(screen, GameData.numberImage, amount, boxX + boxWidth / 2, lineY, 3);
               GameUtil.drawImage(screen, GameData.arrowImage, 0, boxX + 4 + 5 - blink / 4, lineY, 6);
               GameUtil.drawImage(screen, GameData.arrowImage, 2, boxX + boxWidth - 4 - 5 + blink / 4, lineY, 10);
               FramedWidget.drawBorderFrame(screen, FramedWidget.borderPalette, boxX, boxY, boxWidth, dialogHeight);
               GameCanvas.canvas.flush();
               GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
            }
         }
         break;
      case 56:
         this.goods.selectNext();
         this.updateDesc();
      }

      return false;
   }

   public final void onFocus() {
   }

   public final void onBlur() {
   }
}
