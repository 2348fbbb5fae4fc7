package unnamed;

import org.junit.Test;

/** Its own JVM: it marks products paid through the billing stand-in, which no other test may see. */
public class PaidGateTest {
	/**
	 * The job lives in MenuJobs but runs only from this class.
	 */
	@Test public void eachPaidGateStaysShutUntilPaid() throws Throwable { Emu.call("MenuJobs", "paidGates"); }
}
