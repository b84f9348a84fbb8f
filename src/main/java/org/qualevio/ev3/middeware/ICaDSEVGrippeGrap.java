/*
 * Declares the grab and release operations a gripper must provide.
 */
package org.qualevio.ev3.middeware;

public interface ICaDSEVGrippeGrap {
	public void doGrap();
	public void doRelease();	
}
