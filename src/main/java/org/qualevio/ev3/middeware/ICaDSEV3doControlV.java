/*
 * Declares separate start and stop commands for moving down and for moving up.
 */
package org.qualevio.ev3.middeware;

public interface ICaDSEV3doControlV {
	public void doDownStart();
	public void doDownStop();
	public void doUPStart();
	public void doUPStop();
}
