/*
 * Frames a Panel under a 30-pixel title bar. The constructor fits the panel 4 pixels inside the
 * body and links it as parent, and show, hide and handleKey forward focus changes and keys to it.
 * getResult reports 1 after key -7 and 0 after the panel consumes a key.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Window extends FramedWidget {
	private int titleColor = 149097;
	private int textColor = 16375686;
	private Image iconImage = null;
	private Panel owner = null;
	public Image portrait = null;
	
	public Window(Panel p) {
		this(p, GameCanvas.left, GameCanvas.top, GameCanvas.panelWidth, GameCanvas.panelHeight);
	}
	
	public Window(Panel p, int target_x, int target_y, int target_w, int target_h) {
		super.x = target_x;
        super.y = target_y;
        super.width = target_w;
        super.height = target_h;
		owner = p;
		if(p != null) {
            p.left = 4;
            p.top = 4;
            p.width = target_w - 8;
            // Leaves room for the title bar and a 4-pixel margin on each side.
            p.height = target_h - 30 - 8;
            p.parent = this;
        }
		super.scrollX = 0;
		super.scrollY = 1;
	}
	
	public final boolean handleKey(int keyCode, int keyAction) {
        if(owner == null) {
            return true;
        }
        
        boolean processed;
        if(keyCode == -7) {
            super.state = 1;
            processed = true;
        } else {
            // The panel's return value decides both whether update repaints and whether state
            // becomes 0.
            processed = owner.handleKey(keyCode, keyAction);
            if(processed) {
                super.state = 0;
            }
        }

        return processed;
    }
	
	public final void hide() {
		super.hide();
		if (owner != null) owner.onBlur();
	}
	
	public final void show() {
		super.show();
		if (owner != null) {
            // The panel is refreshed through update on every show, before onFocus.
            owner.update();
            owner.onFocus();
        }
	}
	
	public final void paint(Graphics g, int px, int py) {
        // Clipping to the window keeps panel drawing inside it; the saved clip is restored at the
        // end.
        int[] clip = GameUtil.saveClip(g);
        g.clipRect(px, py, super.width, super.height);

        g.setColor(super.fillColor);
        g.fillRect(px, py + 30, super.width, super.height - 30);
        if(owner != null) {
            Panel infobox = owner;
            g.setColor(titleColor);
            g.fillRect(px, py, super.width, 30);
            if(portrait != null) {
                g.drawImage(portrait, px + super.width / 2, py + 15, 3);
            }

            // The title border is drawn before the icon or label so they sit on top of it; the
            // body border is drawn after the panel for the same reason.
            super.paintContent(g, px, py, super.width, 30);
            if(infobox != null) {
                if(infobox.icon != null) {
                    g.drawImage(infobox.icon, px + super.width / 2, py + 15, 3);
                } else if(infobox.label != null) {
                    int length = GameUtil.stringWidth(infobox.label);
                    GameUtil.drawText(g, infobox.label, textColor, (py + 15) - GameUtil.lineHeight / 2, (px + super.width / 2) - length / 2, (py + 15) - GameUtil.lineHeight / 2, length, GameUtil.lineHeight, true);
                }
            }

            owner.render(g, px + owner.left, py + 30 + owner.top);
            super.paintContent(g, px, py + 30, super.width, height - 30);
        }

        GameUtil.restoreClip(g, clip);
    }

}
