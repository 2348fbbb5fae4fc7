/*
 * Shows the player's equipment screen: a figure panel, a striped stat panel and a header, plus a
 * modal flow for fitting badges into three slots. All data comes from the WorldScreen.instance
 * singleton: album counts are read once in the constructor and stats on every paint. Key -6 opens
 * a slot form that runs its own key-polling loop until closed. Confirming a slot calls editSlot,
 * which opens an option dialog and then either a second polling loop over badges or an unequip.
 * getEquipSlots is static and is also used by the item screen, so both show the same slot texts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

/**
 * 装备配置界面
 */
public final class EquipScreen extends Panel {

    /**
     * Animation for the figure panel, advanced one step on each paint; if null, only the frame is
     * drawn.
     */
    private AnimationPlayer figure      = null;
    // 背景贴图
    private Image background = null;
    // 图鉴已收集数
    private int           albumOwned  = 0;
    // 图鉴总数
    private int           albumTotal    = 0;
    // 装备面板高度
    private static int            panelHeight = Math.max(100, GameUtil.lineHeight * 6);
    // 选项列表
    private static String[] labels = // 
    {"装备", "卸下", "返回" };

    public EquipScreen() {

        super(GameUtil.loadImage("/menu_char.png"));
        figure = WorldScreen.instance.player.model.getSprite(2, false);
        // The album counts are taken once here, so they stay fixed for the life of this screen
        // instance.
        albumOwned = WorldScreen.instance.countReadyBeasts(false);
        albumTotal = WorldScreen.instance.countBeasts(false);
        
    }

    //--------------------------------------------------------------------------
    // 外观绘制方法

    public final void render(Graphics g, int absX, int absY) {
    	// Each drawing helper narrows the clip itself, so the outer clip is saved here and
    	// restored at the end, leaving the caller's clip as it was.
    	int[] saved = GameUtil.saveClip(g);
        g.clipRect(absX, absY, width, height);
        
        // 绘制人物贴图
        drawFigure(g, absX, absY);
        // 绘制属性面板
        drawProperty(g, absX, absY);
        // 绘制标签
        drawHeader(g, absX, absY);
        
        GameUtil.restoreClip(g, saved);
        
    }

    /**
     * 绘制角色贴图 
     */
    private void drawFigure(Graphics g, int absX, int absY) {
    	
        int[] saved = GameUtil.saveClip(g);
        g.clipRect(absX, absY, 80, panelHeight);
        
        // 绘制背景框
        g.setColor(0x011F29);
        g.fillRect(absX, absY, 80, panelHeight);
        g.setColor(0x009966);
        g.fillRoundRect(absX + 10, absY + 10, 60, panelHeight - 20, 10, 10);
        
        // 绘制人物贴图
        if (figure != null) {
        	
        	figure.advance();
            // Anchored at the horizontal center of the 80-pixel column and half the sprite height
            // below the panel's middle.
            figure.paint(g, absX + 80 / 2, 
            		absY + panelHeight / 2 + WorldScreen.instance.player.spriteHeight / 2);
            
        }
        
        GameUtil.restoreClip(g, saved);
        
    }
    
