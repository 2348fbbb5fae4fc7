/*
 * Lists bestiary entries in a ScrollList and opens a species window for the chosen one. update
 * fills the list from the WorldScreen bestiary. It keeps entries with rank above 0 when
 * showAvailable is set, and otherwise keeps entries with rank 0 and kind at most 54.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Panel {
	private boolean showAvailable = false;
	private ScrollList itemList = new ScrollList();
	
	public MenuPanel(boolean showActive) {
		super(GameUtil.loadImage("/menu_pic.png"));
		showAvailable = showActive;
	}
	
	public final void render(Graphics g, int px, int py) {
		super.drawItems(g, px, py);
	}
	
	/**
	 * Keys 50 and 56 move the selection, and 53 opens a Window on a SpeciesPanel, but only for a
	 * known entry; every other key is ignored. Always returns false.
	 */
	public final boolean handleKey(int key, int action) {
        switch(key) {
            case 49:
            case 51:
            case 55:
            case 57:
            default:
                break;
            case 50:
                itemList.selectPrev();
                break;
            case 53:
                IndexListItem selected = (IndexListItem)itemList.getSelectedItem();
                if(selected != null) {
                    if(selected.known) {
                        SpeciesPanel infoPanel = new SpeciesPanel(selected.info);
                        Window win = new Window(infoPanel);
                        int c = 9727058;
                        win.fillColor = c;
                        win.run();
                    }
                }
                break;
            case 56:
                itemList.selectNext();
        }
        return false;
    }
	
	public final void onBlur() {
	}
	
	public final void onFocus() {
	}
	
	/**
	 * Places the list 4 pixels inside this panel before adding the filtered items and the list
	 * itself as a widget.
	 */
	public final void update() {
		itemList.left = 4;
        itemList.top = 4;
        itemList.width = width - 8;
        itemList.height = height - 8;
		IndexListItem[] items = WorldScreen.instance.getBestiary();

		for (int i = 0; i < items.length; i++) {
			IndexListItem item = items[i];

			// Determine if this item should be displayed based on mode and conditions
			boolean shouldDisplay = false;

			if (showAvailable) {
				// When showAvailable is true, display items with rank > 0
				if (item.info.rank > 0) {
					shouldDisplay = true;
				}
			} else {
				// When showAvailable is false, display items with rank == 0 and kind <= 54
				if (item.info.rank == 0 && item.info.kind <= 54) {
					shouldDisplay = true;
				}
			}

			if (shouldDisplay) {
				itemList.addItem(item);
			}
		}

        addWidget(itemList);
	}

}
