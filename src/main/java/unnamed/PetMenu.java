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
    	
    	items4.left = 4;
    	items4.top = 4;
    	items4.width = width - 8;
    	items4.height = height - 8;
    	
    	addWidget(items4);
    	
    }

    //--------------------------------------------------------------------------
    // 接口

    /**
     * 设置神兽列表
     */
    public final void setPets(Monster[] beasts) {
    	
    	items4.clear();
        if (beasts == null) {
            return;
        }
        
        // 添加神兽
        for (int i = 0; i < beasts.length; i++) {
        	items4.addItem(beasts[i]);
        }
        
        // 钳上索引范围
        items4.clampSelection();
        
    }
    
    //--------------------------------------------------------------------------
    // 菜单

    // 神兽列表
    private ScrollList items4 = new ScrollList();

    /**
     * 获取当前选择项
     */
    public final Monster getSelected() {
    	
    	Monster b;
    	if ((b = (Monster) items4.getSelectedItem()) == null) {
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
            	items4.selectPrev();
                break;
            }
            case 56: {
            	items4.selectNext();
                break;
            }
            case 53: {
                return true;
            }
        }                
        
        return false;
        
    }

    public final void onFocus() { }

    public final void onBlur() { }

    public final void addPet(Monster beast) {
    	items4.addItem(beast);
    }
    
    public final void removePet(Monster beast) {
    	items4.removeItem(beast);
    }
    
}
