package unnamed;

import org.junit.Test;

// the volume prompt in a fresh game: the right soft key leaves the volume prompt without keeping the level
public class VolumeSkipTest {
	/**
	 * Needs its own volume prompt; StartJobs.boot passes the prompt only once.
	 */
	@Test
	public void theRightSoftKeySkipsThePrompt() throws Throwable {
		Emu.call("StartJobs", "volumeSkipped");
	}
}
