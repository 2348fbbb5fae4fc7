/*
 * Sizes the box to its widest option (plus 16 for the row indent) or prompt, capped at the screen
 * width less padding, then wraps the prompt and measures each option's wrapped height. Key moves
 * wrap around and then scroll firstVisible so the selected row fits the rows area. paint draws the
 * prompt, then clips to the rows area and draws rows from firstVisible down. state records how it
 * closed: 0 chosen, 1 cancelled.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A framed list of options, optionally under a prompt. 2/8 move, 5 chooses
 * (state 0), the right soft key cancels (state 1) when cancelable. It works
 * modal through run() or driven by a caller's own loop (show, handleKey,
 * paintAtPos, hide).
 */
public final class OptionDialog extends FramedWidget {
	private String[] title = null;
	private String[] options = null;
	private int[] rowHeights = null;
	private boolean cancelable = false;
	private int selectedIndex = 0;
	private int firstVisible = 0;
	private int textWidth = 0;

	public OptionDialog(String[] options, boolean cancelable) {
		this(null, options, 4, 1, cancelable);
	}

	public OptionDialog(String[] options, int margin, int placement, boolean cancelable) {
		this(null, options, margin, placement, cancelable);
	}

	// placement 1: centred on the screen, 0: at the bottom (story choices)
	public OptionDialog(String prompt, String[] options, int margin, int placement, boolean cancelable) {
		this.options = options;
		this.cancelable = cancelable;
		this.margin = margin;
		// The margin plus the border palette's length; rowsArea and paint use the same sum on
		// every side.
		int inset = margin + borderPalette.length;
		int maxWidth = GameCanvas.width - 8 - 2 * inset;
		int w = 0;
		for (int i = 0; i < options.length; i++) {
			w = Math.max(w, GameUtil.stringWidth(options[i]) + 16);
		}
		if (prompt != null) {
			w = Math.max(w, GameUtil.stringWidth(prompt));
		}
		textWidth = Math.min(maxWidth, w);
		int h = 0;
		if (prompt != null) {
			title = GameUtil.wrapText(prompt, GameUtil.font, textWidth);
			h += title.length * GameUtil.lineHeight + 4;
		}
		rowHeights = new int[options.length];
		for (int i = 0; i < options.length; i++) {
			// Each row is its wrapped line count times lineHeight plus 2; two lines at a
			// lineHeight of 16 give 34.
			rowHeights[i] = GameUtil.countLines(options[i], textWidth - 16) * GameUtil.lineHeight + 2;
			h += rowHeights[i];
		}
		this.width = textWidth + 2 * inset;
		// Capped at the screen height minus 8, so long option lists overflow and rely on
		// scrollToSelection.
		this.height = Math.min(GameCanvas.height - 8, h + 2 * inset);
		this.x = (GameCanvas.width - this.width) / 2;
		this.y = placement == 0 ? GameCanvas.height - this.height - 4 : (GameCanvas.height - this.height) / 2;
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		switch (keyCode) {
			case 50:
				// Adding options.length keeps the modulo non-negative: from 0 with 3 options, (0 -
				// 1 + 3) % 3 = 2, the last row.
				selectedIndex = (selectedIndex - 1 + options.length) % options.length;
				scrollToSelection();
				return false;
			case 56:
				selectedIndex = (selectedIndex + 1) % options.length;
				scrollToSelection();
				return false;
			case 53:
				state = 0;
				return true;
			case -7:
				if (cancelable) {
					state = 1;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	public final String getSelectedText() {
		return options[selectedIndex];
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	private int rowsArea() {
		int area = height - 2 * (margin + borderPalette.length);
		if (title != null) {
			area -= title.length * GameUtil.lineHeight + 4;
		}
		return area;
	}

	private void scrollToSelection() {
		if (selectedIndex < firstVisible) {
			firstVisible = selectedIndex;
			return;
		}
		int area = rowsArea();
		// Advances firstVisible until the rows from it through the selection fit the area; a
		// single row taller than the area stops the loop once firstVisible reaches the selection.
		while (firstVisible < selectedIndex) {
			int h = 0;
			for (int i = firstVisible; i <= selectedIndex; i++) {
				h += rowHeights[i];
			}
			if (h <= area) {
				break;
			}
			firstVisible++;
		}
	}

	public final void paint(Graphics g, int px, int py) {
		drawRoundedFill(g, px, py);
		paintContent(g, px, py, width, height);
		int inset = margin + borderPalette.length;
		int tx = px + inset;
		int ty = py + inset;
		if (title != null) {
			for (int i = 0; i < title.length; i++) {
				GameUtil.drawText(g, title[i], borderColor, ty, tx, ty, textWidth, GameUtil.lineHeight, false);
				ty += GameUtil.lineHeight;
			}
			ty += 4;
		}
		int bottom = py + height - inset;
		int[] clip = GameUtil.saveClip(g);
		// Keeps rows scrolled past the bottom from drawing over the border; the saved clip is put
		// back after the loop.
		g.clipRect(tx, ty, textWidth, bottom - ty);
		for (int i = firstVisible; i < options.length && ty < bottom; i++) {
			if (i == selectedIndex) {
				g.setColor(0x011F27);
				g.fillRect(tx, ty, textWidth, rowHeights[i]);
			}
			GameUtil.drawText(g, options[i], i == selectedIndex ? 0xF9DD89 : 0xFFFFFF, ty + 1, tx + 8, ty, textWidth - 16, rowHeights[i], true);
			ty += rowHeights[i];
		}
		GameUtil.restoreClip(g, clip);
	}
}
