/*
 * List row that holds three slot and item pairs but draws only the third item's name, one line
 * tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlotCell implements Renderable {

	public short firstSlotIndex = -1;
	public SpiritData firstItem = null;
	public short secondSlotIndex = -1;
	public SpiritData secondItem = null;
	public short thirdSlotIndex = -1;
	public SpiritData thirdItem = null;
	
	public final int getHeight() {
        return GameUtil.lineHeight;
    }
	
	public final void render(Graphics g, int x, int y, int state, boolean selected) {
		// Rows without a third item render nothing.
		if(thirdItem == null) return;

		// Highlight colour when selected, black otherwise
        int color = selected ? 16375177 : 0;

        g.setColor(color);
        // Shifts the name by half of state.
        g.drawString(thirdItem.name, x + state/2, y, 17);
	}
}
