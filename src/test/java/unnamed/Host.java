package unnamed;

import game.GameCanvas;
import java.lang.reflect.Method;

/** Runs the MIDlet in MicroEmulator's headless device, in this JVM, and presses its keys. */
final class Host {
	private static Method keyPressed, keyReleased;

	static void start() throws Exception {
		keyPressed = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
		keyReleased = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
		keyPressed.setAccessible(true);
		keyReleased.setAccessible(true);
		waitFor("the canvas", new Check() { public boolean done() { return GameCanvas.canvas != null; } });
	}

	/** Starts the game, keeps the volume and starts a new game: the start map. */
	static WorldScreen newGame() throws Exception {
		start();
		return enterWorld(1);
	}

	/** Presses 5 (volume kept, then the title choice `choice` 0 continue / 1 new) until the world is there. */
	static WorldScreen enterWorld(final int choice) throws Exception {
		waitFor("the world", new Check() {
			public boolean done() throws Exception {
				if (WorldScreen.instance != null && WorldScreen.instance.level != null) return true;
				press(53);
				return false;
			}
		});
		return WorldScreen.instance;
	}

	static void press(int key) throws Exception {
		keyPressed.invoke(GameCanvas.canvas, new Object[] {new Integer(key)});
		Thread.sleep(60);
		keyReleased.invoke(GameCanvas.canvas, new Object[] {new Integer(key)});
		Thread.sleep(140);
	}

	interface Check { boolean done() throws Exception; }

	static void waitFor(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.done()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
