/*
 * Relays grab and release to the GUI and reports the grab state to registered listeners. The GUI
 * is fetched lazily through getGUI, so until the window is built, doGrap and doRelease do nothing
 * and checkForDead skips reporting. After that, each checkForDead sends a GRIPPER_INFO message
 * with state "grap" and angle 0 or 100.
 */
package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.qualevio.ev3.middeware.CaDSEV3WatchDog;
import org.qualevio.ev3.middeware.ICaDSEVGrippeGrap;
import org.qualevio.ev3.middeware.ICaDsEV3StatusListener;
import org.qualevio.ev3.middeware.IWatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEVGrippeGrapSimulation implements IWatchdogAction, ICaDSEVGrippeGrap {
	/**
	 * A field initializer, so the watchdog starts during construction; teardown interrupts this
	 * thread.
	 */
	private Thread watchdogT = CaDSEV3WatchDog.start(this);
	static CaDSEV3GripperGUI myGUI;
	/**
	 * Static, so a listener registered once receives messages from every instance.
	 */
	private static final List<ICaDsEV3StatusListener> aStatusListenerList = Collections.synchronizedList(new ArrayList<ICaDsEV3StatusListener>());

	// ----------------------------------------------------------------------------
	@Override
	public void doGrap() {
		if(myGUI==null) {
			try {
				myGUI = CaDSEV3GripperGUI.getGUI();
			} catch (Exception e) {
				return;
			}
		}
		myGUI.doGrap();
	}

	@Override
	public void doRelease() {
		if(myGUI==null) {
			try {
				myGUI = CaDSEV3GripperGUI.getGUI();
			} catch (Exception e) {
				return;
			}
		}
		myGUI.doRelease();
	}
	
	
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
		int angle = 100;
		// The GUI stores true after a release and at start, giving 0, and false after a grab,
		// giving 100.
		if(myGUI.isGrapped()) {
			angle = 0;
		}
		return angle;
	}

	// --------------------------------------------------------
	/**
	 * Call all ICaDsEV3StatusListener and send a notification with the latest state.
	 */
	private synchronized void informList() {
		long angle = 0;
		try {
			angle = getAngle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jObject = new JSONObject();
		jObject.put("type", "GRIPPER_INFO");
		jObject.put("state", "grap");
		jObject.put("angle", angle);
		for(ICaDsEV3StatusListener listener : aStatusListenerList) {
			listener.onStatusMessage(jObject);
		}
	}

	@Override
  public boolean checkForDead() {
		if(myGUI==null) {
			try {
				myGUI = CaDSEV3GripperGUI.getGUI();
			} catch (Exception e) {
				// Reported as alive while the GUI is not up yet, so the next call retries the
				// lookup.
				return true;
			}
		}
		informList();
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
