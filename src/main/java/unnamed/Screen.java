/*
 * Base for screens kept on one shared static stack, whose top is the current screen. show paints
 * the stack as it stands, pushes this screen and flushes the canvas; hide removes it and repaints
 * what remains. run is a blocking loop that calls update about every 50 ms until update returns
 * true, then hides the screen. While the canvas is paused, run only flushes and idles.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;

public abstract class Screen {
   /**
    * Shared by every screen: the bottom holds the oldest shown, and the top is what current
    * returns.
    */
   private static Stack screens = new Stack();
   /**
    * Layers 1 to 4 mark a screen that paintStack can start painting from; any other value,
    * including the default -1, is drawn only above such a screen.
    */
   private int layer = -1;
   public int scrollX = 0;
   public int scrollY = 0;
   public int x = 0;
   public int y = 0;
   public boolean visible = true;

   public Screen(int layer) {
      this.layer = layer;
   }

   public void show() {
      // The stack is painted before the push, so this screen is not drawn by this call.
      paintStack(GameCanvas.graphics);
      screens.push(this);
      GameCanvas.canvas.flush();
   }

   public void hide() {
      screens.removeElement(this);
      paintStack(GameCanvas.graphics);
      GameCanvas.canvas.flush();
   }

   public abstract boolean update();

   public abstract void paint(Graphics g, int screenX, int screenY);

   public final void paintAtPos(Graphics g) {
      this.paint(g, this.x, this.y);
   }

   public final void run() {
      this.show();

      while(true) {
         long start = System.currentTimeMillis();
         if(GameCanvas.canvas.paused) {
            GameCanvas.canvas.flush();
            GameUtil.sleep(30L);
         } else {
            if(this.update()) {
               this.hide();
               return;
            }

            // Paces frames to about 50 ms: an update that took 20 ms is followed by a 30 ms sleep,
            // and a slow update still sleeps at least 5 ms.
            GameUtil.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
         }
      }
   }

   public final void repaint() {
      Graphics g = GameCanvas.graphics;
      this.paintAtPos(g);
      GameCanvas.canvas.flush();
   }

   // paints from the topmost full screen (layers 1 to 4) upwards
   public static void paintStack(Graphics g) {
      if(!screens.isEmpty()) {
         // If no screen has layer 1 to 4, nothing is painted at all. Screens that are not visible
         // are skipped but stay in the walk.
         for(int i = screens.size() - 1; i >= 0; --i) {
            Screen screen = (Screen)screens.elementAt(i);
            if(screen.layer == 3 || screen.layer == 1 || screen.layer == 4 || screen.layer == 2) {
               // Reuses i to walk up from the found screen to the top; the break then ends the
               // outer loop.
               while(i < screens.size()) {
                  Screen above;
                  if((above = (Screen)screens.elementAt(i)).visible) {
                     above.paintAtPos(g);
                  }

                  ++i;
               }
               break;
            }
         }

      }
   }

   public static void drawIcon(Graphics g, int type, int x, int y, int anchor) {
      // Types 1 and 2 share one icon, and any other type draws nothing.
      switch(type) {
      case 1:
      case 2:
         g.drawImage(GameData.meIcon, x, y, anchor);
         break;
      case 3:
         g.drawImage(GameData.inIcon, x, y, anchor);
         break;
      case 4:
         g.drawImage(GameData.rIcon, x, y, anchor);
         break;
      case 5:
         g.drawImage(GameData.oIcon, x, y, anchor);
      }

   }

   public static Screen current() {
      return screens.isEmpty()?null:(Screen)screens.peek();
   }

   public final void reset() {
      this.scrollX = this.scrollY = 0;
   }
}
