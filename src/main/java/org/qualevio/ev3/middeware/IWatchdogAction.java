/*
 * Hooks run on an object that a watchdog watches; CaDSEVGripperSensor reads and broadcasts in
 * checkForDead.
 */
package org.qualevio.ev3.middeware;

public interface IWatchdogAction {

	boolean checkForDead();

	boolean doWatchDogAction();

	void teardown();

}
