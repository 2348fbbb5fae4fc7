package unnamed;

import static org.junit.Assert.*;

final class StartJobs {
	static void newGame() throws Exception {
		WorldScreen world = Host.newGame();
		assertEquals(1, world.level.levelId);
		Host.waitFor("the first beast", new Host.Check() { public boolean done() throws Exception { Host.press(53); return WorldScreen.instance.getParty().length == 1; } });
	}
}
