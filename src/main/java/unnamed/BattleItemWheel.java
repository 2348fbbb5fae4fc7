/*
 * Shows a radial item menu during a battle. It loads one icon and one larger picture for each
 * entry of Battle.shopMenu from the battle archive. The number keys step the selection around the
 * wheel, and key 5 runs the chosen entry through Battle.runCommand. Each key press advances a
 * ten-step frame counter, so the blinking and highlight animation moves only when keys arrive.
 * Hiding the wheel clears any banner the constructor set.
 */
package unnamed;

import game.GameCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleItemWheel extends FramedWidget {
    private final Battle battle;
    private int selected;
    private Image[] itemIcons = null;
    private Image[] itemImages = null;
    private Image menuBack = null;
    private Image menuFront = null;
    private Image[] highlights = null;
    private int frame = 0;
    private boolean pending = false;

    public BattleItemWheel(Battle battle) {
        this.battle = battle;
        selected = 2;
        itemIcons = new Image[Battle.shopMenu.length];
        itemImages = new Image[Battle.shopMenu.length];

        DataPack archive = DataPack.open("/battle.pak");
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = archive.getImage("/b_i_" + i + ".png");
            itemImages[i] = archive.getImage("/b_" + i + ".png");
        }

        menuBack = archive.getImage("/b_menu0.png");
        menuFront = archive.getImage("/b_menu1.png");
        highlights = new Image[2];
        for (int i = 0; i < highlights.length; i++) {
            highlights[i] = archive.getImage("/b_hl_" + i + ".png");
        }

        // Early on, suggest a potion for the first living member with low HP
        if (WorldScreen.instance.player.level <= 7) {
            for (int i = 0; i < Battle.partyOf(battle).length; i++) {
                if (Battle.partyOf(battle)[i] != null && !Battle.partyOf(battle)[i].isDead() && Battle.partyOf(battle)[i].getHp() <= 30) {
                    Battle.setBannerOf(battle, Battle.partyOf(battle)[i].name + "生命低下,建议使用补药.");
                    break;
                }
            }
        }
    }

    @Override public void hide() {
        super.hide();
        Battle.setBannerOf(battle, null);
    }

    @Override public boolean handleKey(int key, int device) {
        // frame runs from 0 to 9. Values 0 to 4 draw the front layer and highlight 0, while 5 to 9
        // hide the front layer and show highlight 1.
        frame = (frame + 1) % 10;
        Battle.updateSpritesOf(battle);
        switch (key) {
            case Canvas.KEY_NUM2: ;
            case Canvas.KEY_NUM4:
                // Adding the length before the modulo keeps the index from going negative: with 5
                // entries, index 0 wraps to 4.
                selected = (selected - 1 + Battle.shopMenu.length) % Battle.shopMenu.length;
                return false;
            case Canvas.KEY_NUM6: ;
            case Canvas.KEY_NUM8:
                selected = (selected + 1 + Battle.shopMenu.length) % Battle.shopMenu.length;
                return false;
            case Canvas.KEY_NUM5:
                pending = false;
                // The key press returns runCommand's result, and pending is left true only when
                // that command returned false.
                boolean result = Battle.runCommand(battle, Battle.shopMenu[selected]);
                if (!result) {
                    pending = true;
                }
                return result;
            default:
                return false;
        }
    }

    @Override public void paint(Graphics g, int x, int y) {
        battle.paintAtPos(g);

        int cx = GameCanvas.centerX;
        int cy = GameCanvas.centerY + menuBack.getHeight() / 2;
        // Anchor 40 is bottom plus right, and the second call uses bottom plus left, so the two
        // draws meet at cx.
        g.drawImage(menuBack, cx, cy, 40);
        GameUtil.drawImage(g, menuBack, 2, cx, cy, 32 | 4);
        if (frame < 5) {
            g.drawImage(menuFront, cx - 9, cy - 3, 40);
            GameUtil.drawImage(g, menuFront, 2, cx + 9, cy - 3, 32 | 4);
        }

        // Icons sit 30 degrees apart around the top of the wheel: with 5 icons the angles are 300,
        // 330, 360, 390 and 420, so the middle icon is straight above the centre.
        int angle = 360 - 30 * (itemIcons.length / 2);
        int radius = menuBack.getHeight();
        for (int i = 0; i < itemIcons.length; i++) {
            int ix = cx + radius * GameUtil.sin(angle) / 1024;
            // The cosine term is subtracted so that angle 360 points upward on screen.
            int iy = cy - radius * GameUtil.cos(angle) / 1024;
            g.drawImage(itemIcons[i], ix, iy, 1 | 32);
            if (i == selected) {
                g.drawImage(highlights[frame / 5], ix, iy - 2, 1 | 32);
            }
            angle += 30;
        }

        // The selected item's picture is centred horizontally at cx and bottom-anchored relative
        // to the middle of the menu background's height.
        g.drawImage(itemImages[selected], cx,
                cy - menuBack.getHeight() / 2 + itemImages[selected].getHeight() / 2, 1 | 32);
    }
}
