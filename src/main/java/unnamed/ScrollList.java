/*
 * Keeps rows in a Vector with a selected index and a first shown index. Selection moves wrap
 * around and then scroll so the selected row is fully inside height. render clips to its box,
 * highlights and draws rows from firstVisible until the box is full, and narrows rows by 6 pixels
 * for a scroll bar when all rows together are taller than the box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of Renderable rows with one selected row.
 */
public final class ScrollList extends Tweener {
	public int highlightColor = 0x011F27;
	private Vector items = new Vector();
	private int selectedIndex = 0;
	private int firstVisible = 0;

	public ScrollList() {
		super(1);
	}

	public final void addItem(Renderable row) {
		// Null rows are dropped, so no index ever points at null.
		if (row != null) {
			items.addElement(row);
		}
	}

	public final void removeItem(Renderable row) {
		items.removeElement(row);
		clampSelection();
	}

	public final void clear() {
		// Leaves selectedIndex as it is; SellPage.fill calls clampSelection afterwards.
		items.removeAllElements();
	}

	public final void reset() {
		selectedIndex = 0;
		firstVisible = 0;
	}

	public final void clampSelection() {
		if (selectedIndex >= items.size()) {
			// On an empty list this gives -1, which the next check turns into 0; getSelectedItem
			// still returns null there.
			selectedIndex = items.size() - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		scrollToSelection();
	}

	public final void selectPrev() {
		int count;
		if ((count = items.size()) > 0) {
			selectedIndex = (selectedIndex - 1 + count) % count;
			scrollToSelection();
		}
	}

	public final void selectNext() {
		int count;
		if ((count = items.size()) > 0) {
			selectedIndex = (selectedIndex + 1) % count;
			scrollToSelection();
		}
	}

	public final Renderable getSelectedItem() {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return (Renderable) items.elementAt(selectedIndex);
		}
		return null;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final void handleKey(int keyCode, int keyAction) {
		switch (keyCode) {
			case 50:
				selectPrev();
				break;
			case 56:
				selectNext();
				break;
		}
	}

	// moves the first shown row so that the selected row lies wholly in view
	private void scrollToSelection() {
		if (selectedIndex < firstVisible) {
			firstVisible = selectedIndex;
			return;
		}
		// With rows 20 high and height 60, selecting index 4 from firstVisible 0 sums 100, then
		// 80, then 60, stopping at firstVisible 2.
		while (firstVisible < selectedIndex && rowsHeight(firstVisible, selectedIndex) > height) {
			firstVisible++;
		}
	}

	private int rowsHeight(int from, int to) {
		int h = 0;
		for (int i = from; i <= to && i < items.size(); i++) {
			h += ((Renderable) items.elementAt(i)).getHeight();
		}
		return h;
	}

	public final void render(Graphics g, int x, int y) {
		int count = items.size();
		if (count == 0 || height <= 0) {
			return;
		}
		int[] clip = GameUtil.saveClip(g);
		g.clipRect(x, y, width, height);
		// Judged on all rows, not just the visible ones, so the bar shows whenever scrolling is
		// possible.
		boolean overflow = rowsHeight(0, count - 1) > height;
		int rowWidth = overflow ? width - 6 : width;
		int rowY = y;
		int shown = 0;
		for (int i = firstVisible; i < count && rowY < y + height; i++) {
			Renderable row = (Renderable) items.elementAt(i);
			int h = row.getHeight();
			if (i == selectedIndex) {
				g.setColor(highlightColor);
				g.fillRect(x, rowY, rowWidth, h);
			}
			row.render(g, x, rowY, rowWidth, i == selectedIndex);
			rowY += h;
			// Counts rows started, including one cut off at the bottom, and is passed to
			// drawScrollBar along with count and firstVisible.
			shown++;
		}
		if (overflow) {
			GameUtil.drawScrollBar(g, count, firstVisible, shown, x + width - 6, y, height);
		}
		GameUtil.restoreClip(g, clip);
	}
}
