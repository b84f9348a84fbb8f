/*
 * Checks how a watchdog thread ends, using hand-made actions whose checkForDead and
 * doWatchDogAction results are fixed and whose checks are counted.
 */
package org.qualevio.ev3.middeware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CaDSEV3WatchDogTest {

	static IWatchdogAction action(final boolean alive, final boolean corrected, final AtomicInteger checks) {
		return new IWatchdogAction() {
			public boolean checkForDead() {
				checks.incrementAndGet();
				return alive;
			}

			public boolean doWatchDogAction() {
				return corrected;
			}

			public void teardown() {
			}
		};
	}

	@Test
	public void endsOnAFailedActionOrAnInterrupt() throws Exception {
		AtomicInteger checks = new AtomicInteger();
		// Out of range and not corrected: the thread is expected to end by itself within 2
		// seconds.
		Thread failing = CaDSEV3WatchDog.start(action(false, false, checks));
		failing.join(2000);
		assertFalse(failing.isAlive());

		// an action that is out of range but corrects itself keeps the watchdog running
		AtomicInteger corrections = new AtomicInteger();
		Thread correcting = CaDSEV3WatchDog.start(action(false, true, corrections));
		Thread.sleep(200);
		assertTrue(correcting.isAlive());
		// More than one check in 200 ms shows that the watchdog checks again after each
		// correction.
		assertTrue(corrections.get() > 1);
		correcting.interrupt();
		correcting.join(2000);
		assertFalse(correcting.isAlive());
	}
}
