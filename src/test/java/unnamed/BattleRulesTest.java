/*
 * Runs four battle-rule jobs of BattleJobs, each by name through Emu.call, so every check executes
 * inside the emulator's class loader where the game's classes live.
 */
package unnamed;

import org.junit.Test;

public class BattleRulesTest {
	@Test
	public void damageAndCritical() throws Throwable {
		Emu.call("BattleJobs", "damageAndCritical");
	}

	@Test
	public void captureOdds() throws Throwable {
		Emu.call("BattleJobs", "captureOdds");
	}

	@Test
	public void fastestActsFirstWithEachSidesSpeedBonus() throws Throwable {
		Emu.call("BattleJobs", "speedOrder");
	}

	@Test
	public void levelUpTeachesAndEvolves() throws Throwable {
		Emu.call("BattleJobs", "levelUpAndEvolution");
	}
}
