/*
 * Tilts a gripper with motor B between two tacho-count limits that are found at start-up. The
 * constructor gets the IR distance mode and calibrates. It runs the motor backward until the IR
 * reading exceeds the minimum distance and records that count as MAX_ANGLE. It then places
 * MIN_ANGLE 250 counts away toward the start position, rotates there and starts the watchdog.
 * checkForDead reports a GRIPPER_INFO percentage to listeners and tests the range, and
 * doWatchDogAction brings the motor back inside. The up and down commands rotate to a limit only
 * while the opposite limit test passes.
 */
package org.qualevio.ev3.middeware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.hardware.sensor.EV3IRSensor;
import lejos.robotics.SampleProvider;

import org.json.simple.JSONObject;

public class CaDSEVGripperRotateVertical implements IWatchdogAction,ICaDSEV3doControlV{

	/**
	 * Shared by every instance; doWatchDogAction adds one entry per call, amountOfExceptions
	 * counts them and getLastException removes them oldest first, returning null when the queue is
	 * empty.
	 */
	private static final ConcurrentLinkedQueue<Exception> aExceptionQueue = new ConcurrentLinkedQueue<Exception>();
	
	/**
	 * Synchronized so register and unregister can run from any thread; informList still locks it
	 * while iterating, as iteration over a synchronized list requires.
	 */
	private static final List<ICaDsEV3StatusListener> aStatusListenerList = Collections.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());
	/**
	 * IR distance reading above which calibration treats the gripper as having reached its upper
	 * end.
	 */
	private static final float MIN_DISTANCE_SENSOR = 26.0f;
	
	private ICaDSEV3Sensors aSensors;
	private ICaDSEV3Motors aMotors;
	private Thread watchdogT;
	boolean teardownDone = false;
	
	int CUR_ANGLE = 0;
	/**
	 * Before calibration this is the span in tacho counts between the limits; initWatchdog
	 * replaces it with the absolute count of the lower limit.
	 */
	int MIN_ANGLE = 250;
	/**
	 * Overwritten by initWatchdog with the tacho count at which the IR reading first exceeded the
	 * minimum distance.
	 */
	int MAX_ANGLE = 60;
	
	private EV3IRSensor aIR;
	private SampleProvider HighDistanceProvider;
	
	
	CaDSEVGripperRotateVertical(ICaDSEV3Motors motors,ICaDSEV3Sensors sensors) {
		aSensors = sensors;
		aMotors = motors;

		try {
			aIR = aSensors.getIR();
			HighDistanceProvider  = aIR.getDistanceMode();
			initWatchdog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initWatchdog() throws Exception {
		CUR_ANGLE = aMotors.getMotorOnB().getTachoCount();
		
		do{
			aMotors.getMotorOnB().backward();
		}while(!(getCurrentDistance()> MIN_DISTANCE_SENSOR));
		aMotors.getMotorOnB().stop();
		MAX_ANGLE = aMotors.getMotorOnB().getTachoCount();

		// Example: start at 0 and stop at -500 gives MIN_ANGLE -250; start at 0 and stop at 500
		// gives 250, so the lower limit always lies toward the start side.
		if (CUR_ANGLE > MAX_ANGLE) {
			MIN_ANGLE = MAX_ANGLE + MIN_ANGLE;
		}else{
			MIN_ANGLE = MAX_ANGLE - MIN_ANGLE;
		}
		
		aMotors.getMotorOnB().rotateTo(MIN_ANGLE);
		watchdogT = CaDSEV3WatchDog.start(this);
	}
	
	@Override
	public void  teardown() {
		// Repeated calls do nothing after the first; the first one stops the watchdog thread and
		// drives the gripper back to the lower limit.
		if (teardownDone) return;
		teardownDone = true;
		if (watchdogT != null) watchdogT.interrupt();
		System.out.println("Teardown Vertical");
		
		try {
			aMotors.getMotorOnB().rotateTo(MIN_ANGLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Thread.currentThread().interrupt();
	}
	
	public static  void register (ICaDsEV3StatusListener listener){
		aStatusListenerList.add(listener);
	}
	
	public static void unregister(ICaDsEV3StatusListener listener) {
		aStatusListenerList.remove(listener);
	}
	
	private synchronized int getAngle() throws Exception{
		int percent = 0;
		int all=0;
		int part=0;
		// Progress is measured from the lower limit whichever way the counts run; example MIN
		// -250, MAX -500, tacho -375 gives all 250, part 125, 50 percent, with integer division
		// truncating.
		if (MIN_ANGLE < MAX_ANGLE) {
			all = MAX_ANGLE - MIN_ANGLE; 
			part = aMotors.getMotorOnB().getTachoCount() - MIN_ANGLE;
		}else{
			all = MIN_ANGLE - MAX_ANGLE;	
			part = MIN_ANGLE - aMotors.getMotorOnB().getTachoCount();
		}
		percent = part * 100 / all;
		return percent;
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void informList() {
		long angle = 0;
		try {
			angle = getAngle();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		JSONObject info = new JSONObject();
		info.put("type","GRIPPER_INFO");
		info.put("state","vertical");
		info.put("angle", angle);
		
		synchronized (aStatusListenerList) {
			Iterator<ICaDsEV3StatusListener> i = aStatusListenerList.iterator(); 
			while(i.hasNext()){
				ICaDsEV3StatusListener item = i.next();
				item.onStatusMessage(info);
			}
		}
	}
	
	
	/**
	 * Sends status only when someone is registered, then returns true while the tacho count lies
	 * between both limits.
	 */
	public synchronized boolean checkForDead() {
		if (!aStatusListenerList.isEmpty()) {
			informList();
		}
		return testRange();

	}
	
	private boolean testRange(){
		boolean val = true;
		int cnt = 0;
		try {
			cnt = aMotors.getMotorOnB().getTachoCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!testRangeLowerLevel(cnt)) {
			val = false;
		}
		if (!testRangeUpperLevel(cnt)) {
			val = false;
		}
		return val;
	}
	
	private boolean testRangeLowerLevel(int cnt) {
		boolean val = true;
		// Which comparison applies depends on whether counts grow or shrink from MIN_ANGLE toward
		// MAX_ANGLE; testRangeUpperLevel follows the same rule.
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
	
	private boolean testRangeUpperLevel(int cnt) {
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
	
	public int getMaxPosition(){
		return MAX_ANGLE;
	}
	
	public int getMinPosition(){
		return MIN_ANGLE;
	}
	
	public int getCurrentPosition(){
		try {
			return aMotors.getMotorOnB().getTachoCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/*
	 * watchdogs choose other actions to compensate being dead
	 */
	public synchronized boolean doWatchDogAction() {
		if (Thread.currentThread().isInterrupted())
			return false;
		// The sign puts each target two counts inside its limit: with MAX above MIN the targets
		// are MAX-2 and MIN+2, otherwise MAX+2 and MIN-2.
		int offset = 2;
		if (MAX_ANGLE > MIN_ANGLE) {
			offset = -2; 
		}
		aExceptionQueue.add(new Exception("CaDSEVGripperRotateHorizontally"));
		try {
			// stop and move back just inside the allowed range
			if (aMotors.getMotorOnB().isMoving())aMotors.getMotorOnB().stop();
			if (!testRangeUpperLevel(aMotors.getMotorOnB().getTachoCount())) {
				aMotors.getMotorOnB().rotateTo(MAX_ANGLE + offset);
			}
			if(!testRangeLowerLevel(aMotors.getMotorOnB().getTachoCount())) {
				aMotors.getMotorOnB().rotateTo(MIN_ANGLE - offset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;

	}

	protected int amountOfExceptions() {
		return aExceptionQueue.size();
	}
	
	protected Exception getLastException() {
		return aExceptionQueue.poll();
	}


	private synchronized float getCurrentDistance() {
		float distance = 0;
		float[] sample = new float[HighDistanceProvider.sampleSize()];
		HighDistanceProvider.fetchSample(sample, 0);
		if (sample.length>0) {
			distance = sample[0];
		}
		return distance;
	}

	@Override
	public void doDownStart() {
		try {
			// Down is started only while the gripper is not past the upper limit; doUPStart
			// mirrors this with the lower limit.
			if (testRangeUpperLevel(aMotors.getMotorOnB().getTachoCount())) {
				aMotors.getMotorOnB().rotateTo(MIN_ANGLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void doDownStop() {
		try {
			if (aMotors.getMotorOnB().isMoving())aMotors.getMotorOnB().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public void doUPStart() {
		try {
			if (testRangeLowerLevel(aMotors.getMotorOnB().getTachoCount())) {
				aMotors.getMotorOnB().rotateTo(MAX_ANGLE);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}


	@Override
	public void doUPStop() {
		try {
			if (aMotors.getMotorOnB().isMoving())aMotors.getMotorOnB().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
