/*
 * Shows the gold total above a separator and a list of the bag's items of kinds 1, 2, 4 and 6,
 * built in update. Selling adds gold, takes one from the stack's count, drops the stack from the
 * bag and the list when the count reaches zero, and shows a two-second toast; no key closes the
 * page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 卖出: the bag's items; 5 sells one of the selected item for half its shop price (Ability.price).
 */
public final class SellPage extends Panel {
	private ScrollList goods = new ScrollList();

	public SellPage() {
		super("卖出");
	}

	public final void render(Graphics g, int screenX, int screenY) {
		g.setColor(16770123);
		g.drawString("拥有金钱:" + WorldScreen.instance.gold, screenX + this.width / 2, screenY + 4, 17);
		super.drawItems(g, screenX, screenY);
	}

	public final void update() {
		int top = 4 + GameUtil.lineHeight;
		this.addLine(top);
		top += ColorBar.colorCount;
		this.goods.left = 4;
		this.goods.top = top;
		this.goods.width = this.width - 8;
		this.goods.height = this.height - top;
		this.addWidget(this.goods);
		this.fill();
	}

	private void fill() {
		this.goods.clear();
		int[] kinds = {1, 2, 4, 6};
		for(int k = 0; k < kinds.length; ++k) {
			Vector rows = WorldScreen.instance.getItemsByType(kinds[k]);
			for(int i = 0; i < rows.size(); ++i) {
				this.goods.addItem((ListRow)rows.elementAt(i));
			}
		}
		this.goods.clampSelection();
	}

	public final boolean handleKey(int keyCode, int keyType) {
		switch(keyCode) {
		case 50:
			this.goods.selectPrev();
			break;
		case 53:
			ListRow row = (ListRow)this.goods.getSelectedItem();
			if(row != null) {
				// Integer halving: a price of 15 pays 7, and a price of 1 pays 0.
				int price = row.item.price / 2;
				WorldScreen.instance.addGold(price);
				if(--row.count <= 0) {
					WorldScreen.instance.removeSlot(row);
					// removeItem clamps the selection, so selling off the last row moves the
					// selection up by one.
					this.goods.removeItem(row);
				}
				(new MessageToast("卖出" + row.item.label + ",得到" + price + "钱", 2000L)).run();
			}
			break;
		case 56:
			this.goods.selectNext();
		}
		return false;
	}

	public final void onFocus() {
	}

	public final void onBlur() {
	}
}
