package org.qualevio.ev3;

import java.util.concurrent.Callable;

/** Polls a condition every 50 ms until it holds, or fails the test after the given seconds. */
public class Await {

	public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out: " + what);
	}
}
