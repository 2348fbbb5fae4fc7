package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Content pane hosted by a Window: the window sets its place and size, calls
 * update() once when shown, then handleKey() every frame (true closes the
 * window with result 0) and render() to draw it.
 */
public abstract class Panel {
	public String label = null;
	public Image icon = null;
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public Window parent = null;
	private Vector widgets = new Vector();

	public Panel(String title) {
		this.label = title;
	}

	public Panel(Image icon) {
		this.icon = icon;
	}

	public abstract void render(Graphics g, int x, int y);

	public abstract boolean handleKey(int keyCode, int keyAction);

	public abstract void update();

	public abstract void onFocus();

	public abstract void onBlur();

	// draws the added widgets, clipped to the panel
	protected void drawItems(Graphics g, int x, int y) {
		// The clip is restored so the caller's clip is unchanged.
		int[] clip = GameUtil.saveClip(g);
		g.clipRect(x, y, width, height);
		for (int i = 0; i < widgets.size(); i++) {
			// Every widget must be a Tweener. Its left and top are relative to the panel.
			Tweener w = (Tweener) widgets.elementAt(i);
			w.render(g, x + w.left, y + w.top);
		}
		GameUtil.restoreClip(g, clip);
	}

	protected void addWidget(Tweener w) {
		// A widget added twice is kept once, so update() can run again. Widgets draw in the order
		// added.
		if (!widgets.contains(w)) {
			widgets.addElement(w);
		}
	}

	// a separator line across the panel at y
	protected void addLine(int y) {
		// Each call adds a new bar. The duplicate check does not merge them.
		ColorBar bar = new ColorBar();
		bar.top = bar.targetTop = y;
		bar.width = width;
		addWidget(bar);
	}
}
