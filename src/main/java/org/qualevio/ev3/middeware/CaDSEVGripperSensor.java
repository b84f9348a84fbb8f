/*
 * Reads an ultrasonic sensor and sends its distance, as a JSON packet, to every registered
 * feedback listener. The constructor gets the sensor from the supplied sensors object and then
 * starts a watchdog with this object as its action. Each checkForDead call reads the sensor only
 * while at least one listener is registered. Listeners are kept in one static list shared by all
 * instances, so a listener registered once hears from every instance. teardown works only on its
 * first call: it interrupts the watchdog thread and then the calling thread.
 */
package org.qualevio.ev3.middeware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.SampleProvider;

import org.json.simple.JSONObject;

public class CaDSEVGripperSensor implements IWatchdogAction {
	private ICaDSEV3Sensors aSensors;
	private EV3UltrasonicSensor aUS;
	private Thread watchdogT;
	boolean teardownDone = false;
	/**
	 * Static, so it is shared across instances. The synchronized wrapper guards add and remove,
	 * but iteration still has to hold its lock, as informList does.
	 */
	private static final List<ICaDSGripperFeedBack> aFeedbackListenerList = Collections.synchronizedList(new ArrayList<ICaDSGripperFeedBack>());

	public CaDSEVGripperSensor(ICaDSEV3Motors m, ICaDSEV3Sensors s) {
		this.aSensors = s;
		try {
			aUS = aSensors.getUS();
			initWatchdog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void register(ICaDSGripperFeedBack listener) {
		aFeedbackListenerList.add(listener);
	}

	public static void unregister(ICaDSGripperFeedBack listener) {
		aFeedbackListenerList.remove(listener);
	}

	private void initWatchdog() throws Exception {
		watchdogT = CaDSEV3WatchDog.start(this);
	}

	public void teardown() {
		if (teardownDone) {
			return;
		}
		// Set before the interrupts, so a repeated or re-entrant call returns at once.
		teardownDone = true;
		if (watchdogT != null) {
			watchdogT.interrupt();
		}
		System.out.println("Teardown US");
		// Also sets the interrupt flag of whichever thread called teardown, not only the watchdog
		// thread.
		Thread.currentThread().interrupt();
	}

	private synchronized void informList() {
        // Stays 0 when the reading throws or returns no values, so listeners still get a packet,
        // with distance 0.
        long dis = 0;
		try {
			SampleProvider distance = aUS.getMode("Distance");
			float[] sample = new float[distance.sampleSize()];
			distance.fetchSample(sample, 0);
			if (sample.length > 0) {
                // Scales by 4, then truncates to a whole number: 2.9 gives 11, 0.37 gives 1.
                dis = (long) (sample[0] * 4);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        JSONObject info = new JSONObject();
        info.put("type", "GRIPPER_FEEDBACK");
        info.put("sensor", "us");
        info.put("distance", dis);
		// Locking the list while iterating keeps a register or unregister on another thread from
		// changing it mid-loop, which would otherwise risk a ConcurrentModificationException.
		synchronized (aFeedbackListenerList) {
			Iterator<ICaDSGripperFeedBack> i = aFeedbackListenerList.iterator();
			while (i.hasNext()) {
				ICaDSGripperFeedBack item = i.next();
				item.giveFeedbackByJSonTo(info);
			}
		}
	}

	public boolean checkForDead() {
		if (!aFeedbackListenerList.isEmpty()) {
			informList();
		}
		return true;
	}

	public boolean doWatchDogAction() {
		return false;
	}

}
