package unnamed;

import org.junit.Test;

/** Rules of the game's own data layer: packs, the item index, saves. */
public class ModelTest {
	/**
	 * Each test runs the static job of ModelJobs with the same name as the string.
	 */
	@Test public void dataPackFindsEntriesByName() throws Throwable { Emu.call("ModelJobs", "dataPack"); }
	@Test public void eachItemKindReadsAsItsClass() throws Throwable { Emu.call("ModelJobs", "itemKinds"); }
	@Test public void saveDataReadsBackWhatItWrote() throws Throwable { Emu.call("ModelJobs", "saveRoundTrip"); }
}
