/*
 * Simulates a vertical gripper rotation that is driven by watchdog callbacks. The outer object's
 * checkForDead fetches the shared gripper GUI when it is not yet set, then sends a GRIPPER_INFO
 * JSON message with the current angle to every registered listener. An inner MotorSimulation runs
 * under its own watchdog, reads the up/down flags that the doUP/doDown methods set, and steps the
 * GUI in that direction on each call. The listener list, the GUI and the motor are static, so
 * every instance shares them.
 */
package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.qualevio.ev3.middeware.CaDSEV3WatchDog;
import org.qualevio.ev3.middeware.ICaDSEV3doControlV;
import org.qualevio.ev3.middeware.ICaDsEV3StatusListener;
import org.qualevio.ev3.middeware.IWatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEVGripperRotateVerticalSimulation implements IWatchdogAction,
		ICaDSEV3doControlV {
	private Thread watchdogT = null;
	/**
	 * Static and synchronized so that registrations from any thread reach every instance's
	 * broadcasts.
	 */
	private static final List<ICaDsEV3StatusListener> aStatusListenerList = Collections
			.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());

	public static void register(ICaDsEV3StatusListener aListener) {
		aStatusListenerList.add(aListener);
	}

	public static void unregister(ICaDsEV3StatusListener aListener) {
		aStatusListenerList.remove(aListener);
	}

	private synchronized int getAngle() throws Exception {
		int ret = 0;
		ret = myGUI.getVerticalStatus();
		// Integer mapping of the raw GUI value: 18 gives 0, 42 gives (24*100)/48 = 50, 66 gives
		// 100, and values below 18 go negative.
		ret = (ret - 18) * 100 / 48;
		return ret;
	}

	private synchronized void informList() {
		long d = 0;
		try {
			// If reading the angle fails, it is sent as 0.
			d = getAngle();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		JSONObject o = new JSONObject();
		o.put("type", "GRIPPER_INFO");
		o.put("state", "vertical");
		o.put("angle", d);
		// Iterating a synchronizedList needs the list's own lock, otherwise a concurrent register
		// or unregister can break the iterator.
		synchronized (aStatusListenerList) {
			Iterator<ICaDsEV3StatusListener> i = aStatusListenerList.iterator();
			while (i.hasNext()) {
				ICaDsEV3StatusListener s = i.next();
				s.onStatusMessage(o);
			}
		}

	}

	public CaDSEVGripperRotateVerticalSimulation() {
		// do the timer task for listeners.
		watchdogT = CaDSEV3WatchDog.start(this);
		// The motor may be built before any GUI has been fetched, so it can receive null and fetch
		// the GUI itself.
		aMotor = new MotorSimulation(this, myGUI);
	}

	@Override
	public synchronized boolean checkForDead() {
		if (myGUI == null) {
			try {
				myGUI = CaDSEV3GripperGUI.getGUI();
			} catch (Exception e) {
				// No status is sent this time; myGUI stays null, so the lookup is tried again on
				// the next call.
				return true;
			}
		}
		informList();
		return true;
	}

	/**
	 * These flags are read from the motor's watchdog thread, so access goes through the
	 * synchronized getters and setters.
	 */
	boolean allowUP = false;
	boolean allowDown = false;

	public synchronized void setAllowUP(boolean allowUp) {
		this.allowUP = allowUp;
	}

	public synchronized void setAllowDown(boolean allowDown) {
		this.allowDown = allowDown;
	}

	public synchronized boolean getAllowUP() {
		return allowUP;
	}

	public synchronized boolean getAllowDown() {
		return allowDown;
	}

	private static MotorSimulation aMotor = null;

	private class MotorSimulation implements IWatchdogAction {
		Thread watchdogT = null;

		MotorSimulation(CaDSEVGripperRotateVerticalSimulation v,
				CaDSEV3GripperGUI myGUI) {
			this.gui = myGUI;
			this.sim = v;
			watchdogT = CaDSEV3WatchDog.start(this);
		}

		CaDSEVGripperRotateVerticalSimulation sim;
		CaDSEV3GripperGUI gui;

		@Override
		public boolean checkForDead() {
			if (gui == null) {
				try {
					gui = CaDSEV3GripperGUI.getGUI();
					// The call that fetches the GUI does not step, so movement starts on the next
					// call.
					return true;
				} catch (Exception e) {
					return true;
				}
			}
			// If both flags were set through the setters, both steps run in one call.
			if (sim.getAllowUP())
				gui.doStepUP();
			if (sim.getAllowDown())
				gui.doStepDown();
			return true;
		}

		@Override
		public boolean doWatchDogAction() {
			return true;
		}

		@Override
		public void teardown() {
			watchdogT.interrupt();
		}
	}

	@Override
	public boolean doWatchDogAction() {
		return true;
	}

	@Override
	public synchronized void doDownStart() {
		// The start methods keep the two flags exclusive, and either stop method clears both
		// whatever the current direction.
		setAllowUP(false);
		setAllowDown(true);
	}

	@Override
	public synchronized void doDownStop() {
		setAllowUP(false);
		setAllowDown(false);
	}

	@Override
	public synchronized void doUPStart() {
		setAllowUP(true);
		setAllowDown(false);
	}

	@Override
	public synchronized void doUPStop() {
		setAllowUP(false);
		setAllowDown(false);
	}

	@Override
	public synchronized void teardown() {
		// Stops this instance's watchdog thread, then the static motor's, which is the one built
		// by the most recently constructed instance.
		watchdogT.interrupt();
		aMotor.teardown();

	}

	static CaDSEV3GripperGUI myGUI = null;
}
