package unnamed;

import game.GameCanvas;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Runs the MIDlet in MicroEmulator's headless device, in this JVM, and presses its keys. */
final class Host {
	private static Method keyPressed, keyReleased;
	private static Field pressedKey, frames, fpsStart;

	static void start() throws Exception {
		keyPressed = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
		keyReleased = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
		keyPressed.setAccessible(true);
		keyReleased.setAccessible(true);
		pressedKey = GameCanvas.class.getDeclaredField("pressedKey");
		frames = GameCanvas.class.getDeclaredField("frames");
		fpsStart = GameCanvas.class.getDeclaredField("fpsStart");
		pressedKey.setAccessible(true);
		frames.setAccessible(true);
		fpsStart.setAccessible(true);
		// Blocks until the game has created its canvas, since press() invokes methods on it.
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
				// The level must be loaded as well, not just the screen created.
				if (WorldScreen.instance != null && WorldScreen.instance.level != null) return true;
				press(53);
				return false;
			}
		});
		return WorldScreen.instance;
	}

	/**
	 * Presses a key, lets it go once the game's loop has taken it (GameCanvas.pollKey), then waits for the
	 * next frame shown (GameCanvas.flush), by which the loop has done what the key asks.
	 */
	static void press(int key) throws Exception {
		keyPressed.invoke(GameCanvas.canvas, new Object[] {new Integer(key)});
		// Polled every 5 ms; the key is released only after the loop has cleared pressedKey, so a
		// press is never lost.
		waitFor("the game to take key " + key, new Check() {
			public boolean done() throws Exception { synchronized (GameCanvas.class) { return pressedKey.getInt(null) == 0; } }
		}, 5);
		keyReleased.invoke(GameCanvas.canvas, new Object[] {new Integer(key)});
		final long frame = frame();
		// Waits for a new frame, so the next check sees the key's effect.
		waitFor("a frame after key " + key, new Check() { public boolean done() throws Exception { return frame() != frame; } }, 5);
	}

	/** Grows with every GameCanvas.flush: the start of the current second plus the frames shown in it. */
	private static long frame() throws Exception {
		return fpsStart.getLong(GameCanvas.canvas) + frames.getInt(GameCanvas.canvas);
	}

	interface Check { boolean done() throws Exception; }

	/** Looks every 100 ms, some frames apart. */
	static void waitFor(String what, Check c) throws Exception {
		waitFor(what, c, 100);
	}

	static void waitFor(String what, Check c, long every) throws Exception {
		// Every wait fails after 20 s with the thing it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!c.done()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(every);
		}
	}
}
