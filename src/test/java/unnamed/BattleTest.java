/*
 * Runs six battle jobs of BattleJobs, each by name through Emu.call inside the emulator's MIDlet
 * class loader. The emulator starts once per JVM and is shared, so all jobs drive one running
 * game.
 */
package unnamed;

import org.junit.Test;

public class BattleTest {
	@Test
	public void scriptedBattleWonGivesGoldExpLevelSkillAndEvolution() throws Throwable {
		// The name must match a no-argument static method of BattleJobs, or getDeclaredMethod
		// throws NoSuchMethodException.
		Emu.call("BattleJobs", "scriptedBattleWon");
	}

	@Test
	public void victoryConfirmedAtOncePaysAllTheGold() throws Throwable {
		Emu.call("BattleJobs", "winConfirmedAtOnce");
	}

	@Test
	public void roundItemShopAndFleeThenTheLoseBranch() throws Throwable {
		Emu.call("BattleJobs", "roundCommands");
	}

	@Test
	public void roamingMonsterCaughtThenTheTimedChallenge() throws Throwable {
		Emu.call("BattleJobs", "mapBattlesAndCapture");
	}

	@Test
	public void captureWithAFullPartyReplacesABeast() throws Throwable {
		Emu.call("BattleJobs", "captureWithFullParty");
	}

	@Test
	public void lostBattlesReturnToTheVillageOrEndTheGame() throws Throwable {
		Emu.call("BattleJobs", "battlesLost");
	}
}
