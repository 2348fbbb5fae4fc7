package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts the game in MicroEmulator's headless device and runs a test body inside the emulator's MIDlet class
 * loader, where the game's classes live and "".getClass().getResourceAsStream(..) finds the game's data.
 */
final class Emu {
	private static ClassLoader loader;

	static void call(String body, String method) throws Throwable {
		// The emulator is started only once per JVM; later calls reuse its class loader.
		if (loader == null) {
			org.microemu.app.Headless.main(new String[] {"unnamed.GameMIDlet"});
			loader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		Method m = loader.loadClass("unnamed." + body).getDeclaredMethod(method, new Class[0]);
		m.setAccessible(true);
		try {
			m.invoke(null, new Object[0]);
		} catch (InvocationTargetException e) {
			// Rethrows the job's own exception, so assertion failures appear as such rather than
			// wrapped.
			throw e.getCause();
		}
	}
}
