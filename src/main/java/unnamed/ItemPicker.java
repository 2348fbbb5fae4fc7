/*
 * Lays out a ScrollList of item stacks over a separator and a MarqueeLabel that holds the selected
 * stack's description; update() places them once. Every key call advances the marquee, and each
 * selection move refreshes the description; getSelectedEntry then gives the chosen stack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lists item stacks (ListRow) with the selected item's description below;
 * 2/8 move, 5 on a non-empty list closes with the choice.
 */
public final class ItemPicker extends Panel {
	private ScrollList list = new ScrollList();
	private MarqueeLabel infoPanel = new MarqueeLabel();

	public ItemPicker(Vector rows) {
		super("物品");
		for (int i = 0; i < rows.size(); i++) {
			list.addItem((ListRow) rows.elementAt(i));
		}
	}

	// the carried items of one kind
	public ItemPicker(int kind) {
		this(WorldScreen.instance.getItemsByType(kind));
	}

	public final ListRow getSelectedEntry() {
		return (ListRow) list.getSelectedItem();
	}

	public final void update() {
		int y = 4;
		list.left = 4;
		list.top = y;
		list.width = width - 8;
		// Leaves room for the bottom padding, the description box and the separator, whose
		// thickness is ColorBar.colorCount.
		list.height = height - y - 4 - MarqueeLabel.boxHeight - ColorBar.colorCount;
		addWidget(list);
		y += list.height;
		addLine(y);
		y += ColorBar.colorCount;
		infoPanel.left = 4;
		infoPanel.top = y;
		infoPanel.width = width - 8;
		infoPanel.height = MarqueeLabel.boxHeight;
		addWidget(infoPanel);
		updateInfo();
	}

	private void updateInfo() {
		ListRow row = getSelectedEntry();
		// An empty list has no selection, so the marquee is given null text.
		infoPanel.setText(row == null ? null : row.item.getDescription());
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		// Runs on every key call, whatever the key, which keeps the marquee moving while the
		// window polls.
		infoPanel.update();
		switch (keyCode) {
			case 50:
				list.selectPrev();
				updateInfo();
				return false;
			case 56:
				list.selectNext();
				updateInfo();
				return false;
			case 53:
				return list.getItemCount() > 0;
			default:
				return false;
		}
	}

	public final void render(Graphics g, int x, int y) {
		drawItems(g, x, y);
	}

	public final void onFocus() {
	}

	public final void onBlur() {
	}
}
