/*
 * Shows up to three logo images full screen for two seconds each, skipping any that fail to load.
 * Then it loads the shared resources into static fields of GameData and FramedWidget, reporting
 * progress, and finally runs the volume picker before loading finishes. volumeMenu is a separate
 * blocking loop that draws straight to the canvas, and it can be called again from elsewhere.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
{
    /**
     * Image names shown in order. Each one is loaded from "/" + name + ".png".
     */
    private static String[] maps = {
        "startup", "logo1", "logo2"
    };

    /**
     * Height of a volume bar at level 100. The bars scale from this value; for example, a
     * lineHeight of 16 gives 11 px, so a level of 50 gives 5 px.
     */
    private static int bottomMargin = GameUtil.lineHeight - 5;

    public SplashScreen()
    {
        super(4);
    }

    public final void paint(Graphics g, int dx, int dy)
    { //空方法,不可删除
    }

    /**
     * Does all of its work in one call and returns true. paint stays empty because every drawing
     * step here flushes the canvas itself.
     */
    public final boolean update()
    {
        for (int i = 0; i < maps.length; i++)
        {
            Image image = GameUtil.loadImage("/" + maps[i] + ".png");
            // A missing logo is skipped with no delay, so only the logos that exist cost two
            // seconds each.
            if (image == null)
                continue;
            GameCanvas.graphics.setColor(0xffffff);
            if (maps[i].equals("startup")) // 另外一套LOGO
                GameCanvas.graphics.setColor(0xff9000);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.graphics.drawImage(image, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.canvas.flush();
            GameUtil.sleep(2000);
        }

// 开始正式的加载
        GameCanvas.prepareLoading();
        GameCanvas.setProgress(10);
        SpriteSet sprite = SpriteSet.load("a_r128");
        GameData.addListener(sprite);
        sprite = SpriteSet.load("a_talk");
        GameData.talkMarker = new AnimatedActor(sprite);
        GameData.compassLayer.loadModel(); //地图罗盘
        GameCanvas.setProgress(20);
// 基础控件资源
        DataPack controls = DataPack.open("/c.pak");
        FramedWidget.frameImage = controls.getImage("/border.png");
        GameData.numberImage = controls.getImage("num.png");
        // The digit strip is divided into 13 equal cells, so a 130-px image gives cells 10 px
        // wide. The same rule is used for the big numbers.
        GameData.numberWidth = GameData.numberImage.getWidth() / 13;
        GameData.bigNumberImage = controls.getImage("num_big.png");
        GameData.bigNumberWidth = GameData.bigNumberImage.getWidth() / 13;
        GameData.arrowImage = controls.getImage("/arrow0.png");
        GameData.meIcon = controls.getImage("me.png");
        GameData.inIcon = controls.getImage("in.png");
        GameData.rIcon = controls.getImage("r.png");
        GameData.oIcon = controls.getImage("o.png");
        GameData.spriteSheet = controls.getImage("/select.png");
        GameData.hpBarImage = controls.getImage("/hp.png");
        GameData.mpBarImage = controls.getImage("/mp.png");
        GameData.expBarImage = controls.getImage("/exp.png");
        GameData.levelImage = controls.getImage("/level.png");
        GameData.battleImage = controls.getImage("/battle.png");
        GameData.dialogImage = controls.getImage("/dialog1.png");
        GameData.bigArrowImage = controls.getImage("/bigarrow.png");
        GameData.alertImage1 = controls.getImage("/alert_b1.png");
        GameData.alertImage2 = controls.getImage("/alert_b2.png");
        GameData.alertImage3 = controls.getImage("/alert_b3.png");
        GameData.alertImage4 = controls.getImage("/alert_b4.png");
        GameData.alertImage5 = controls.getImage("/alert_b5.png");
        GameData.alertImage6 = controls.getImage("/alert_b6.png");
        GameCanvas.setProgress(30);
        GameData.loadIndex();
        GameCanvas.setProgress(40);
        GameCanvas.setProgress(80);
        GameData.monsters = GameData.loadMonsters();
        GameCanvas.setProgress(95);
        // Loaded after the monsters and before the volume menu. Panels that build BitmapText in
        // their field initialisers need it to be set.
        GameData.glyphFont = GlyphFont.load("/fi.dat", 12, 12);
        GameUtil.sleep(1000);
        GameCanvas.setGraphics(GameCanvas.graphics);
        GameCanvas.canvas.flush();
        volumeMenu();
        GameCanvas.finishLoading();
        return true;
    }

    /**
     * Runs its own frame loop until a key ends it. The left and right keys change a local copy of
     * the level, and only the select key writes it to GameData and applies it.
     */
    public static void volumeMenu()
    {
        int height = (GameUtil.lineHeight + 2) * 2 + 8;
        int width = 100;
        int x = (GameCanvas.width - width) / 2;
        int y = (GameCanvas.height - height) / 2;
        int anim = 0;
        // Changes are made to this copy, so leaving with the back key keeps the old volume.
        int val = GameData.volumeIndex;
        Graphics g = GameCanvas.graphics;
        while (true)
        {
            anim = (anim + 1) % 20;
            long startTime = System.currentTimeMillis();
            int key = GameCanvas.pollKey();
            switch (key)
            {
                // Wraps around: lowering from 0 goes to the highest index.
                case 52: // 减小
                    val = (val - 1 + GameData.volumeLevels.length) %
                            GameData.volumeLevels.length;
                    break;
                case 53: //保存，同时返回
                    GameData.volumeIndex = val;
                    GameData.setVolume(val);
                    return;
                // Leaves without saving. Any other key, or no key, just redraws the frame.
                case -7: //返回
                    return;
                case 54: // 增大
                    val = (val + 1 + GameData.volumeLevels.length) %
                            GameData.volumeLevels.length;
                    break;
            }
            int posy = y + 4;
            g.setColor(0x938161);
            g.fillRect(x, posy, width, GameUtil.lineHeight + 2);
            GameUtil.drawText(g, 0, 0xffffff, "音量", x + width / 2,
                              posy, Graphics.HCENTER | Graphics.TOP);
            posy += GameUtil.lineHeight + 2;
            g.setColor(0xc5b096);
            g.fillRect(x, posy, width, GameUtil.lineHeight + 2);
            posy += GameUtil.lineHeight - 2;

            int bw = 5;
            int hg = 2; // 间隔
            // Draws one bar fewer than the number of levels. With 5 levels that is 4 bars, so
            // totalw = 5*4 + 2*5 = 30 and the row starts 35 px in from x.
            int totalw = bw * (GameData.volumeLevels.length - 1) + hg * GameData.volumeLevels.length;
            int ix = x + (width - totalw) / 2;
// 底边对齐，顶边画阶梯
            for (int i = 0; i < GameData.volumeLevels.length - 1; i++)
            {
                // Bar i uses the percentage of level i+1, and bottoms line up at posy. It is
                // filled green when val > i, so val equals the number of filled bars and index 0
                // shows none.
                int bh = (bottomMargin * GameData.volumeLevels[i + 1]) / 100;
                if (val > i)
                {
                    g.setColor(0x00ff00);
                    g.fillRect(ix, posy - bh, bw, bh);
                }
                g.setColor(0);
                g.drawRect(ix, posy - bh, bw, bh);
                ix += bw + hg;
            }
//箭头动画
            posy = posy - (GameUtil.lineHeight - 2) + (GameUtil.lineHeight - 2) / 2;
            GameUtil.drawImage(g, GameData.bigArrowImage, 0, x + 4 + 5 - anim / 4, posy,
                               Graphics.LEFT | Graphics.VCENTER);
            GameUtil.drawImage(g, GameData.bigArrowImage, 2, x + width - 4 - 5 + anim / 4, posy,
                               Graphics.RIGHT | Graphics.VCENTER);
//窗口线条
            FramedWidget.drawBorderFrame(g, FramedWidget.borderPalette, x, y, width, height);

            GameCanvas.canvas.flush();

            // 每帧约50毫秒,至少等待5毫秒
            long waitTime = 50;
            long elapsed = System.currentTimeMillis() - startTime;
            // Keeps a frame at about 50 ms but never sleeps less than 5. A 20 ms frame sleeps 30
            // ms, while a 48 ms frame still sleeps 5 ms.
            long remaining = Math.max(5, waitTime - elapsed);
            GameUtil.sleep(remaining);
        }
    }
}
