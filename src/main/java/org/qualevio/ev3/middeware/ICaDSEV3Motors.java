/*
 * Declares a mode-based initialization and one regulated-motor getter for each of the ports A to
 * D, each of which may throw.
 */
package org.qualevio.ev3.middeware;

import lejos.robotics.RegulatedMotor;

public interface ICaDSEV3Motors {
	public static final int Gripper = 1;
	public static final int Unknow = 99;

	public void initMotors(int mode) throws Exception;

	public RegulatedMotor getMotorOnA() throws Exception;

	public RegulatedMotor getMotorOnB() throws Exception;

	public RegulatedMotor getMotorOnC() throws Exception;

	public RegulatedMotor getMotorOnD() throws Exception;
}
