/*
 * Declares a mode-based initialization and getters for the infrared, ultrasonic and touch sensors,
 * each of which may throw. CaDSEVGripperSensor gets its ultrasonic sensor through getUS.
 */
package org.qualevio.ev3.middeware;

import lejos.hardware.sensor.EV3IRSensor;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;

public interface ICaDSEV3Sensors {
	public static final int Gripper = 1;
	public static final int Unknow = 99;

	public void initSensors(int mode) throws Exception;

	public EV3IRSensor getIR() throws Exception;

	public EV3UltrasonicSensor getUS() throws Exception;

	public EV3TouchSensor getTouch() throws Exception;

}
