package org.qualevio.ev3.middeware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.SampleProvider;
import lejos.utility.Delay;

import org.json.simple.JSONObject;

public class CaDSEVGripperRotateHorizontally implements IWatchdogAction, ICaDSEV3doControlH {

	// ===========================================================================

	// we collect all exceptions that happen HERE to be transferred to the client
	private final static ConcurrentLinkedQueue<Exception> aExceptionQueue = new ConcurrentLinkedQueue<Exception>();

	// status listener for status transfer
	private final static List<ICaDsEV3StatusListener> aStatusListenerList = Collections
			.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());

	// sensor handler
	private ICaDSEV3Sensors aSensors;
	// motor handler
	private ICaDSEV3Motors aMotors;

	// watch dog thread object
	private Thread watchdogT;
	// teardown done flag
	private boolean teardownDone = false;

	// angle before calibration
	int CUR_ANGLE = 0;
	// Min angle
	int MIN_ANGLE = 0;
	int MAX_ANGLE = 640;
	int MIN_ANGLE_CORRECTION = 60;

	// ultra sonic sensor handler
	private EV3UltrasonicSensor aUS;
	private EV3TouchSensor aTouch;

	// get sample provider for us sensor
	private SampleProvider HighDistanceProvider;

	CaDSEVGripperRotateHorizontally(ICaDSEV3Motors aMotors, ICaDSEV3Sensors aSensors) {

		this.aSensors = aSensors;
		this.aMotors = aMotors;

		// Failures are only printed, not thrown, so construction always returns, even without
		// sensors or a watchdog.
		try {

			// getting US sensor
			aUS = this.aSensors.getUS();
			HighDistanceProvider = aUS.getDistanceMode();

			// getting Touch sensor
			aTouch = this.aSensors.getTouch();

			// start watchdog
			initWatchdog();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// should be called by server for new client
	public static void register(ICaDsEV3StatusListener listener) {
		// The list is static, so listeners get status from every instance.
		aStatusListenerList.add(listener);
	}

	// should be called by server for leaving client
	public static void unregister(ICaDsEV3StatusListener listener) {
		aStatusListenerList.remove(listener);
	}

	/*
	 * called once to initialize the watchdog action
	 */
	private void initWatchdog() throws Exception {

		// Watchdog for gripper arm
		CUR_ANGLE = aMotors.getMotorOnC().getTachoCount();

		// We search left side
		aMotors.getMotorOnC().forward();

		// Busy-wait until the touch sensor reports pressed; if it never does, construction never
		// returns.
		while (isPressed() < 1) {
			Delay.msDelay(1);
		}

		aMotors.getMotorOnC().stop();

		// get Minimal angle
		MIN_ANGLE = aMotors.getMotorOnC().getTachoCount();

		// The side the touch stop lies on sets the direction. Example: start 0, press at -100
		// gives MAX 540 and MIN -40; press at 100 gives MAX -540 and MIN 40.
		if (CUR_ANGLE > MIN_ANGLE) {
			// MAX_ANGLE still holds the 640 span here, so this line must run before it is read
			// again.
			MAX_ANGLE = MIN_ANGLE + MAX_ANGLE;
			// Shift MIN 60 counts away from the touch stop, toward MAX.
			MIN_ANGLE += MIN_ANGLE_CORRECTION;
		} else {
			MAX_ANGLE = MIN_ANGLE - MAX_ANGLE;
			MIN_ANGLE -= MIN_ANGLE_CORRECTION;
		}

		// Sweep the whole range once before the watchdog starts checking it.
		aMotors.getMotorOnC().rotateTo(MAX_ANGLE);
		aMotors.getMotorOnC().rotateTo(MIN_ANGLE);

		// finally start watchdog
		watchdogT = CaDSEV3WatchDog.start(this);
	}

	/*
	 * called once to clean up the watchdog action
	 */
	@Override
	public synchronized void teardown() {

		// return if teardown is already done
		if (teardownDone)
			return;

		// if not, set to true
		teardownDone = true;

		// if teardown was not called before, the watchdog thread isn't interrupted
		// now interrupt it
		if (watchdogT != null)
			watchdogT.interrupt();

		try {
			// Park the arm at MIN on shutdown; a failure here is only printed.
			aMotors.getMotorOnC().rotateTo(MIN_ANGLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// to be sure everything is done, interrupt our thread for the case it wasn't
		// woken earlier
		Thread.currentThread().interrupt();
	}

	/*
	 * gets motor rotated angle in percent the motor limits
	 */
	private synchronized int getAngle() throws Exception {

		int percent = 0;
		int all = 0;
		int part = 0;

		// The range may run either way on the tacho scale, so the offset is measured from MIN in
		// that direction.
		if (MIN_ANGLE < MAX_ANGLE) {
			// get all range
			all = MAX_ANGLE - MIN_ANGLE;

			// get current position offset by min
			part = aMotors.getMotorOnC().getTachoCount() - MIN_ANGLE;

		} else {
			// get all range
			all = MIN_ANGLE - MAX_ANGLE;

			// get current position offset by min
			part = MIN_ANGLE - aMotors.getMotorOnC().getTachoCount();
		}

		// calculate percent
		percent = (part * 100) / all;

		return percent;
	}

	/*
	 * Informs all listeners about current state of this grip arm
	 */
	@SuppressWarnings("unchecked")
	private synchronized void informList() {

		long angle = 0;

		try {
			// The angle stays 0 if reading the motor fails.
			angle = getAngle();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		JSONObject info = new JSONObject();
		info.put("type", "GRIPPER_INFO");
		info.put("state", "horizontally");
		info.put("angle", angle);

		Iterator<ICaDsEV3StatusListener> i = aStatusListenerList.iterator();
		while (i.hasNext()) {
			ICaDsEV3StatusListener item = i.next();
			item.onStatusMessage(info);
		}
	}

	/*
	 * Testing if we are in safe range between Min- and Max Value
	 * 
	 * @return true if we are in range, false otherwise
	 */
	@Override
	public synchronized boolean checkForDead() {

		// inform all listeners
		if (!aStatusListenerList.isEmpty()) {
			// Status is built only when someone listens; the return value still reflects the range
			// check.
			informList();
		}

		return testRange();
	}

	// testing if we are in MIN-level / MAX-level range
	private boolean testRange() {

		boolean val = true;

		int cnt = 0;

		// get current position of horizontal gripper
		try {
			// A failed read leaves cnt at 0, and 0 is then range-checked.
			cnt = aMotors.getMotorOnC().getTachoCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!testRangeLeftLevel(cnt)) {
			val = false;
		}

		if (!testRangeRightLevel(cnt)) {
			val = false;
		}

		return val;
	}

	// testing if we have not passed the MIN-level
	private boolean testRangeRightLevel(int cnt) {
		boolean val = true;
		if (MAX_ANGLE > MIN_ANGLE) {
			if (cnt < MIN_ANGLE) {
				val = false;
			}
		} else {
			if (cnt > MIN_ANGLE) {
				val = false;
			}
		}
		return val;
	}

	// testing if we have not passed the MAX-level
	private boolean testRangeLeftLevel(int cnt) {
		boolean val = true;
		if (MAX_ANGLE > MIN_ANGLE) {
			if (cnt > MAX_ANGLE) {
				val = false;
			}
		} else {
			if (cnt < MAX_ANGLE) {
				val = false;
			}
		}
		return val;
	}

	/*
	 * this functions is called by the watchdog action when watchdog timer is done
	 * 
	 * we just test if we need to move the gripper back, because it's beyond the
	 * MAX_ANGLE or MIN_ANGLE level
	 * 
	 * @return true to run watchdog again false to stop further watchdog action
	 */
	@Override
	public synchronized boolean doWatchDogAction() {

		// if we are interrupted (we are already shutting down)
		// we need to leave this code
		if (Thread.currentThread().isInterrupted())
			return false;

		aExceptionQueue.add(new Exception("CaDSEVGripperRotateHorizontally"));

		// The sign is chosen so that MAX+offset and MIN-offset both lie 2 counts inside the range,
		// whatever its direction.
		int offset = 2;

		if (MAX_ANGLE > MIN_ANGLE) {
			offset = -2;
		}

		try {

			// Halt any manual movement before correcting, so the watchdog's target wins.
			if (aMotors.getMotorOnC().isMoving()) {
				aMotors.getMotorOnC().stop();
			}

			if (!testRangeLeftLevel(aMotors.getMotorOnC().getTachoCount())) {// Move back to MAX
				aMotors.getMotorOnC().rotateTo(MAX_ANGLE + offset);
			}

			if (!testRangeRightLevel(aMotors.getMotorOnC().getTachoCount())) {// Move back to MIN
				aMotors.getMotorOnC().rotateTo(MIN_ANGLE - offset);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/*
	 * returns Amount of received Exceptions
	 */
	protected int amountOfExceptions() {
		return aExceptionQueue.size();
	}

	/*
	 * returns last seen Exception
	 */
	protected Exception getLastException() {

		// poll the queue and return last exception
		return aExceptionQueue.poll();
	}

	// returns Gripper MAX Position
	public int getMaxPosition() {
		return MAX_ANGLE;
	}

	// returns Gripper MIN Position
	public int getMinPosition() {
		return MIN_ANGLE;
	}

	// returns current Gripper Position
	public int getCurrentPosition() {

		int cnt = 0;
		try {
			cnt = aMotors.getMotorOnC().getTachoCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 0 if the tacho read fails.
		return cnt;
	}

	/*
	 * Returns current distance
	 */
	public synchronized float getCurrentDistance() {

		float[] sample = new float[HighDistanceProvider.sampleSize()];
		HighDistanceProvider.fetchSample(sample, 0);

		if (sample.length > 0) {
			return sample[0];
		}

		// An empty sample yields 0.
		return 0;
	}

	private synchronized float isPressed() {

		float[] sample = new float[aTouch.sampleSize()];
		aTouch.fetchSample(sample, 0);

		if (sample.length > 0) {
			return sample[0];
		}

		return 0;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// button interface below
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void doLeftStart() {

		try {

			// Move toward MAX only while the MIN side has not been passed.
			if (testRangeRightLevel(aMotors.getMotorOnC().getTachoCount())) {
				aMotors.getMotorOnC().rotateTo(MAX_ANGLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doLeftStop() {

		try {

			if (aMotors.getMotorOnC().isMoving()) {
				aMotors.getMotorOnC().stop();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doRightStart() {

		try {

			// Move toward MIN only while the MAX side has not been passed.
			if (testRangeLeftLevel(aMotors.getMotorOnC().getTachoCount())) {
				aMotors.getMotorOnC().rotateTo(MIN_ANGLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doRightStop() {

		try {

			if (aMotors.getMotorOnC().isMoving()) {
				aMotors.getMotorOnC().stop();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
