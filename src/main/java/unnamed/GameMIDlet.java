package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;

/**
 * The MIDlet: creates the canvas and runs the whole game on one thread.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	private Thread thread = null;

	protected void startApp() {
		if (thread == null) {
			Display.getDisplay(this).setCurrent(new GameCanvas());
			thread = new Thread(this);
			thread.start();
		} else {
			GameCanvas.canvas.paused = false;
		}
	}

	protected void pauseApp() {
		GameCanvas.canvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		GameData.stopMusic();
	}

	// splash, then continue / new game and the world, again after each world
	public void run() {
		new SplashScreen().run();
		while (true) {
			SaveData save = GameData.loadSave();
			if (save != null) {
				OptionDialog dialog = new OptionDialog(new String[] { "继续游戏", "新游戏" }, 4, 1, true);
				dialog.run();
				if (dialog.getResult() != 0) {
					continue;
				}
				if (dialog.getSelectedIndex() != 0) {
					save = null;
				}
			}
			new WorldScreen(save).run();
		}
	}
}
