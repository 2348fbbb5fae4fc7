/*
 * Four JUnit tests pass StartJobs method names to Emu.call; newGame, volumeKept, walk and
 * villagerWanders all go through StartJobs.boot, which keeps the booted world in a static field
 * and starts the game only once.
 */
package unnamed;

import org.junit.Test;

// start-up, volume, new game, walking the start map
public class StartTest {
	@Test
	public void startUpReachesTheStartMapWithOneBeast() throws Throwable {
		Emu.call("StartJobs", "newGame");
	}

	@Test
	public void theVolumePromptKeepsTheChosenLevel() throws Throwable {
		Emu.call("StartJobs", "volumeKept");
	}

	@Test
	public void walkingMovesOneTileAndTreesPeopleWallsAndChestsStopIt() throws Throwable {
		Emu.call("StartJobs", "walk");
	}

	@Test
	public void theVillagerWandersOnlyInItsBox() throws Throwable {
		Emu.call("StartJobs", "villagerWanders");
	}
}
