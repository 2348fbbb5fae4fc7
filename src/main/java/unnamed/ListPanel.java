package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel extends Panel {
   public ScrollList items5 = new ScrollList();
   private int mode = 1;

   public ListPanel(Image image, String[] text) {
      super(image);
      if(text != null) {
         for(int i = 0; i < text.length; ++i) {
            this.items5.addItem(new TextPanel(text[i]));
         }
      }

   }

   public ListPanel(Image image, String[][] text) {
      super(image);
      if(text != null) {
         for(int i = 0; i < text.length; ++i) {
            this.items5.addItem(new TextPanel(text[i]));
         }
      }

   }

   public final void render(Graphics g, int screenX, int screenY) {
      super.drawItems(g, screenX, screenY);
   }

   public final void update() {
      this.items5.left = 4;
      this.items5.top = 4;
      this.items5.width = this.width - 8;
      this.items5.height = this.height - 8;
      this.addWidget(this.items5);
   }

   public final boolean handleKey(int keyCode, int keyType) {
      switch(keyCode) {
      case -7:
         this.mode = 1;
         return true;
      case 50:
         this.items5.selectPrev();
         break;
      case 53:
         this.mode = 0;
         return true;
      case 56:
         this.items5.selectNext();
      }

      return false;
   }

   public final void onFocus() {
   }

   public final void onBlur() {
   }

   public final int getMode() {
      return this.mode;
   }
}
