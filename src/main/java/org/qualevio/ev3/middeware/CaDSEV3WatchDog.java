package org.qualevio.ev3.middeware;

import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.utility.Delay;

/**
 * Watch dog implementation. Runs an IWatchdogAction in its own thread
 * until the thread is interrupted or the action reports a failure.
 */

public class CaDSEV3WatchDog {

	private IWatchdogAction aWatchdog;

	private static int _ID = 0;
	/**
	 * Numbers start at 1 in creation order and appear only in the warning below.
	 */
	private int ID = ++_ID;

	private final static ConcurrentLinkedQueue<CaDSEV3WatchDog> aThreadQueue = new ConcurrentLinkedQueue<CaDSEV3WatchDog>();

	public static Thread start(IWatchdogAction aLambda){
		final CaDSEV3WatchDog watchdogRef=new CaDSEV3WatchDog(aLambda);
		// The entry is queued before the thread starts, so the spin below normally ends at once.
		aThreadQueue.add(watchdogRef);
		Runnable aDelegate = new Runnable(){

			@Override
			public void run() {
				// Spins without sleeping while the queue is empty.
				while(aThreadQueue.isEmpty()){
					// wait for first element in queue
				}
				// Takes the oldest entry, which may belong to another concurrent start call. Each
				// thread still polls exactly once.
				CaDSEV3WatchDog shouldBeAThisInstance=aThreadQueue.poll();
				shouldBeAThisInstance.run();
			}

		};
		Thread aWatchDogT = new Thread(aDelegate, watchdogRef.getClass().getName());
		aWatchDogT.start();
		return aWatchDogT;
	}

	private CaDSEV3WatchDog(IWatchdogAction a) {
		this.aWatchdog=a;
	}

	private void run() {
		// Ends on interrupt, or when checkForDead and then doWatchDogAction both return false.
		while (!Thread.currentThread().isInterrupted()) {
			if (!aWatchdog.checkForDead()){
				if (!aWatchdog.doWatchDogAction()){
					break;
				}
			}
			Delay.msDelay(10); // wait for short time.
		}
		System.err.println("[WARNING] Killed Watchdog "+ID);
	}
}
