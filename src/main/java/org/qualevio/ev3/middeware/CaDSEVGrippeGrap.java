/*
 * Drives the gripper jaw on motor A and reports how far it is open to every registered status
 * listener. The constructor opens the jaw, returns it to zero and starts a watchdog thread that
 * calls checkForDead about every 10 ms. That call sends a GRIPPER_INFO message whenever listeners
 * exist. doGrap and doRelease use isGrapped to skip repeat commands, and teardown closes to zero
 * and interrupts the watchdog.
 */
package org.qualevio.ev3.middeware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Real implementation of the Grip/Ungrip algorithm.
 *
 */
public class CaDSEVGrippeGrap implements IWatchdogAction,ICaDSEVGrippeGrap{

/**
 * Static, so each new instance replaces the motors used by every instance.
 */
static ICaDSEV3Motors aMotors = null;

// start position usual 0 degree
static final int zeroPosition = 0;
static final int openPosition = 65;
/**
 * Equals -30, which drives the jaw past the zero start position when gripping.
 */
static final int readyPosition = zeroPosition - 30;

private boolean isGrapped = false;

private Thread watchdogT;


CaDSEVGrippeGrap(ICaDSEV3Motors pMotors,ICaDSEV3Sensors pSensors) {
	aMotors = pMotors;
	initGrapper();
}

private void initGrapper() {
	try {
		aMotors.getMotorOnA().rotateTo(openPosition);
		aMotors.getMotorOnA().rotateTo(zeroPosition);
		isGrapped = false;
	} catch (Exception e) {
		e.printStackTrace();
	}

	// The watchdog starts even if the motor moves above threw.
	watchdogT = CaDSEV3WatchDog.start(this);
}


@Override
public void teardown() {
	try {
		aMotors.getMotorOnA().rotateTo(zeroPosition);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// Interrupting ends the watchdog loop after its current pass.
	watchdogT.interrupt();
}

/* (non-Javadoc)
 * @see org.qualevio.ev3.middeware.ICaDSEVGrippeGrap#doGrap()
 */
@Override
public synchronized void doGrap() {
	if (isGrapped) // avoids too many drive commands
			return;
	try {
		aMotors.getMotorOnA().rotateTo(readyPosition);
		isGrapped = true;
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/* (non-Javadoc)
 * @see org.qualevio.ev3.middeware.ICaDSEVGrippeGrap#doRelease()
 */
@Override
public synchronized void doRelease() {
	if (!isGrapped) // avoids too many drive commands
			return;
	try {
		aMotors.getMotorOnA().rotateTo(openPosition);
		isGrapped = false;
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * Shared by all instances, so register and unregister work without an instance.
 */
private final static List<ICaDsEV3StatusListener> aStatusListenerList =  Collections.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());
public static void register(ICaDsEV3StatusListener pListener) {
	aStatusListenerList.add(pListener);
}
public static void unregister(ICaDsEV3StatusListener pListener) {
	aStatusListenerList.remove(pListener);
}

private synchronized int getAngle() throws Exception {
	int current=0;
	current = aMotors.getMotorOnA().getTachoCount();
	// Example: tacho 32 gives 3200 / 65 = 49 after integer division, 65 gives 100, and -30 is
	// clamped to 0.
	if (current<0){current=0;} // negative positions count as zero
	return (current*100 / openPosition); // percentage of the open position
}

private synchronized void informList() {
	long angle = 0;
	try {
		// If the motor is unavailable, the message still goes out with angle 0.
		angle = getAngle();
	} catch (Exception e) {
		e.printStackTrace();
	}
	JSONObject json = new JSONObject();
	json.put("type", "GRIPPER_INFO");
	// Always the text grap; the opening is carried only by angle.
	json.put("state", "grap");
	json.put("angle", angle);
	for (ICaDsEV3StatusListener aListener : aStatusListenerList) {
		aListener.onStatusMessage(json);
	}
}


@Override
public boolean checkForDead() {
		if (!aStatusListenerList.isEmpty()){
			informList();
		}
		// Returning true means the watchdog never calls doWatchDogAction, so only an interrupt
		// stops it.
		return true;
	}

	@Override
	public boolean doWatchDogAction() {
		return true;
}
}
