/*
 * Turns left and right commands into direction flags, which an inner MotorSimulation reads to step
 * the GUI's horizontal counter; it also reports that counter to listeners as a value from 0 to
 * 100. Both the outer object and the motor register with the watchdog. The outer object's
 * checkForDead sends the status, and the motor's checkForDead steps the GUI once per call while a
 * flag is set. Each looks up the GUI lazily and does nothing until getGUI succeeds. Start and stop
 * commands only flip flags, so motion goes on until a stop or the counter's bound.
 */
package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.qualevio.ev3.middeware.CaDSEV3WatchDog;
import org.qualevio.ev3.middeware.ICaDSEV3doControlH;
import org.qualevio.ev3.middeware.ICaDsEV3StatusListener;
import org.qualevio.ev3.middeware.IWatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEVGripperRotateHorizontallySimulation implements IWatchdogAction, ICaDSEV3doControlH {
	static CaDSEV3GripperGUI myGUI;
	/**
	 * Static and shared by every instance, like the GUI reference.
	 */
	private static final List<ICaDsEV3StatusListener> aStatusListenerList = Collections.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());
	private Thread watchdogT;
	private MotorSimulation aMotor = null;
	boolean allowRight = false;
	boolean allowLeft = false;
	
	// --------------------------------------------------------
	/**
	 * Register who needs status - notifications.
	 * 
	 * @param listener
	 */
	public static void register(ICaDsEV3StatusListener listener) {
		aStatusListenerList.add(listener);
	}

	// --------------------------------------------------------
	public static void unregister(ICaDsEV3StatusListener listener) {
		aStatusListenerList.remove(listener);
	}

	// --------------------------------------------------------
	private synchronized int getAngle() throws Exception {
		int angle = 0;
		angle = myGUI.getHorizontallyStatus();
		// Maps -16..144 onto 0..100: -16 gives 0, 64 gives 50 and 144 gives 100; integer division
		// truncates, so -15 gives 0.
		angle = (angle + 16) * 100 / 160;

		return angle;
	}

	// --------------------------------------------------------
	/**
	 * Call all ICaDsEV3StatusListener and send a notification with the latest state.
	 */
	private synchronized void informList() {
		long angle = 0;
		try {
			angle = (long) getAngle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jObject = new JSONObject();
		jObject.put("type", "GRIPPER_INFO");
		jObject.put("state", "horizontally");
		// Sent inverted: at the start counter of -16 listeners get 100, and at 144 they get 0.
		jObject.put("angle", 100 - angle);

		for (ICaDsEV3StatusListener listener : aStatusListenerList) {
			listener.onStatusMessage(jObject);
		}
	}

	// --------------------------------------------------------
	public CaDSEVGripperRotateHorizontallySimulation() {
		watchdogT = CaDSEV3WatchDog.start(this);
		// myGUI may still be null here; the motor then fetches the GUI itself in its own
		// checkForDead.
		aMotor = this.new MotorSimulation(this, myGUI);
	}

	// --------------------------------------------------------
	@Override
	public boolean checkForDead() {
		if (myGUI == null) {
			try {
				myGUI = CaDSEV3GripperGUI.getGUI();
			} catch (Exception e) {
				return true;
			}
		}
		informList();
		return true;
	}

	// --------------------------------------------------------
	public synchronized void setAllowLeft(boolean allowRight) {
		// setAllowLeft writes allowRight and setAllowRight writes allowLeft. So doLeftStart sets
		// allowRight, and the motor calls gui.doStepRight, which lowers the counter and raises the
		// reported value toward 100.
		this.allowRight = allowRight;
	}
	public synchronized void setAllowRight(boolean allowLeft) {
		this.allowLeft = allowLeft;
	}
	public synchronized boolean getAllowRight() {
		return this.allowRight;
	}
	public synchronized boolean getAllowLeft() {
		return this.allowLeft;
	}

	// --------------------------------------------------------
	@Override
	public boolean doWatchDogAction() {
		return false;
	}

	// --------------------------------------------------------
	@Override
	public void teardown() {
		watchdogT.interrupt();
		aMotor.teardown();
	}

	// --------------------------------------------------------
	@Override
  public void doLeftStart() {
		// Each start clears the other flag, so only one direction is active at a time.
		setAllowLeft(true);
  	setAllowRight(false);
	}

	// --------------------------------------------------------
	@Override
  public void doLeftStop() {
		// Both stops clear both flags, so either stop ends motion in any direction.
		setAllowLeft(false);
  	setAllowRight(false);
	}

	// --------------------------------------------------------
	@Override
  public void doRightStart() {
		setAllowLeft(false);
  	setAllowRight(true);
	}

	// --------------------------------------------------------
	@Override
  public void doRightStop() {
		setAllowLeft(false);
  	setAllowRight(false);
	}

	private class MotorSimulation implements IWatchdogAction {
		Thread watchdogT;
		CaDSEVGripperRotateHorizontallySimulation sim;
		CaDSEV3GripperGUI gui;

		/**
		 * gui may be null when passed from the outer constructor; checkForDead fills it in.
		 */
		MotorSimulation(CaDSEVGripperRotateHorizontallySimulation sim, CaDSEV3GripperGUI gui) {
			this.gui = gui;
			this.sim = sim;
			watchdogT = CaDSEV3WatchDog.start(this);
		}

		@Override
		public boolean checkForDead() {
			if (gui == null) {
				try {
					gui = CaDSEV3GripperGUI.getGUI();
				} catch (Exception e) {
					return true;
				}
				// The call that first finds the GUI returns without stepping; steps begin on the
				// next call.
				return true;
			}
			
			// one GUI step per watchdog cycle in the allowed direction
			if(sim.getAllowRight()) {
				// The start methods set at most one of the two flags, so at most one step runs per
				// call.
				gui.doStepRight();
			}
			if(sim.getAllowLeft()) {
				gui.doStepLeft();
			}
			return true;
		}

		@Override
		public boolean doWatchDogAction() {
			return true;
		}

		@Override
		public void teardown() {
			// Stops only the motor's watchdog; the outer teardown interrupts its own watchdog and
			// then calls this.
			watchdogT.interrupt();
		}
	}
}
