/*
 * Panel that lists the player's beasts in a scroll list. Keys 50 and 56 move the selection, and
 * key 53 is reported as a confirm so the caller can read getSelected. The list field is
 * initialised before the constructor body calls setPets, even though it is declared lower in the
 * class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 神兽列表菜单
 */
public final class PetMenu extends Panel {

    public PetMenu(Monster[] beasts) {
        super(GameUtil.loadImage("/menu_pets.png"));
        setPets(beasts);
    }

    public final void render(Graphics g, int absX, int absY) {
        drawItems(g, absX, absY);
    }

    public final void update() {
    	
    	// The list fills the panel with a 4-pixel margin on every side.
    	list.left = 4;
    	list.top = 4;
    	list.width = width - 8;
    	list.height = height - 8;
    	
    	addWidget(list);
    	
    }

    //--------------------------------------------------------------------------
    // 接口

    /**
     * 设置神兽列表
     */
    public final void setPets(Monster[] beasts) {
    	
    	// The list is cleared first, so a null array leaves it empty.
    	list.clear();
        if (beasts == null) {
            return;
        }
        
        // 添加神兽
        for (int i = 0; i < beasts.length; i++) {
        	list.addItem(beasts[i]);
        }
        
        // 钳上索引范围
        list.clampSelection();
        
    }
    
    //--------------------------------------------------------------------------
    // 菜单

    // 神兽列表
    private ScrollList list = new ScrollList();

    /**
     * 获取当前选择项
     */
    public final Monster getSelected() {
    	
    	Monster b;
    	if ((b = (Monster) list.getSelectedItem()) == null) {
            return null;
        }
    	
        return b;
        
    }

    //--------------------------------------------------------------------------
    // Panel 抽象方法实现

    public final boolean handleKey(int key, int scanCode) {
        // 按键表现
        switch (key) {
            case 50: {
            	list.selectPrev();
                break;
            }
            case 56: {
            	list.selectNext();
                break;
            }
            case 53: {
                // Returning true tells the caller the current selection is confirmed; every other
                // key returns false.
                return true;
            }
        }                
        
        return false;
        
    }

    public final void onFocus() { }

    public final void onBlur() { }

    /**
     * Adds and removes go straight to the list without clamping the selection.
     */
    public final void addPet(Monster beast) {
    	list.addItem(beast);
    }
    
    public final void removePet(Monster beast) {
    	list.removeItem(beast);
    }
    
}
