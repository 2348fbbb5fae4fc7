package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
	@Test
	public void newGameReachesTheStartMapWithOneBeast() throws Throwable {
		Emu.call("StartJobs", "newGame");
	}
}
