/*
 * Draws a block of text that scrolls upward through its box one pixel per update, but only once
 * the wrapped text is taller than the box. setText counts wrapped lines at the current width, so
 * width must be set before the text. Keys 51 and 57 step the scroll by hand, backward and forward,
 * and each direction wraps around at its end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MarqueeLabel extends Tweener {
   /**
    * Three text lines tall, fixed when the class loads.
    */
   public static int boxHeight;
   private int scrollY;
   private String text;
   private int textLines;

   static {
      boxHeight = GameUtil.lineHeight * 3;
   }

   public MarqueeLabel() {
      super(3);
      this.scrollY = 0;
      this.text = null;
      this.textLines = 0;
   }

   public final void setText(String value) {
      this.text = value;
      this.textLines = GameUtil.countLines(value, this.width);
      this.scrollY = 0;
   }

   public final void render(Graphics g, int screenX, int screenY) {
      GameUtil.drawText(g, this.text, 16777215, screenY + this.scrollY, screenX, screenY, this.width, this.height, true);
   }

   private void scrollStep() {
      if(this.text != null) {
         --this.scrollY;
         // Wraps once all the text has passed above the top: with lineHeight 12 and 4 lines,
         // passing -48 restarts the text at the bottom of the box.
         if(this.scrollY < -GameUtil.lineHeight * this.textLines) {
            this.scrollY = this.height;
         }

      }
   }

   public final void update() {
      // Text that fits in the box never moves on its own.
      if(this.textLines * GameUtil.lineHeight > this.height) {
         this.scrollStep();
      }
   }

   public final void handleKey(int keyCode, int action) {
      // Switches on the second argument, not on keyCode.
      switch(action) {
      case 51:
         this.scrollStep();
         return;
      case 57:
         if(this.text != null) {
            ++this.scrollY;
            if(this.scrollY > this.height + GameUtil.lineHeight * this.textLines) {
               this.scrollY = -GameUtil.lineHeight * this.textLines;
            }
         }
      default:
      }
   }
}
