/*
 * Creates and hands out the regulated motors for a numbered hardware setup. Setup 1 puts a medium
 * motor on port A and large motors on B and C, each set to 180 degrees per second, and leaves D
 * empty. Callers call initMotors first and then fetch motors through synchronized getters. A
 * getter throws when its port has no motor, including before initMotors has run.
 */
package org.qualevio.ev3.middeware;

import lejos.hardware.motor.EV3LargeRegulatedMotor;
import lejos.hardware.motor.EV3MediumRegulatedMotor;
import lejos.hardware.port.MotorPort;
import lejos.robotics.RegulatedMotor;

public class CaDSEV3Motors implements ICaDSEV3Motors {
	/**
	 * A negative value means no setup has been recorded; initMotors builds motors only while it is
	 * negative.
	 */
	int THIS_SETUP = -1;

	static final int speedOfB=180;
	static final int speedOfA=180;
	static final int speedOfC=180;

	// Motors
	RegulatedMotor aMotorOnA;
	RegulatedMotor aMotorOnB;
	RegulatedMotor aMotorOnC;
	RegulatedMotor aMotorOnD;

	@Override
	public void initMotors(int setup) throws Exception {
		// Negative setups are rejected here; 0 passes this check, but _initMotors then throws
		// "Unknown Setup".
		if (setup <0) throw new Exception("Setup parameter not allowed");

		if (THIS_SETUP < 0){
			_initMotors(setup);
		}
		// Once a positive setup is recorded, asking for a different one throws instead of
		// rebuilding the motors.
		if (THIS_SETUP >0 && THIS_SETUP != setup) throw new Exception("Setup parameter not allowed in this context");

	}


	private void _initMotors(int setup) throws Exception {
		switch (setup) {
			case 1:
				aMotorOnA = new EV3MediumRegulatedMotor(MotorPort.A);
				aMotorOnA.setSpeed(speedOfA);

				aMotorOnB = new EV3LargeRegulatedMotor(MotorPort.B);
				aMotorOnB.setSpeed(speedOfB);

				aMotorOnC = new EV3LargeRegulatedMotor(MotorPort.C);
				aMotorOnC.setSpeed(speedOfC);

				// D is not used in this setup
				break;
			default:
				throw new Exception("Unknown Setup");
		}
	}


	/* (non-Javadoc)
	 * @see org.qualevio.ev3.middeware.ICaDSEV3Motors#getMotorOnA()
	 */
	@Override
	public synchronized RegulatedMotor getMotorOnA() throws Exception{
		if (aMotorOnA==null) throw new Exception("Motor A is not in this Setup");
		return aMotorOnA;
	}

	/* (non-Javadoc)
	 * @see org.qualevio.ev3.middeware.ICaDSEV3Motors#getMotorOnB()
	 */
	@Override
	public synchronized RegulatedMotor getMotorOnB() throws Exception{
		if (aMotorOnB==null) throw new Exception("Motor B is not in this Setup");
		return aMotorOnB;
	}

	/* (non-Javadoc)
	 * @see org.qualevio.ev3.middeware.ICaDSEV3Motors#getMotorOnC()
	 */
	@Override
	public synchronized RegulatedMotor getMotorOnC() throws Exception{
		if (aMotorOnC==null) throw new Exception("Motor C is not in this Setup");
		return aMotorOnC;
	}

	/* (non-Javadoc)
	 * @see org.qualevio.ev3.middeware.ICaDSEV3Motors#getMotorOnD()
	 */
	@Override
	public synchronized RegulatedMotor getMotorOnD() throws Exception {
		if (aMotorOnD==null) throw new Exception("Motor D is not in this Setup");

		return aMotorOnD;
	}

}
