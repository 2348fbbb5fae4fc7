/*
 * Backpack screen with four tabs, each listing the items of one type from WorldScreen.instance,
 * above a scrolling description of the selected row. update lays out the widgets and rebuildList
 * refills the list from the current tab. Every key that changes the tab or the selection refreshes
 * the description through updateInfo. Key 53 opens a chain of modal dialogs to use, discard or
 * equip the selected item; equipping reuses EquipScreen.getEquipSlots in a slot form with its own
 * key loop. The list is rebuilt again on focus, so counts changed elsewhere show up.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

/**
 * 道具界面
 */
public final class ItemScreen extends Panel {

	// 物品列表
    private ScrollList list      = new ScrollList();
    // 单行高度
    private static int rowHeight = 0;
    // 物品说明
    private MarqueeLabel infoPanel  = new MarqueeLabel();
    // 信息栏高度
    private static int    infoHeight = GameUtil.lineHeight * 3;
    // 标签索引
    private int           tabIndex  = 0;
    // 标签宽度
    private int           tabWidth   = 0;
    // 标签
    private final static String[] tabNames  = // 
    {"恢复", "捕捉", "特殊", "徽章" };
    // 标签贴图
    private Image        sprite     = null;
    // 动画累计时间
    private int           animTick  = 0;
    // 使用选项
    private static String[] useOptions = // 
    {"使用", "丢弃", "返回" };
    // 丢弃选项(非装备)
    private static String[] discardOptions = // 
    {"返回", "丢弃" };
    // 装备选项
    private static String[] equipOptions = // 
    {"返回", "装备" };

    public ItemScreen() {
        super(GameUtil.loadImage("/menu_item.png"));
        sprite = GameUtil.loadImage("/item.png");
        // rowHeight is static, so the most recently constructed screen sets it for all. render
        // cuts this sprite into tabNames.length equal-width columns, so its full height is the tab
        // row height.
        rowHeight = sprite.getHeight() + GameUtil.lineHeight / 2;
    }

    /**
     * Layout from top to bottom: a 4-pixel margin and the tab row, a separator, the list, a second
     * separator, the info panel, and a 4-pixel bottom margin. Example: height 200, rowHeight 20,
     * ColorBar.colorCount 3 and infoHeight 45 put the list at 27 with height 121 and the info
     * panel from 151 to 196.
     */
    public final void update() {
        
    	// 标题栏
        int y = 4 + rowHeight;
    	// 边线
        addLine(y);
        y += ColorBar.colorCount;
        
        // 初始化物品列表
        list.left = 4;
        list.top = y;
        list.width = width - 8;
        list.height = height - y - 4 - infoHeight - ColorBar.colorCount;
        rebuildList(); // 初始化列表视图
        addWidget(list);
        y += list.height;
        
        // 边线
        addLine(y);
        y += ColorBar.colorCount;
        
        // 初始化消息面板
        infoPanel.left = 4;
        infoPanel.top = y;
        infoPanel.width = width - 8;
        infoPanel.height = infoHeight;
        addWidget(infoPanel);
        updateInfo(); // 更新状态
        
        // Each tab gets an equal share of the inner width, and render centers the tab icons in
        // these shares.
        tabWidth = (width - 8 ) / tabNames.length;
        
    }
    
    //--------------------------------------------------------------------------
    // 物品列表内部方法

    /**
     * 重新构建列表
     */
    private void rebuildList() {
    	
        list.clear();
        list.reset();
        
        // 根据标签构建物品列表
        Vector items = null;
        // Tab texts map to item types: recovery 1, capture 2, special 4, badge 6. handleKey also
        // compares these texts, so renaming a tab means changing those checks too.
        if (tabNames[tabIndex].equals("恢复")) {
            items = WorldScreen.instance.getItemsByType(1);
        } else if (tabNames[tabIndex].equals("捕捉")) {
            items = WorldScreen.instance.getItemsByType(2);
        } else if (tabNames[tabIndex].equals("特殊")) {
            items = WorldScreen.instance.getItemsByType(4);
        } else if (tabNames[tabIndex].equals("徽章")) {
            items = WorldScreen.instance.getItemsByType(6);
        }
        
        for (int i = 0; i < items.size(); i++) {
        	ListRow item = (ListRow) items.elementAt(i);
        	list.addItem(item);
        }
        
        // 更新状态面板
        updateInfo();
        
    }