    /**
     * 绘制属性面板 
     */
    private void drawProperty(Graphics g, int absX, int absY) {
    	
    	// 记录属性行索引
    	int line = 0;
    	
    	// 绘制背景光框
        int x = absX + 80;
        int w = width - 80;
        int y = absY;
        int h = panelHeight;
        
    	int[] saved = GameUtil.saveClip(g);
        g.clipRect(x, y, w, h);

        while (y < absY + h) {
        	if (line % 2 == 0) {
        		g.setColor(0x015268);
        	} else {
        		g.setColor(0x22798A);
        	}
        	
        	g.fillRect(x, y, w, GameUtil.lineHeight);
        	y += GameUtil.lineHeight;
        	line++;
        }
    	
        GameUtil.restoreClip(g, saved);

        // 绘制属性信息 
        
        g.setColor(0xffffff);
        
        // 中线与右边界
        int midX = x + w / 2;
        // Each stat row puts its label at the left, a colon at the panel's middle, and its value
        // right-aligned 5 pixels from the right edge.
        int rightX = absX + width - 5;
        
        // 偏移
        x += 5;
        // 重置
        y = absY;
        
        ItemData p = WorldScreen.instance.player;
        
        // The first row is the centered name and level, followed by eight label rows one
        // lineHeight apart; these are drawn after the stripe clip is restored.
        g.drawString(p.label + "(" + p.level + "级" + ")", 
        		midX, y, Graphics.TOP | Graphics.HCENTER);
        y += GameUtil.lineHeight;
        g.drawString("钱", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(WorldScreen.instance.gold + "", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("图鉴", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(albumOwned + "/" + albumTotal, rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("加攻", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.totalAttack + "%", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("加防", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.totalDefense + "%", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("加速", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.totalSpeed + "%", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("加捕", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.totalCapture + "%", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("交换", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.getBonusAttack() + "", rightX, y, Graphics.TOP | Graphics.RIGHT);
        y += GameUtil.lineHeight;
        g.drawString("对战", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("：", midX, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.getBonusSpeed() + "/" + p.getBonusDefense(), rightX, y, Graphics.TOP | Graphics.RIGHT);
        
    }
    
    /**
     * 绘制标头 
     */
    private void drawHeader(Graphics g, int absX, int absY) {
    	
        GameUtil.drawText(g, 0x000000, 0xFFFF00, "装备徽章", absX, absY + height, 
        		Graphics.BOTTOM | Graphics.LEFT);
        
        // 绘制快捷键
        g.drawImage(GameData.rIcon, 
        		absX + width, absY + height, Graphics.BOTTOM | Graphics.RIGHT);
        
    }
    
    //--------------------------------------------------------------------------
    // 行动方法

    public final void update() {
    	// Copies the panel height into the static shared by every instance, so drawFigure and
    	// drawProperty use the latest layout instead of the initial max(100, 6 lines).
    	panelHeight = height;
    }

    public final boolean handleKey(int key, int scanCode) {
    	
        // 按键表现
        switch (key) {
            // Key -6 opens the slot form modally: this method does not return until the loop below
            // ends, and it always returns false.
            case -6: {
            	
        		String[][]   slots = getEquipSlots();
        		ChoiceForm items = new ChoiceForm("装备", slots[0], slots[1]);
        		Window    wnd = new Window(items);
        		wnd.show();
        		Graphics g = GameCanvas.graphics;
        		// The label is needed because a plain break inside the inner switch would only
        		// leave the switch.
        		loop: while (true) {
        			int k = GameCanvas.pollKey();
        			switch (k) {
        				case -7: {
        					break loop;
        				}
            			case -6:
            			case 53: {
            				
            				boolean ok = false;
            				int index = items.getSelectedIndex();
            				// Slot 0 is always usable. Slots 1 and 2 need slotsUnlocked; pressing
            				// on one while locked first tries to purchase item 7 and leaves the
            				// form if that fails.
            				if (index > 0 && !WorldScreen.instance.slotsUnlocked) {
            					
            					// 未开通的装备槽需要购买
            					if (!(ok = ShopScreen.purchaseItem(7))) {
            						break loop;
            					}
            					
            					// 刷新选择表
            		    		slots = getEquipSlots();
            		    		items.setChoices(slots[0], slots[1]);
            					
            				}
            				
            				// 装备或卸下徽章, 有变化时刷新选择表
            				if (editSlot(index)) {
            		    		// editSlot returns true only when a badge was fitted or removed,
            		    		// so the slot texts are rebuilt only then.
            		    		slots = getEquipSlots();
            		    		items.setChoices(slots[0], slots[1]);
            				}

            				break;
            			}
            			default: {
            				items.handleKey(k, k);
            				break;
            			}
        			}
            		// Every pass repaints and flushes the window, then sleeps 30 ms, including
            		// after keys forwarded to the form.
            		wnd.paint(g);
            		GameCanvas.canvas.flush();
            		GameUtil.sleep(30);
            	}
        		wnd.hide();
            	
                break;
            }
        }                
        
        return false;
        
    }

    /**
     * 对指定装备槽弹出装备/卸下选项
     * @return 装备槽是否发生变化
     */
    private boolean editSlot(int index) {
    	
    	// The options are equip, remove and back. Any nonzero result skips all changes, and
    	// choosing back falls through to the final return false.
    	OptionDialog options = new OptionDialog(labels, true);
    	options.run();
    	if (options.getResult() != 0) {
    		return false;
    	}
    	
    	String type = options.getSelectedText();
    	if (type.equals("装备")) {
    		
    		// 背包中的徽章
    		Vector gears = WorldScreen.instance.getItemsByType(6);
    		// Backpack items of type 6, the same type the item screen lists under its badge tab;
    		// with none, a toast is shown and nothing changes.
    		if (gears.size() == 0) {
    			new MessageToast("无徽章可装备!").run();
    			return false;
    		}
    		
    		ItemPicker picker = new ItemPicker(gears);
    		Window wnd = new Window(picker);
    		wnd.show();
    		// Polls keys until -7 cancels or 53 picks a badge; other keys move the picker, and the
    		// window is repainted every 30 ms.
    		while (true) {
    			int k = GameCanvas.pollKey();
    			switch (k) {
    				case -7: {
    					wnd.hide();
    					return false;
    				}
    				case 53: {
    					wnd.hide();
    					ListRow sel;
    					if ((sel = picker.getSelectedEntry()) != null) {
    						// The picked row's item is cast to GearBonus and placed at the slot
    						// index chosen in the form.
    						WorldScreen.instance.player.equipAt((GearBonus) sel.item, index);
    						return true;
    					}
    					break;
    				}
    				default: {
    					wnd.handleKey(k, k);
    					break;
    				}
    			}
    			wnd.repaint();
    			GameUtil.sleep(30);
    		}
    		
    	} else if (type.equals("卸下")) {
    		// Removal needs no further choice and always reports a change.
    		WorldScreen.instance.player.unequipAt(index);
    		return true;
    	}
    	
    	return false;
    	
    }
    
    //--------------------------------------------------------------------------
    // 函数面板

    /**
     * 获得装备槽选择表
     */
    public static String[][] getEquipSlots() {
    	
    	// Builds two parallel three-element arrays, slot labels and their descriptions, index for
    	// index. Example: with slots locked and a badge in slot 0 the result is {label, "未开通",
    	// "未开通"} and {description, "", ""}. An empty usable slot shows "无" with an empty
    	// description.
    	String[] s1 = new String[3];
    	String[] s2 = new String[3];
    	for (int i = 0; i < s1.length; i++) {
    		
    		GearBonus gear = WorldScreen.instance.player.slots[i];
    		
    		if (i > 0 && !WorldScreen.instance.slotsUnlocked){
    			
    			s1[i] = "未开通";
    			s2[i] = "";
    			continue;
    		}
    		
    		s1[i] = gear == null ? "无" : gear.label;
    		s2[i] = gear == null ? "" : gear.getDescription();
    		
    	}

    	return new String[][]{s1, s2};
    	
    }
    
    //--------------------------------------------------------------------------
    // Panel 抽象方法实现

    public final void onFocus() { }

    public final void onBlur() { }
    
}
