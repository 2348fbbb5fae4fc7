/*
 * Each test runs one static menu job of MenuJobs by name through Emu.call, so all of them share
 * one running game and world. Each job begins with MenuJobs.ready, which brings the game back to
 * the free map. The paid-gate job runs from PaidGateTest in a JVM of its own, because it marks
 * products paid.
 */
package unnamed;

import org.junit.Test;

public class MenuTest {
	@Test public void petsListAndCardWithSkillPage() throws Throwable { Emu.call("MenuJobs", "pets"); }
	@Test public void bestiaryShowsKnownSpeciesAndSteps() throws Throwable { Emu.call("MenuJobs", "bestiary"); }
	@Test public void synthesisFusesTwoBeastsIntoTheRecipesOffspring() throws Throwable { Emu.call("MenuJobs", "synthesis"); }
	/**
	 * synthesisRules swaps GameData.monsters for a list without kind 5 and puts it back in a
	 * finally block, so later jobs in this JVM see the full species data.
	 */
	@Test public void breedingNeedsAnUnlockedRecipeAndMixesTheParents() throws Throwable { Emu.call("MenuJobs", "synthesisRules"); }
	@Test public void itemHealsTheChosenBeast() throws Throwable { Emu.call("MenuJobs", "items"); }
	@Test public void itemRefusesTheDeadUnlessItRevivesHealsAllAndDrops() throws Throwable { Emu.call("MenuJobs", "itemRules"); }
	@Test public void badgeEquippedAndRemovedChangesTheTotals() throws Throwable { Emu.call("MenuJobs", "equip"); }
	@Test public void speedBadgeRanksTheBeastFirstInBattle() throws Throwable { Emu.call("MenuJobs", "equipSpeedInBattle"); }
	@Test public void shopBuysWithGoldRefusesWhenShortAndSells() throws Throwable { Emu.call("MenuJobs", "shop"); }
}
