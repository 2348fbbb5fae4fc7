/*
 * Shows a scrolling list of text rows inside a panel and remembers which of two modes the last
 * confirm or cancel key chose. Each constructor wraps every string, or every string array, in a
 * TextPanel and adds it to the list. update must run before render has anything to draw: it sizes
 * the list and registers it as a widget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel extends Panel {
   public ScrollList list = new ScrollList();
   /**
    * Starts at 1, the same value the -7 key restores. Key 53 sets it to 0, and getMode hands it to
    * the caller.
    */
   private int mode = 1;

   public ListPanel(Image image, String[] text) {
      super(image);
      if(text != null) {
         for(int i = 0; i < text.length; ++i) {
            this.list.addItem(new TextPanel(text[i]));
         }
      }

   }

   public ListPanel(Image image, String[][] text) {
      super(image);
      if(text != null) {
         for(int i = 0; i < text.length; ++i) {
            this.list.addItem(new TextPanel(text[i]));
         }
      }

   }

   public final void render(Graphics g, int screenX, int screenY) {
      super.drawItems(g, screenX, screenY);
   }

   public final void update() {
      // The list is inset 4 px on every side, so width and height each lose 8; a 100-px-wide panel
      // gives a 92-px-wide list.
      this.list.left = 4;
      this.list.top = 4;
      this.list.width = this.width - 8;
      this.list.height = this.height - 8;
      this.addWidget(this.list);
   }

   public final boolean handleKey(int keyCode, int keyType) {
      // Only -7 and 53 return true; moving the selection with 50 or 56 still returns false.
      switch(keyCode) {
      case -7:
         this.mode = 1;
         return true;
      case 50:
         this.list.selectPrev();
         break;
      case 53:
         this.mode = 0;
         return true;
      case 56:
         this.list.selectNext();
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