    /**
     * 获取当前被选物品
     */
    private ListRow getSelected() {
    	
    	ListRow compound;
    	if ((compound = (ListRow) list.getSelectedItem()) == null) {
            return null;
        }
    	
        return compound;
        
    }

    /**
     * 根据当前选择道具, 更新状态面板
     */
    private void updateInfo() {
 
    	ListRow compound;
        if ((compound = getSelected()) != null) {
        	
            // The selected row's item supplies the scrolling text.
            infoPanel.setText(compound.item.getDescription());
            
        } else {
        	
            // Empty text when the tab has no items or nothing is selected.
            infoPanel.setText("");
            
        }
        
    }

    //--------------------------------------------------------------------------
    // 渲染方法
    
    public final void render(Graphics g, int absX, int absY) {
    	
        // 绘制道具背景框
        g.setColor(0x25788A);
        // The item area background stops above the info panel. The info background starts
        // FramedWidget.borderPalette.length higher so it also covers that border.
        g.fillRect(absX, absY, width, height - infoPanel.height);
        
        // 绘制信息背景框
        g.setColor(0x946C52);
        g.fillRect(absX, absY + height - infoPanel.height - FramedWidget.borderPalette.length, 
        		width, infoPanel.height + FramedWidget.borderPalette.length);
        
        // 绘制标签
        ++animTick;
        // animTick cycles from 0 to 19, so the arrows drift outward by animTick/4, from 0 to 4
        // pixels, and jump back every 20 paints.
        animTick %= 20;
        
        // Example: width 168 gives tabWidth 40 and tab centers at absX+24, 64, 104 and 144; column
        // i of the sprite is drawn for tab i.
        int tabShort = sprite.getWidth() / tabNames.length;
    	int y1 = absY + 4;
        int x1 = absX + 4 + tabWidth / 2;
        for (int i = 0; i < tabNames.length; i++) {
            GameUtil.drawRegion(
            	g, sprite, i * tabShort, 0, 
            	tabShort, sprite.getHeight(), 0, 
                x1, y1, Graphics.TOP | Graphics.HCENTER);
        	
        	// Only the selected tab shows its name, drawn against the bottom of its icon.
        	if (i == tabIndex) {
        		GameUtil.drawText(g, 0x614D39, 0xFFFDB0, tabNames[i], 
        				x1, y1 + rowHeight, Graphics.BOTTOM | Graphics.HCENTER);
        	}
        	
            x1 += tabWidth;
            
        }
        
        // 绘制标签两侧的指示图标
        GameUtil.drawImage(g, GameData.bigArrowImage, 0, 
        		absX + 5 - animTick / 4, y1 + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawImage(g, GameData.bigArrowImage, 2, 
        		absX + width - 5 + animTick / 4, y1 + rowHeight, Graphics.BOTTOM | Graphics.RIGHT);
        
        // 默认绘制逻辑
        super.drawItems(g, absX, absY);
        
    }

    //--------------------------------------------------------------------------
    // 行动方法
    
    public final boolean handleKey(int key, int scanCode) {
        
    	// The marquee advances once for each key event received.
    	infoPanel.update();
        switch (key) {
            case 50: {
                list.selectPrev();
                updateInfo();
                break;
            }
            case 56: {
                list.selectNext();
                updateInfo();
                break;
            }
            // Adding tabNames.length before the modulo keeps the index non-negative, so moving
            // left from tab 0 wraps to tab 3.
            case 52: {
                // 向左滚动
                tabIndex = (tabIndex - 1 + tabNames.length) % tabNames.length;
                // 根据标签构建物品列表
                rebuildList();
                break;
            }
            case 54: {
                // 向右滚动 
                tabIndex = (tabIndex + 1 + tabNames.length) % tabNames.length;
                // 根据标签构建物品列表
                rebuildList();
                break;
            }
            case 53: {
            	
            	// The block runs once; do-while(false) lets any break skip the remaining steps and
            	// reach the common exit.
            	do {

                	// 是否为空选项
                	if (list.getItemCount() == 0) {
                		break;
                	}
                	
                    // =====================================
                	
                    // 根据类型,弹出相应选项表
                    OptionDialog options = null;
                    // Recovery items offer use, discard and back; special items get no dialog;
                    // badges offer back and equip; capture items offer back and discard.
                    if (tabNames[tabIndex].equals("恢复")) {
                        options = new OptionDialog(useOptions, 4, 1, true);
                    } else if (tabNames[tabIndex].equals("特殊")) {
                    	
                    	break;
                    	
                    } else {
                    	
                		// 弹出道具对话框
                		if (tabNames[tabIndex].equals("徽章")) {
                			// 包含装备
                			options = new OptionDialog(equipOptions, 4, 1, true);
                		} else {
                			// 不包含装备
                			options = new OptionDialog(discardOptions, 4, 1, true);
                		}
                	}
                    
                    options.run();
                    // Any nonzero result cancels with no change.
                    if (options.getResult() != 0) {
                    	break;
                    }
                    
                    // =====================================
                    
                    // 处理对话结果
                    String type = options.getSelectedText();
                    if (type.equals("使用")) { // 使用道具
                    	
                    	// 检查当前选择的道具
                    	ListRow sel = getSelected();
                    	if (sel == null) { // 如果没有选择
                    		break;
                    	}
                    	
                    	// 防止加成超过规定值
                    	{
							// The selected item is handled as a StatEffect here; only the recovery
							// tab offers the use option.
							StatEffect item = (StatEffect) sel.item;
                    		OptionDialog subOptions = null;
                    		
                    		// 检查道具格式
                    		if (item.targetScope == 2) {
                    			
                    			// A targetScope of 2 gives one choice that applies to every beast;
                    			// otherwise each beast is offered with its HP and MP.
                    			subOptions = new OptionDialog(
                        				new String[]{"全部"}, 
                        				4, 1, true);
                    			
                    		} else {
                    			
	                        	// 得到神兽列表
	                        	String[] strs = new String[WorldScreen.instance.beasts.length];
	                        	for (int i = 0; i < strs.length; i++) {
	                        		Monster unit = WorldScreen.instance.beasts[i];
	                        		strs[i] = unit.name + "\n";
	                        		strs[i] += "生命:" + unit.getHp() + "/" + unit.maxHp + "\n";
	                        		strs[i] += "内力:" + unit.getMp() + "/" + unit.maxMp;
	                        	}
	                        	
	                        	// 弹出神兽选择对话框
	    		        		subOptions = new OptionDialog(strs, 4, 1, true);
	    		        		
                    		}
                    		
    		        		subOptions.run();
    		        		
    		        		// 检查返回值
    		        		if (subOptions.getResult() != 0) {
    		        			break;
    		        		}
    		        		
    		        		//-----------------------------------------------
    		        		// 得到要使用道具的目标
    		        		//-----------------------------------------------
    		        		
    		        		if (subOptions.getSelectedText().equals("全部")) {
	    		        		// Dead beasts are skipped unless the item's isActive is true, and
	    		        		// the count below drops by one however many beasts were reached.
	    		        		for (int i = 0; i < WorldScreen.instance.beasts.length; i++) {
	    		        			Monster target = WorldScreen.instance.beasts[i];
	    		        			if (target.isDead() && !sel.item.isActive()) {
	    		        				continue;
	    		        			}
	    		        			sel.item.apply(null, target, GameUtil.random);
	    		        		}
    		        		} else {
    		        			// The options follow the beasts array order, so the chosen index
    		        			// is the beast's index.
    		        			int beastIndex = subOptions.getSelectedIndex();
    		        			
    		        			Monster target = WorldScreen.instance.beasts[beastIndex];
    		        			if (target.isDead() && !sel.item.isActive()) {
    		        				new MessageToast("无法对已死亡的神兽使用!").run();
    		        				break;
    		        			}
    		        			
    		        			// 检查是否为成长率或亲密度药剂
    		        			if (sel.item.kind == 1) {
    		        				item = ((StatEffect) sel.item);
    		        				// Growth is full at 100. Affinity is compared and shown
    		        				// divided by 100, so a value of 10050 counts as full.
    		        				if (item.growthBonus > 0 && target.getGrowth() >= 100) {
    		        					new MessageToast(
    		        								target.name + "的" + 
    		        								"成长率" + "已满" + "," + 
    		        								"不能对其使用" + sel.item.label + "!").run();
    		        					break;
    		        				} else if (item.intimacyBonus > 0 && target.getAffinity() / 100 >= 100) {
    		        					new MessageToast(
    		        							target.name + "的" + 
    		        							"亲密度" + "已满" + "," + 
    		        							"不能对其使用" + sel.item.label + "!").run();
    		        					break;
    		        				}
    		        			}
    		        			
    		        			// 记录最初的成长率和亲密度
    		        			int oldGrowth = target.getGrowth();
    		        			int oldIntimacy = target.getAffinity();
    		        			
    		        			sel.item.apply(null, target, GameUtil.random);
    		        			
    		        			// 检查是否为成长率或亲密度药剂
    		        			if (sel.item.kind == 1) {
    		        				
    		        				item = ((StatEffect) sel.item);
    		        				if (item.growthBonus > 0) {
    		        					
    		        					new MessageToast(
    		        							target.name + "的" + 
    		        							"成长率" + oldGrowth + " -> " + 
    		        							target.getGrowth()).run();
    		        					
    		        				}
    		        				if (item.intimacyBonus > 0) {
    		        					
    		        					new MessageToast(
    		        							target.name + "的" + 
    		        							"亲密度" + (oldIntimacy / 100) + " -> " + 
    		        							(target.getAffinity() / 100)).run();
    		        					
    		        				}
    		        				
    		        			}
    		        		}
    		        		
    	        			// The count drops only after a use completes. At zero or below, the
    	        			// row leaves both the list and the backpack.
    	        			sel.count--;
						// 如果所有的道具均已被使用, 将其从背包中移除
						if (sel.count <= 0) {
							list.removeItem(sel);
							WorldScreen.instance.removeSlot(sel);
							updateInfo();
						}
    	        			
    		        		new MessageToast("使用成功").run();
    		        		
    	        		}
                	} else if (type.equals("丢弃")) { // 丢弃道具

                		// 检查当前选择的道具
                    	ListRow sel = getSelected();
                    	if (sel == null) { // 如果没有选择
                    		break;
                    	}
                    	
                    	// Discarding removes the whole row, whatever its count.
                    	list.removeItem(sel);
						WorldScreen.instance.removeSlot(sel);
						updateInfo();
						
                    } else if (type.equals("装备")) { // 装备道具
                    	// 弹出装备选择菜单
                    	openEquipMenu();
                    }
                    
            	} while(false);
            	
                break;
            }
        }

        return false;
        
    }

    /**
     * 弹出装备选择菜单
     */
    private void openEquipMenu() {
    	
		// The same slot form as the equip screen, but it closes after one confirmed slot.
		String[][]   slots = EquipScreen.getEquipSlots();
		ChoiceForm items = new ChoiceForm("装备", slots[0], slots[1]);
		Window    wnd = new Window(items);
		wnd.show();
		Graphics g = GameCanvas.graphics;
		while (true) {
			int k = GameCanvas.pollKey();
			switch (k) {
				case -7: {
					// This break only leaves the switch; control falls through to the hide and
					// return below.
					break;
				}
    			case 53: {
    				
    				boolean ok = false;
    				int index = items.getSelectedIndex();
    				// Locked slots 1 and 2 first need a successful purchase of item 7; otherwise
    				// the menu closes.
    				if (index > 0 && !WorldScreen.instance.slotsUnlocked) {
    					
    					// 未开通的装备槽需要购买
    					if (!(ok = ShopScreen.purchaseItem(7))) {
    						break;
    					}
    					
    					// 刷新选择表
    		    		slots = EquipScreen.getEquipSlots();
    		    		items.setChoices(slots[0], slots[1]);
    					
    				}
    				
    				// 取得被选择的徽章
    				ListRow sel;
    				GearBonus equip = null;
    				// Only a selected badge of kind 6 can be fitted; anything else closes the menu
    				// with no change.
    				if ((sel = getSelected()) != null && sel.item.kind == 6) {
            			equip = (GearBonus) sel.item;
    				} else { // 只能选择装备
    					break;
    				}
    				
    				// 装备新的徽章
					if (WorldScreen.instance.player.equipAt(equip, index) == 0) {
						// A zero result from equipAt shows the success toast. The list is rebuilt
						// either way, so it reflects the backpack after equipAt.
						new MessageToast("装备成功，请按快捷键7键到人物栏查看装备情况.").run();
					}
					
					// 刷新物品列表
					rebuildList();
    				
    				break;
					
    			}
    			// Only keys forwarded to the form repaint the window and keep the loop going; -7
    			// and 53 reach the hide and return after one pass.
    			default: {
    				items.handleKey(k, k);
    	    		wnd.paint(g);
    	    		GameCanvas.canvas.flush();
    	    		GameUtil.sleep(30);
    	    		continue;
    			}
			}
	    	wnd.hide();
	    	return;
    	}
    }
    
    
    //--------------------------------------------------------------------------
    // Panel 抽象方法实现

    public final void onFocus() {
    	// 重新构建列表
    	rebuildList();
    }

    public final void onBlur() { }
    
}
