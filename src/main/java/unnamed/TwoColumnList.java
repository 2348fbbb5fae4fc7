/*
 * Keeps a selectable list of rows, each with a left and a right string held in two parallel
 * Vectors, and paints the window of rows that fits the inherited height. add appends to both
 * Vectors together, and render depends on this because it draws nothing when their sizes differ.
 * moveUp, moveDown and handleKey move the selection with wrap-around and then scroll so it stays
 * in view. clear empties the rows but keeps the selection, so clampSelection or reset has to
 * follow it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TwoColumnList extends Tweener {
    private Vector primaryTexts = null;
    private Vector secondaryTexts = null;
    private int firstVisible = 0;
    private int selectedIndex = 0;
    private int selectionColor = 73511;
    private int selectedTextColor = 16777215;
    private int textColor = 16777215;

    public TwoColumnList() {
        super(1);
        primaryTexts = new Vector();
        secondaryTexts = new Vector();
    }

    public final void moveUp() {
        int count;
        if ((count = primaryTexts.size()) > 0) {
            // Adding count before the modulo keeps the result non-negative: from 0 with 5 rows the
            // selection wraps to 4.
            selectedIndex = (selectedIndex - 1 + count) % count;
            scrollToSelection();
        }
    }

    public final void moveDown() {
        int count;
        if ((count = primaryTexts.size()) > 0) {
            selectedIndex = (selectedIndex + 1) % count;
            scrollToSelection();
        }
    }

    private void scrollToSelection() {
        // With height 100 and line height 20, 5 rows fit. At selection 5 with firstVisible 0, the
        // window moves to start at 1, which puts the selection on the last row.
        int visible = height / GameUtil.lineHeight;
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
        } else if (selectedIndex >= firstVisible + visible - 1) {
            firstVisible = selectedIndex - visible + 1;
        }
    }

    public final void render(Graphics gfx, int originX, int originY) {
        if (primaryTexts.size() == 0 || primaryTexts.size() != secondaryTexts.size()) {
            return;
        }
        int visibleRows;
        if ((visibleRows = height / GameUtil.lineHeight) <= 0) {
            return;
        }
        // When not every row fits, a scroll bar takes the right 6 pixels and right-hand texts move
        // 6 further left.
        boolean overflow = visibleRows < primaryTexts.size();
        for (int row = 0; row < visibleRows; row++) {
            int textLeft = originX + 6;
            int rowTop = originY + row * GameUtil.lineHeight;
            int itemIndex;
            if ((itemIndex = row + firstVisible) < 0 || itemIndex >= primaryTexts.size()) {
                continue;
            }
            if (itemIndex == selectedIndex) {
                gfx.setColor(selectionColor);
                gfx.fillRect(originX, rowTop, width - 1, GameUtil.lineHeight);
                gfx.setColor(selectedTextColor);
            } else {
                gfx.setColor(textColor);
            }
            String leftText;
            leftText = (itemIndex >= 0 && itemIndex < primaryTexts.size()) ? (String) primaryTexts.elementAt(itemIndex) : null;
            String rightText;
            rightText = (itemIndex >= 0 && itemIndex < secondaryTexts.size()) ? (String) secondaryTexts.elementAt(itemIndex) : null;
            // A row with only one text centres it (HCENTER|TOP). With both texts, the left one is
            // anchored TOP|LEFT 6 pixels in and the right one TOP|RIGHT near the right edge.
            if (leftText != null) {
                if (rightText == null) {
                    gfx.drawString(leftText, originX + width / 2, rowTop, 17);
                } else {
                    gfx.drawString(leftText, textLeft, rowTop, 20);
                }
            }
            if (rightText != null) {
                if (leftText == null) {
                    gfx.drawString(rightText, originX + width / 2, rowTop, 17);
                } else {
                    gfx.drawString(rightText, originX + width - 6 - (overflow ? 6 : 0), rowTop, 24);
                }
            }
        }
        if (overflow) {
            GameUtil.drawScrollBar(gfx, primaryTexts.size(), firstVisible, visibleRows, originX + width - 6, originY, height);
        }
    }

    public final void add(String primary, String secondary) {
        primaryTexts.addElement(primary);
        secondaryTexts.addElement(secondary);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void clear() {
        primaryTexts.removeAllElements();
        secondaryTexts.removeAllElements();
    }

    public final String getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex < primaryTexts.size()) {
            return (String) primaryTexts.elementAt(selectedIndex);
        }
        return null;
    }

    public final void clampSelection() {
        if (selectedIndex >= primaryTexts.size()) {
            // On an empty list this sets the selection to -1, so getSelectedItem returns null and
            // firstVisible becomes 0.
            selectedIndex = primaryTexts.size() - 1;
        }
        int visible = height / GameUtil.lineHeight;
        // Puts the selection on the last visible row, or starts at 0 when it fits on the first
        // screen.
        firstVisible = Math.max(0, selectedIndex - visible + 1);
    }

    public final void reset() {
        selectedIndex = 0;
        firstVisible = 0;
    }

    public final void handleKey(int keyCode, int repeatCount) {
        switch (keyCode) {
            // 50 and 56 are the MIDP key codes for the number keys 2 and 8.
            case 50:
                moveUp();
                break;
            case 56:
                moveDown();
                break;
            default:
        }
    }
}
