package org.qualevio.ev3.simulation;

import org.qualevio.ev3.middeware.ICaDSEVGripper;
import org.qualevio.ev3.middeware.ICaDSGripperFeedBack;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Simulated gripper: forwards remote move commands to the simulated motors
 * and runs the 3d simulation GUI.
 */
public class CaDSEV3GripperSimulation extends Thread implements ICaDSEVGripper {
	// ----------------------------------------------------------------------------
	static CaDSEVGripperRotateHorizontallySimulation h = null;
	static CaDSEVGripperRotateVerticalSimulation v = null;
	static CaDSEVGrippeGrapSimulation g = null;
	
	// ----------------------------------------------------------------------------
	/**
	 * Start the simulation GUI; exits the process when the GUI is closed.
	 */
	@Override
	public void run() {
		// Blocks this thread for the GUI's lifetime; closing the window exits the process.
		CaDSEV3GripperGUI.startGUI(null);
	}
	
	/**
	 * Handles one JSON command on its own thread.
	 */
	private class SimulationJob implements Runnable {
		ICaDSGripperFeedBack feedback = null;
	  String jsonString = null;
	  
	  SimulationJob(ICaDSGripperFeedBack feedback,String jsonString) {
	  	this.feedback = feedback;
	  	this.jsonString = jsonString;
	  }

	  /**
	   * Only "type":"remote" is acted on, with "move" naming one of the commands below, and is
	   * echoed to the feedback. Other types, unknown moves and unparsable commands are only logged.
	   */
	  public synchronized void doAction() {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = null;
			String moveType = null;
	    try {
	      jsonObject = (JSONObject) parser.parse(jsonString);
	      moveType = (String) jsonObject.get("type");
	    } catch(Exception e) {
	      e.printStackTrace();
	      return;
	    }
	    
			switch (moveType) {
			// -------------------------------------------------------------------------------
			case "remote":
				// The parsed object is rewritten in place to type ev3_echo with cnt "0".
				jsonObject.remove("type");
				jsonObject.put("type","ev3_echo");
				jsonObject.put("cnt",Integer.toString(0));
				
				String aCommand = (String) jsonObject.get("move");
				switch (aCommand) {
				case "up_stop":
					v.doUPStop();
					break;

				case "up_start":
					v.doUPStart();
					break;

				case "down_start":
					v.doDownStart();
					break;

				case "down_stop":
					v.doDownStop();
					break;

				// Start and stop only set or clear direction flags. The motor's watchdog cycle
				// performs the steps until the matching stop arrives.
				case "right_start":
					h.doRightStart();
					break;

				case "right_stop":
					h.doRightStop();
					break;

				case "left_start":
					h.doLeftStart();
					break;

				case "left_stop":
					h.doLeftStop();
					break;

				case "grap":
					g.doGrap();
					break;

				case "release":
					g.doRelease();
					break;

				default:
					// error
					System.err.println("[ERROR] Unknown move " + aCommand);
					return;
				}
				feedback.giveFeedbackByJSonTo(jsonObject);
				break;
			default:
				System.err.println("[ERROR] Unknown move type " + moveType);

			}
	  }
	  
	  @Override
	  public void run() {
	  	doAction();
	  }
	}

	// --------------------------------------------------------
	/**
	 * Do the job in background.
	 */
	@Override
	public synchronized void doAction(ICaDSGripperFeedBack feedback, String jsonString) {
	  // Returns at once. Commands sent close together run on separate threads with no ordering
	  // between them.
	  new Thread(new SimulationJob(feedback,jsonString)).start();
	}

	@Override
	public void teardown() {
		h.teardown();
		v.teardown();
		g.teardown();
	}

	// --------------------------------------------------------
	/** 
	 * Create the simulated motors and start the simulation GUI.
	 * 
	 * @return always true
	 */
	@Override
	public boolean initGripper() {
		// Each constructor starts its own watchdog threads.
		h = new CaDSEVGripperRotateHorizontallySimulation();
		v = new CaDSEVGripperRotateVerticalSimulation();
		g = new CaDSEVGrippeGrapSimulation();
		// This object is a Thread, so a second call to initGripper throws
		// IllegalThreadStateException.
		start();
		return true;
	}
}
