/*
 * Panel that lists the active event and then the world's other events, with a scrolling text area
 * below that shows the selected entry's description. Keys 2 and 8 move the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskPanel extends Panel {
    /**
     * Space reserved under the list: three text lines plus the separator height.
     */
    private static int margin = GameUtil.lineHeight * 3;
    private ScrollList list = new ScrollList();
    private MarqueeLabel detail = new MarqueeLabel();
    private int toggle = 0;

    public TaskPanel() {
        super("任务");
    }

    public final void render(Graphics g, int cx, int cy) {
        super.drawItems(g, cx, cy);
    }

    public final void update() {
        list.left = 4;
        list.top = 4;
        list.width = width - 8;
        list.height = height - margin - ColorBar.colorCount;

        // Each update call appends entries: activeEvent first, then events in array order.
        list.addItem(WorldScreen.instance.activeEvent);
        if (WorldScreen.instance.events != null) {
            for (int i = 0; i < WorldScreen.instance.events.length; ++i) {
                list.addItem(WorldScreen.instance.events[i]);
            }
        }
        addWidget(list);

        // The detail area starts just below the list and a separator line and fills the remaining
        // height.
        int infoOff = 4 + list.height;
        addLine(infoOff);
        infoOff += ColorBar.colorCount;
        detail.left = 4;
        detail.top = infoOff;
        detail.width = width - 2 * 4;
        detail.height = height - infoOff;
        addWidget(detail);

        refreshDetail();
    }

    private void refreshDetail() {
        ItemLabel label = null;
        // With no selection, the detail text is set empty.
        ItemLabel sitem = (ItemLabel) list.getSelectedItem();
        if (sitem != null) {
            label = (ItemLabel) sitem;
        }
        if (label == null) {
            detail.setText("");
            return;
        }
        detail.setText(label.description);
    }

    public final boolean handleKey(int keyCode, int actionCode) {
        // toggle alternates 1 and 0, so the detail text advances on every second key event.
        ++toggle;
        toggle &= 1;
        if (toggle == 0) {
            detail.update();
        }
        switch (keyCode) {
            // 50 and 56 are the MIDP key codes for 2 and 8; the method returns false for every
            // key.
            case 50: {
                list.selectPrev();
                refreshDetail();
                break;
            }
            case 56: {
                list.selectNext();
                refreshDetail();
                break;
            }
        }
        return false;
    }

    public final void onFocus() {

    }

    public final void onBlur() {

    }
}
