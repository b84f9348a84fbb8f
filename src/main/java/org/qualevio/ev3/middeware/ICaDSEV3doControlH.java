/*
 * Declares separate start and stop commands for moving left and for moving right.
 */
package org.qualevio.ev3.middeware;

public interface ICaDSEV3doControlH {
	public void doLeftStart();
	public void doLeftStop();
	public void doRightStart();
	public void doRightStop();
}
