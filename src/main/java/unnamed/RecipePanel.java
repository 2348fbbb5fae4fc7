/*
 * Shows one pet recipe: a 90-px column on the left with a background image and the pet's animated
 * sprite, the first and second required items named to its right, and the pet's description in a
 * scrolling label below. The current SlotCell in pet supplies all of these. setPet swaps it and
 * rebuilds the sprite and title, and keys 2 and 8 step through the pets array to a neighbour.
 * update places the description label and computes infoY, where the item names start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecipePanel
extends Panel {
    /**
     * Height of the top band shared by the picture column and the item names: at least 100 px, or
     * five lines if that is taller; for example, 24-px lines give 120.
     */
    private static int panelHeight = Math.max(100, GameUtil.lineHeight * 5);
    private AnimationPlayer sprite = null;
    private int spriteHeight = 0;
    private Image backgroundImage = null;

    private SlotCell pet = null;
    private MarqueeLabel infoLayout = new MarqueeLabel();
    private int infoY = 0;
    private SlotCell[] pets = null;

    private int frame = 0;

    public RecipePanel(SlotCell petEntry, SlotCell[] petList) {
        super(String.valueOf(petEntry.thirdItem.name) + "(" + "编号" + petEntry.thirdSlotIndex + ")");
        setPet(petEntry);
        this.backgroundImage = GameUtil.loadImage("/bg_pets.png");
        this.pets = petList;
    }

    // ── 设置选中宠物 ──

    private void setPet(SlotCell entry) {
        this.pet = entry;
        // Pets the world screen does not yet know are shown with the generic a_unknow animation
        // instead of their own sprite.
        if (WorldScreen.instance.knows(entry.thirdItem)) {
            this.sprite = SpriteSet.createAnimation(entry.thirdItem.spriteName, 0, -1, false);
        } else {
            this.sprite = SpriteSet.createAnimation("a_unknow", 0, -1, false);
        }
        if (this.sprite != null) {
            // spriteHeight keeps the previous sprite's value when createAnimation returns null.
            this.spriteHeight = this.sprite.getMaxHeight();
        }
        this.infoLayout.setText(entry.thirdItem.description);
        RecipePanel panel = this;
        if (this.pet != null) {
            panel.label = String.valueOf(panel.pet.thirdItem.name) + "(" + "编号" + panel.pet.thirdSlotIndex + ")";
        }
    }

    // ── 渲染 ──

    @Override
    public final void render(Graphics g, int offsetX, int offsetY) {
        int[] savedClip = GameUtil.saveClip(g);
        g.clipRect(offsetX, offsetY, this.width, this.height);

        // 背景图
        int scopeY = offsetY;
        int scopeX = offsetX;
        int cscopeW = 90;
        int scopeW = RecipePanel.panelHeight;
        Graphics gx = g;
        RecipePanel panel = this;
        int[] innerClip = GameUtil.saveClip(gx);
        // The inner clip keeps the background and sprite inside the 90 by panelHeight column; it
        // is restored before the list items are drawn.
        gx.clipRect(scopeX, scopeY, cscopeW, scopeW);
        if (panel.backgroundImage != null) {
            // The background is drawn twice around x+45: first anchored TOP|RIGHT to fill the left
            // half, then through GameUtil.drawImage with mode 2 from x+45 to the right.
            gx.drawImage(panel.backgroundImage, scopeX + 45, scopeY, 24);
            GameUtil.drawImage(gx, panel.backgroundImage, 2, scopeX + 45, scopeY, 20);
        } else {
            gx.setColor(26163);
            gx.fillRect(scopeX, scopeY, cscopeW, scopeW);
        }
        if (panel.sprite != null) {
            panel.sprite.advance();
            // Advances one animation frame per render call; y is the band's middle plus half the
            // sprite's tallest frame.
            panel.sprite.paint(gx, scopeX + 45, scopeY + scopeW / 2 + panel.spriteHeight / 2);
        }
        GameUtil.restoreClip(gx, innerClip);

        super.drawItems(g, offsetX, offsetY);

        // 右侧信息：所需神兽
        int infoCX = offsetX + cscopeW + (this.width - cscopeW) / 2;
        int infoY = offsetY + this.infoY;
        int cx = infoCX;

        Graphics g2 = g;
        RecipePanel self = this;
        if (self.pet != null) {
            GameUtil.drawEffectString(g2, 0, 6710886, 1, "需要神兽", cx, infoY, 17);
            infoY += GameUtil.lineHeight + 2;

            GameUtil.drawEffectString(g2, 0, 16776960, 1, self.pet.firstItem.name, cx, infoY, 17);
            infoY += GameUtil.lineHeight + 2;

            GameUtil.drawEffectString(g2, 0, 16776960, 1, self.pet.secondItem.name, cx, infoY, 17);
        }

        // 上下箭头动画（表示可切换宠物）
        this.frame = (this.frame + 1) % 20;
        int arrowX = offsetX + this.width / 2;
        int arrowUpY = offsetY + 4 + 4 - this.frame / 5;
        GameUtil.drawImage(g2, GameData.arrowImage, 5, arrowX, arrowUpY, 17);
        int arrowDownY = offsetY + this.height - 8 - 4 + this.frame / 5;
        GameUtil.drawImage(g2, GameData.arrowImage, 6, arrowX, arrowDownY, 17);

        GameUtil.restoreClip(g, savedClip);
    }

    // ── 更新 ──

    @Override
    public final void update() {
        int contentLeft = RecipePanel.panelHeight;
        addLine(contentLeft);
        // The description label starts ColorBar.colorCount pixels below the top band and fills the
        // rest of the panel's width and height.
        int contentTop = contentLeft + ColorBar.colorCount;
        this.infoLayout.left = 0;
        this.infoLayout.top = contentTop;
        this.infoLayout.width = this.width;
        this.infoLayout.height = this.height - contentTop;
        this.addWidget(this.infoLayout);
        this.infoLayout.setText(this.pet.thirdItem.description);
        RecipePanel panel = this;
        int contentH = (GameUtil.lineHeight + 2) * 3;
        // Centres the three lines of item text, each lineHeight + 2 tall, in the top band: with
        // 16-px lines and a 100-px band, (100 - 54) / 2 = 23.
        panel.infoY = (RecipePanel.panelHeight - contentH) / 2;
    }

    // ── 按键处理 ──

    @Override
    public final boolean handleKey(int keyCode, int modifiers) {
        SlotCell next;
        switch (keyCode) {
            case 50: {
                RecipePanel panel = this;
                RecipePanel source = this;
                next = null;
                if (source.pets != null && source.pet != null) {
                    for (int i = 0; i < source.pets.length; ++i) {
                        if (source.pet.thirdSlotIndex != source.pets[i].thirdSlotIndex) continue;
                        // Pets are matched by thirdSlotIndex, not by identity. The index wraps, so
                        // from the first of four pets key 50 (KEY_NUM2) goes to (0 - 1 + 4) % 4 =
                        // 3.
                        next = source.pets[(i - 1 + source.pets.length) % source.pets.length];
                        break;
                    }
                }
                SlotCell value = next;
                if (value != null) {
                    panel.setPet(value);
                    break;
                }
                break;
            }
            case 56: {
                RecipePanel panel = this;
                RecipePanel source = this;
                next = null;
                if (source.pets != null && source.pet != null) {
                    for (int i = 0; i < source.pets.length; ++i) {
                        if (source.pet.thirdSlotIndex != source.pets[i].thirdSlotIndex) continue;
                        // Key 56 (KEY_NUM8) moves forward with wrap-around; from the last of four
                        // pets, (3 + 1) % 4 = 0. If the current pet is not in the array, nothing
                        // changes.
                        next = source.pets[(i + 1) % source.pets.length];
                        break;
                    }
                }
                SlotCell value = next;
                if (value != null) {
                    panel.setPet(value);
                    break;
                }
                break;
            }
        }
        // Returns false for every key, including after a pet switch.
        return false;
    }

    @Override
    public final void onFocus() {
    }

    @Override
    public final void onBlur() {
    }
}
