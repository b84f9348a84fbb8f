/*
 * Creates the EV3 IR, ultrasonic and touch sensors for setup 1 on ports S3, S2 and S1. It returns
 * them through synchronized getters, which throw until initSensors has succeeded. Any other setup
 * throws before any sensor is created.
 */
package org.qualevio.ev3.middeware;

import lejos.hardware.port.SensorPort;
import lejos.hardware.sensor.EV3IRSensor;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;

public class CaDSEV3Sensors implements ICaDSEV3Sensors {

	// Sensors
	private EV3IRSensor aIR;
	private EV3UltrasonicSensor aUS;
	private EV3TouchSensor aTouch;

	@Override
	public void initSensors(int setup) throws Exception {
		switch (setup) {
		case 1:
			aIR = new EV3IRSensor(SensorPort.S3);

			aUS = new EV3UltrasonicSensor(SensorPort.S2);
			aTouch = new EV3TouchSensor(SensorPort.S1);
			break;
		default:
			throw new Exception("Unknown Setup");
		}
	}

	@Override
	public synchronized EV3IRSensor getIR() throws Exception {
		if (aIR != null){
			return aIR;
		}
		throw new Exception("IR not initialized");
	}

	@Override
	public synchronized EV3UltrasonicSensor getUS() throws Exception {
		if (aUS != null){
			return aUS;
		}
		throw new Exception("Ultrasonic Sensor not initialized");
	}

	@Override
	public synchronized EV3TouchSensor getTouch() throws Exception {
		if (aTouch != null){
			return aTouch;
		}
		throw new Exception("Touch Sensor not initialized");
	}

}
