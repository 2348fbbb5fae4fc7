/*
 * Nine JUnit tests, each handing the class name ScriptJobs and a job name to Emu.call; the
 * scripted behaviour and its checks live in that named method, so each string must match its
 * method name exactly.
 */
package unnamed;

import org.junit.Test;

public class ScriptTest {
	/**
	 * Declaring Throwable lets whatever Emu.call throws, assertion failures included, propagate
	 * and fail the test.
	 */
	@Test
	public void talkShowsTheSpeakerAndTakesTheChosenBranch() throws Throwable {
		Emu.call("ScriptJobs", "talk");
	}

	@Test
	public void cutscenePansShakesBlacksOutAndWalks() throws Throwable {
		Emu.call("ScriptJobs", "cutscene");
	}

	@Test
	public void portalLeadsToTheSecondMapAndBackKeepingTheFirst() throws Throwable {
		Emu.call("ScriptJobs", "changeMap");
	}

	@Test
	public void chestsGiveGoldAndAnItem() throws Throwable {
		Emu.call("ScriptJobs", "chest");
	}

	@Test
	public void questIsAddedListedAndCompleted() throws Throwable {
		Emu.call("ScriptJobs", "quests");
	}

	@Test
	public void followerJoinsWalksBehindAndLeaves() throws Throwable {
		Emu.call("ScriptJobs", "followers");
	}

	@Test
	public void saveThenContinueRestoresTheWorld() throws Throwable {
		Emu.call("ScriptJobs", "saveAndContinue");
	}

	@Test
	public void scriptBranchesOnVariablesAndQuestIdsPast127() throws Throwable {
		Emu.call("ScriptJobs", "scriptBranches");
	}

	@Test
	public void saveRoundTripKeepsFollowersBestiaryStorageAndMapStates() throws Throwable {
		Emu.call("ScriptJobs", "saveRoundTrip");
	}
}
