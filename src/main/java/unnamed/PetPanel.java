/*
 * Shows one pet's details in a two-page panel: a fixed top strip with the pet portrait, star
 * rating and four text rows, and below it a page that slides horizontally between the attribute
 * icons with numbers and a skill list beside a description area. update() must run before
 * onFocus(), because setPet casts the two child widgets that update() creates. render() draws from
 * the current offsets and labels. handleKey() advances the slide animations, then turns paging
 * keys into new scroll targets for the panel and for every widget. Switching pets on page 0
 * rebuilds the sprite, the skill list and the labels through setPet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 分页共2页
// 1宠物属性,上下键转换宠物
// 2宠物技能,确定键显示技能说明

public final class PetPanel extends Panel
{
    private Monster pet = null;  // 宠物数据
    private AnimationPlayer sprite = null; // pet.spriteSet.getSprite()
    private int spriteOffsetY = 0; // 大头像总是朝上偏移的,这里做修正值
    private Image background = null;
    private Image starImage = null;
    /**
     * Index 0 is the skill ScrollList and index 1 is the ScrollingText, both created by update().
     * setPet and handleKey cast them by these fixed positions.
     */
    private Tweener[] widgets = null;

    /**
     * handleKey keeps this at 0 or 1, so the 元神 case in updateTitle is never selected.
     */
    private int tab = 0; // 当前分页索引
    private int scrollX = 0;  // 当前绘制偏移
    /**
     * Set to panelHeight + 2 by update(), so the sliding page starts just below the portrait
     * strip.
     */
    private int offsetY = 0;
    /**
     * 0 on page 0 and minus one panel width on page 1. scrollX moves toward it a step at a time in
     * handleKey.
     */
    private int targetScrollX = 0; // 目标偏移
    private int scrollStep = 0;
    private Image hpIcon = null;
    private Image mpIcon = null;
    private Image atkIcon = null;
    private Image defIcon = null;
    private Image spdIcon = null;

    /**
     * Position of pet inside pets. The up and down keys wrap it in both directions.
     */
    private int petIndex = 0;
    private Monster[] pets = null;

    /**
     * Always 100. It is the height of both the portrait column and the striped label area to its
     * right.
     */
    private static int panelHeight = Math.max(100, 80);

    /**
     * Runs 0..19 and advances once per render. Dividing by 5 gives a 0..3 pixel bob for the
     * arrows.
     */
    private int animTick = 0;
    /**
     * Vertical space above, between and below the three icon rows, computed in update().
     */
    private int rowGap = 0;

    private RichText attrTitle = null;
    private RichText attrValue = null;
    private RichText levelTitle = null;
    private RichText levelValue = null;
    private RichText growthTitle = null;
    private RichText growthValue = null;
    private RichText bondTitle = null;
    private RichText bondValue = null;
    /**
     * Built when the panel is constructed, so GameData.glyphFont must already be loaded;
     * SplashScreen loads it at the end of its update.
     */
    private RichText colonLabel = new RichText(new BitmapText(":", GameData.glyphFont), 0xffffff);

    /**
     * The index is matched by reference, not by equality. If p is not in all, petIndex stays 0.
     */
    public PetPanel(Monster p, Monster[] all)
    {
        this(p);
        pets = all;
        if (all != null && p != null)
            for (int i = 0; i < all.length; i++)
                if (all[i] == p)
                    petIndex = i;
    }

    /**
     * pet must be non-null because its name is read at once. Icons and widgets stay null until
     * onFocus and update run.
     */
    public PetPanel(Monster pet)
    {
        super(pet.name);
        this.pet = pet;
        // pet_background
        background = GameUtil.loadImage("/bg_pets.png");
        updateTitle();
        starImage = GameUtil.loadImage("/star.png");
        fillLabels(pet);
    }

    /**
     * Draws in this order: the fixed portrait and label strip, the attribute page shifted by
     * scrollX and offsetY, and the child widgets. The page and pet arrows are drawn last, outside
     * the restored clip, so they can sit on the frame.
     */
    public final void render(Graphics g, int x, int y)
    {
        //绘制左侧宠物
        int[] cc = GameUtil.saveClip(g);
        g.clipRect(x, y, width, height);
        //人物肖像
        {
            int[] clip = GameUtil.saveClip(g);
            // The portrait column is 90 pixels wide. All later portrait drawing is centred on x +
            // 45.
            g.clipRect(x, y, 90, panelHeight); //给大头像部分切剪范围
            if (background != null)
            { //头像,宠物面主线背景,右半为左半的镜像
                // The first draw is anchored RIGHT at the column centre and the second is anchored
                // LEFT there, so the two copies meet exactly in the middle.
                g.drawImage(background, x + 90 / 2, y, Graphics.RIGHT | Graphics.TOP);
                GameUtil.drawImage(g, background, 2, x + 90 / 2, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0x6633);
                g.fillRect(x, y, 90, panelHeight);
            }
            if (sprite != null)
            { //绘制宠物
                sprite.advance();
                // The sprite is pushed down by half its tallest frame. For example, a max height
                // of 60 with panelHeight 100 places it at y + 50 + 30.
                sprite.paint(g, x + 90 / 2, y + panelHeight / 2 + spriteOffsetY / 2);
            }
            GameUtil.restoreClip(g, clip);
        }

        //属性范围
        {
            int[] clip = GameUtil.saveClip(g);
            g.clipRect(x + 90, y, width - 90, panelHeight);
            int h = 16;
            // Stripes are 16 px tall. Over 100 px this gives 7 bands (0, 16 … 96) that alternate
            // colour, and the last band is cut by the clip.
            for (int i = y; i < y + panelHeight; i += h)
            {
                if (((i - y) / h) % 2 == 0)
                    g.setColor(0x15268);
                else
                    g.setColor(0x22798a);
                g.fillRect(x + 90, i, width - 90, h);
            } // 线条
            GameUtil.restoreClip(g, clip);
            g.setColor(0xffffff);
            int tx = x + 90 + (width - 90) / 4;
            int td = x + 90 + 3 * (width - 90) / 4;
            int posy = y;
            // The start point sits 1.5 star widths left of the area's centre, so exactly three
            // stars are centred. Any other count shifts the row off centre.
            int st0 = (x + 90) + (width - 90) / 2 - starImage.getWidth() * 3 / 2;
            for (int i = 0; i < pet.template.stars; i++)
            {
                g.drawImage(starImage, st0, y + GameUtil.lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                st0 += starImage.getWidth();
            }
            posy += h + 8;
            growthTitle.draw(g, tx, posy, Graphics.HCENTER | Graphics.VCENTER);
            colonLabel.draw(g, (x + 90) + (width - 90) / 2, posy, Graphics.HCENTER | Graphics.VCENTER);
            growthValue.draw(g, td, posy, Graphics.HCENTER | Graphics.VCENTER);
            posy += h;
            levelTitle.draw(g, tx, posy, Graphics.HCENTER | Graphics.VCENTER);
            colonLabel.draw(g, (x + 90) + (width - 90) / 2, posy, Graphics.HCENTER | Graphics.VCENTER);
            levelValue.draw(g, td, posy, Graphics.HCENTER | Graphics.VCENTER);
            posy += h;
            bondTitle.draw(g, tx, posy, Graphics.HCENTER | Graphics.VCENTER);
            colonLabel.draw(g, (x + 90) + (width - 90) / 2, posy, Graphics.HCENTER | Graphics.VCENTER);
            bondValue.draw(g, td, posy, Graphics.HCENTER | Graphics.VCENTER);
            posy += h;
            attrTitle.draw(g, tx, posy, Graphics.HCENTER | Graphics.VCENTER);
            colonLabel.draw(g, (x + 90) + (width - 90) / 2, posy, Graphics.HCENTER | Graphics.VCENTER);
            attrValue.draw(g, td, posy, Graphics.HCENTER | Graphics.VCENTER);
        }

        //属性面
        x += scrollX;
        y += offsetY;
        // The page is split into eighths. Icons sit at 1/8 and 5/8 and their numbers at 3/8 and
        // 7/8, giving two icon and value pairs per row.
        int leftIx = x + width / 8;
        int leftVx = x + width * 3 / 8;
        int rightIx = x + width * 5 / 8;
        int rightVx = x + width * 7 / 8;
        // 三行图标与数值,行与行之间空出rowGap
        int posy = y + rowGap + hpIcon.getHeight() / 2;
        g.drawImage(hpIcon, leftIx, posy, Graphics.HCENTER |
                    Graphics.VCENTER);
        GameUtil.drawNumber(g, GameData.numberImage, pet.hp, leftVx, posy, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(mpIcon, rightIx, posy, Graphics.HCENTER |
                    Graphics.VCENTER);
        GameUtil.drawNumber(g, GameData.numberImage, pet.mp, rightVx, posy, Graphics.HCENTER | Graphics.VCENTER);
        posy += hpIcon.getHeight() + rowGap;
        g.drawImage(atkIcon, leftIx, posy, Graphics.HCENTER |
                    Graphics.VCENTER);
        GameUtil.drawNumber(g, GameData.numberImage, pet.attack, leftVx, posy, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(defIcon, rightIx, posy, Graphics.HCENTER |
                    Graphics.VCENTER);
        GameUtil.drawNumber(g, GameData.numberImage, pet.defense, rightVx, posy, Graphics.HCENTER | Graphics.VCENTER);
        posy += hpIcon.getHeight() + rowGap;
        g.drawImage(spdIcon, leftIx, posy, Graphics.HCENTER |
                    Graphics.VCENTER);
        GameUtil.drawNumber(g, GameData.numberImage, pet.agility, leftVx, posy, Graphics.HCENTER | Graphics.VCENTER);
        // Widget positions are relative to the panel, so the scroll shift is taken back out here.
        // A widget is painted only while part of its horizontal span lies within 0..width.
        for (int i = 0; i < widgets.length; i++)
        {
            Tweener w = widgets[i];
            if (w.left + w.width >= 0 &&
                w.left < width)
                w.render(g, x - scrollX + w.left, y - offsetY + w.top);
        }
        GameUtil.restoreClip(g, cc);
        // 分页箭头
        animTick = (animTick + 1) % 20;
        if (widgets.length > 1)
        {
            int arrowY = (y - offsetY) + height - FramedWidget.borderPalette.length;
            if (tab > 0)
                g.drawImage(GameData.arrowImage, (x - scrollX) + FramedWidget.frameImage.getWidth() +
                            4 - animTick / 5, arrowY, Graphics.LEFT |
                            Graphics.BOTTOM);
            // Since tab is only 0 or 1, the right arrow appears only on page 0.
            if (tab + 1 <= 1)
                GameUtil.drawImage(g, GameData.arrowImage, 2, (x - scrollX) + width - FramedWidget.frameImage.getWidth() - 4 +
                        animTick / 5, arrowY, Graphics.RIGHT | Graphics.VCENTER);
        }
        // The up and down arrows appear only on page 0 with at least two pets, matching the keys
        // that handleKey accepts there.
        if (pets != null && pets.length > 1 && tab == 0)
        { // 切换宠物箭头
            GameUtil.drawImage(g, GameData.arrowImage, 5, (x - scrollX) + width / 2, (y - offsetY) + 4 -
                    animTick / 5,
                    Graphics.HCENTER | Graphics.TOP);
            GameUtil.drawImage(g, GameData.arrowImage, 6, (x - scrollX) + width / 2, (y - offsetY) + height - 4 +
                    animTick / 5, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Every label is replaced by a new RichText. A null monster leaves them all empty, so render
     * still has objects to draw.
     */
    private void fillLabels(Monster m)
    {
        attrTitle = new RichText();
        attrValue = new RichText();
        levelTitle = new RichText();
        levelValue = new RichText();
        growthTitle = new RichText();
        growthValue = new RichText();
        bondTitle = new RichText();
        bondValue = new RichText();
        if (m == null)
            return;
        attrTitle.addElement(new BitmapText("属性", GameData.glyphFont), 0xffffff);
        attrValue.addElement(new BitmapText(Ability.
                elementName(m.template.element), GameData.glyphFont),
                             Ability.elementColor(m.template.element));
        levelTitle.addElement(new BitmapText("等级", GameData.glyphFont), 0xffffff);
        levelValue.addElement(new BitmapText(
                m.getLevel() + "", GameData.glyphFont), 0xffffff);
        growthTitle.addElement(new BitmapText("成长", GameData.glyphFont), 0xffffff);
        growthValue.addElement(new BitmapText(m.getGrowth() + "(" +
                m.getGradeText() + ")", GameData.glyphFont), 0xffffff);
        bondTitle.addElement(new BitmapText("亲密", GameData.glyphFont), 0xffffff);
        // Affinity is shown divided by 100 with integer division, so 2550 displays as 25.
        bondValue.addElement(new BitmapText(
                m.getAffinity() / 100 + "",
                GameData.glyphFont), 0xffffff);
    }

    /**
     * Rebuilds both child widgets and resets the page to 0. Both widgets start off to the right,
     * so the visible page begins on attributes.
     */
    public final void update()
    {
        widgets = new Tweener[2]; //显示技能，技能说明
        int y = panelHeight + 2;
        // Space left after the strip, the arrow and three icon rows is split into four gaps.
        // Example: height 200, arrow 10, icon 15 gives (200-100-10-45)/4 = 11. Before the icons
        // load, 15 is used as the icon height.
        rowGap = (this.height - panelHeight - GameData.arrowImage.getHeight() -
        		(atkIcon == null ? 15 : atkIcon.getHeight()) * 3) / 4;

        this.scrollX = 0;
        this.targetScrollX = 0;
        this.offsetY = panelHeight + 2;
        this.scrollStep = this.width / 8;

        ScrollList scrollables = new ScrollList();
        // One width plus 4 to the right: after a single page step of -width it lands at 4.
        scrollables.left = scrollables.targetLeft = this.width + 4;
        scrollables.targetTop = scrollables.top = y;
        scrollables.width = this.width - 8;
        scrollables.height = this.height - panelHeight - GameData.arrowImage.getHeight();
        scrollables.highlightColor = 0x2d1410;
        scrollables.speed = this.width / 8;
        widgets[0] = scrollables;
        ScrollingText text = new ScrollingText();
        // Two widths plus 4: after the same page step it is still one width to the right, so the
        // paint check in render leaves it out.
        text.left = text.targetLeft = this.width * 2 + 4;
        text.targetTop = text.top = y;
        text.width = this.width - 8;
        text.height = this.height - panelHeight - GameData.arrowImage.getHeight();
        text.speed = this.width / 8;
        widgets[1] = text;
    }

    /**
     * Only recognised tab values change label. For any other value the previous label is kept.
     */
    private void updateTitle()
    {
        switch (tab)
        {
            case 0:
                this.label = pet.name + "-" + "属性";
                break;
            case 1:
                this.label = pet.name + "-" + "技能";
                break;
            case 2:
                this.label = pet.name + "-" + "元神";
                break;
        }
    }

    /**
     * Each call advances every widget by one step and moves scrollX, whether or not a key was
     * pressed. The key is ignored only while both the widgets and the page are still moving. It
     * always returns false. Keys are the standard MIDP number-key codes.
     */
    public final boolean handleKey(int key, int repeatCount)
    {
        boolean settled = true;
        for (int i = 0; i < widgets.length; i++)
        {
            widgets[i].step();
            settled &= widgets[i].isSettled();
        }
        boolean scrolled = true;
        // With scrollStep 0 or less, approach is called without an amount. Otherwise scrollStep
        // (width/8) is passed.
        if (this.scrollX != this.targetScrollX)
        {
            scrolled = false;
            if (this.scrollStep <= 0)
                this.scrollX = GameUtil.approach(this.scrollX, this.targetScrollX);
            else
                this.scrollX = GameUtil.approach(this.scrollX, this.targetScrollX, this.scrollStep);
        }
        // 子控件或分页滚动有一方已静止时才处理按键
        if (!(settled | scrolled))
            return false;
        // 路由到子窗口
        switch (key)
        {
            // When tab is not 0 this case falls through into the next one. Both keys then reach
            // the forwarding at the end, which sends them to widget tab-1.
            case 50: // 上一只宠物
                if (tab == 0)
                {
                    if (pets == null || pets.length <= 1)
                        break;
                    // The wrap adds pets.length before the modulo. With 3 pets and index 0, this
                    // gives (0-1+3)%3 = 2.
                    petIndex = (petIndex - 1 + pets.length) % pets.length;
                    setPet(pets[petIndex]);
                    break;
                }
            case 56: // 下一只宠物
                if (tab == 0)
                {
                    if (pets == null || pets.length <= 1)
                        break;
                    petIndex = (petIndex + 1 + pets.length) % pets.length;
                    setPet(pets[petIndex]);
                    break;
                }
                // On page 1 this forwards the key to widgets[0], the skill list, which handles its
                // own selection movement.
                if (tab - 1 >= 0 && tab - 1 < widgets.length)
                    widgets[tab - 1].handleKey(key, repeatCount);
                break;
            case 52: // 上一页
                if (tab <= 0)
                    break;
                // Moving back shifts the panel target and every widget target right by one width,
                // undoing the shift made by the next-page key.
                tab = (tab - 1 + 2) % 2;
                updateTitle();
                this.targetScrollX += this.width;
                for (int i = 0; i < widgets.length; i++)
                {
                    widgets[i].targetLeft += this.width;
                }
                break;
            case 54: // 下一页
                if (tab >= 1)
                    break;
                tab = (tab + 1 + 2) % 2;
                updateTitle();
                // Moves page 0 out to the left and brings the skill list from width+4 to 4.
                this.targetScrollX -= this.width;
                for (int i = 0; i < widgets.length; i++)
                {
                    widgets[i].targetLeft -= this.width;
                }
                break;
            case 53: // 技能术语说明
                if (tab != 1)
                    break;
                // Works only on page 1. The list items are the Skill objects added in setPet, so
                // the cast matches what was inserted.
                ScrollList list = (ScrollList) widgets[0];
                Renderable skill0 = list.getSelectedItem();
                if (skill0 != null)
                {
                    Skill skill = (Skill) skill0;
                    new Window(new TextPage(skill.label,
                            skill.getDescription())).run();
                }
                break;
        }
        return false;
    }

    /**
     * Loads the five stat icons from one pack and then rebuilds everything for the current pet.
     * This needs update() to have run already, because setPet uses widgets.
     */
    public final void onFocus()
    {
        DataPack pack = DataPack.open("/menu.pak");
        atkIcon = pack.getImage("/atk.png");
        defIcon = pack.getImage("/def.png");
        hpIcon = pack.getImage("/hp2.png");
        mpIcon = pack.getImage("/mp2.png");
        spdIcon = pack.getImage("/spd.png");
        pack.getImage("/inte.png");
        // intel
        setPet(pet);
    }

    /**
     * Drops the icon references. onFocus loads them again.
     */
    public final void onBlur()
    {
        atkIcon = defIcon = hpIcon = mpIcon = defIcon = spdIcon = null;
    }

    /**
     * Calls unload on the pet being replaced before loadModel on the new one, even when it is the
     * same pet, as in onFocus. Without a model the sprite is null and render skips it.
     */
    private void setPet(Monster p)
    {
        if (this.pet != null)
            pet.unload();
        this.pet = p;
        p.loadModel();
        SpriteSet spriteSet = (p.model);
        if (spriteSet != null)
        {
            this.sprite = spriteSet.getSprite(0, false);
            // Stored for render, which moves the sprite down by half this value.
            this.spriteOffsetY = this.sprite.getMaxHeight();
        }
        else
        {
            this.sprite = null;
        }
        Vector list = p.getSkills();
        ScrollList lw = (ScrollList) widgets[0];
        // The list is cleared before refilling, so skills from the previous pet never remain. The
        // description text is also emptied.
        lw.clear();
        for (int i = 0; i < list.size(); i++)
        {
            lw.addItem((Skill) list.elementAt(i));
        }
        ScrollingText text = (ScrollingText) widgets[1];
        text.setText("");
        updateTitle();
        fillLabels(p);
    }

}
