/*
 * Shows wrapped text full-screen and scrolls it upward one step per handleKey call, starting just
 * below the bottom edge. A top band of contentHeight pixels is kept for an optional icon (mode 0)
 * or an AnimationPlayer (mode 1). Lines fade as they enter that band or come near the bottom.
 * handleKey returns true once the text has passed above the band, or in mode 1 once the player
 * also finishes.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox extends FramedWidget {
	private String[] lines = null;
	private int scrollOffset = 0;
	private int scrollStep = 1;
	private Image iconImage = null;
	private int contentHeight = 0;
    private int mode = -1;
    private AnimationPlayer callback = null;
	
	public TextBox(int mode, String text, Image icon) {
        this(text);

        this.mode = mode;

        if(icon != null) {
            this.iconImage = icon;
            this.contentHeight = Math.max(GameCanvas.minTextHeight, icon.getHeight());
        }
    }

	
	public TextBox(String text, AnimationPlayer controller) {
        this(text);

        if(controller != null) {
            this.mode = 1;
            this.callback = controller;
            this.contentHeight = Math.max(GameCanvas.minTextHeight, controller.getMaxHeight());
        }
    }
	
	public TextBox(String text){
        this.x = 0;
        this.y = 0;
        this.width = GameCanvas.width;
        this.height = GameCanvas.height;
        // Starting at height places the first line just below the screen.
        this.scrollOffset = this.height;
        this.lines = GameUtil.wrapText(text, GameUtil.font, this.width - GameUtil.lineHeight);
    }

	public final boolean handleKey(int key, int action) {
        if(this.lines == null) {
            return true;
        } else if(key == -7) {
            return true;
        } else {
            // Mode 1 advances the player and then falls through to the shared scroll step.
            switch(this.mode) {
                case 1:
                    this.callback.advance();
                case 0:
                default:
                    // Equivalent to scrollOffset >= contentHeight minus the total text height.
                    // Example: contentHeight 40, lineHeight 16 and five lines give -40, so
                    // scrolling stops once the offset reaches -41.
                    if(this.lines != null && this.y + this.scrollOffset >= this.y + this.contentHeight - GameUtil.lineHeight * this.lines.length) {
                        this.scrollOffset -= this.scrollStep;
                        return false;
                    } else {
                        return this.mode == 1 ? this.callback.isFinished() : true;
                    }
            }
        }
    }

	public final void paint(Graphics g, int px, int py) {
		if(this.lines == null) {
			return;
		}
		
		GameCanvas.fillRect(g, 0, px, py, this.width, this.height);
        int mx = py + this.contentHeight;
        int ly = py + this.scrollOffset;

        for(int i = 0; i < this.lines.length; ++i) {
            // Skips lines that sit wholly above the band and stops at the first line past the
            // bottom; blank lines are not drawn but still take up a row.
            if(ly + GameUtil.lineHeight >= mx) {
                if(ly > py + this.height) {
                    break;
                }

                if(this.lines[i] != null && this.lines[i].trim().length() != 0) {
                    int color;
                    if(ly < mx) {
                        // The fade amount is the overlap as a percentage of lineHeight; for
                        // example, a line starting 8 pixels above mx with lineHeight 16 gives 50.
                        color = GameUtil.blendColor(16777215, 0, Math.abs(ly - mx) * 100 / GameUtil.lineHeight);
                    } else if(ly > py + this.height - GameUtil.lineHeight) {
                        color = GameUtil.blendColor(16777215, 0, Math.abs(ly - (py + this.height - GameUtil.lineHeight)) * 100 / GameUtil.lineHeight);
                    } else {
                        color = 16777215;
                    }

                    g.setColor(color);
                    GameUtil.drawText(g, lines[i], color, ly, GameUtil.lineHeight / 2, ly, this.width - GameUtil.lineHeight, GameUtil.lineHeight, false);
                }
            }

            ly += GameUtil.lineHeight;
        }

        switch(this.mode) {
            case 0:
                if(this.iconImage != null) {
                    // Short icons are centred a quarter of the way down; taller ones hang from the
                    // top centre.
                    if(this.iconImage.getHeight() < this.height / 2) {
                        g.drawImage(this.iconImage, this.width / 2, this.height / 4, 3);
                    } else {
                        g.drawImage(this.iconImage, this.width / 2, 0, 17);
                    }
                }
                break;
            case 1:
                this.callback.paint(g, this.width / 2, this.lines == null ? GameCanvas.minTextHeight + 64 : 128);
        }

	}
	
}
