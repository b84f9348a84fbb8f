/*
 * Drives an EV3 gripper arm from JSON commands. initGripper creates the motor and sensor layers
 * and three helpers for vertical rotation, horizontal rotation and grabbing, all sharing the same
 * motor and sensor objects. doAction parses each message, sends its "move" to one helper and
 * echoes the modified JSON back through the feedback callback. The two test routines drive motors
 * B and C directly to positions read from the helpers, so initGripper must succeed before any of
 * them is called. teardown shuts the helpers down and ends the process.
 */
package org.qualevio.ev3.middeware;

import lejos.utility.Delay;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CaDSEVGripper implements ICaDSEVGripper {

	private final boolean doTEST = false;
	private CaDSEVGripperRotateVertical aCaDSEVGripperRotateVertical = null;
	private CaDSEVGripperRotateHorizontally aCaDSEVGripperRotateHorizontally = null;
	private CaDSEVGrippeGrap aCaDSEVGrippeGrap = null;
	private int moveCounter = 0;

	ICaDSEV3Sensors aSensors;
	ICaDSEV3Motors aMotors;

	@Override
	public boolean initGripper() {
		try {
			aSensors = new CaDSEV3Sensors();
			aMotors = new CaDSEV3Motors();

			aMotors.initMotors(1);
			aSensors.initSensors(1);

			aCaDSEVGripperRotateVertical = new CaDSEVGripperRotateVertical(aMotors, aSensors);
			aCaDSEVGripperRotateHorizontally = new CaDSEVGripperRotateHorizontally(aMotors, aSensors);
			aCaDSEVGrippeGrap = new CaDSEVGrippeGrap(aMotors, aSensors);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses motor B with the vertical helper's limits and motor C with the horizontal helper's; a
	 * midpoint is max / 2 with integer division, so a max of 401 gives 200. It picks at the
	 * horizontal middle, places at the horizontal maximum, then grabs at the minimum, pausing one
	 * second after each grip step.
	 */
	public void doTestMiddle() throws Exception {
		if (aMotors == null)
			throw new Exception("Motors not initialized");

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aCaDSEVGrippeGrap.doGrap();
		aCaDSEVGrippeGrap.doRelease();

		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMaxPosition() / 2);

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doGrap();
		Delay.msDelay(1000);

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMaxPosition());
		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doRelease();
		Delay.msDelay(1000);

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMinPosition());
		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doGrap();
		Delay.msDelay(1000);
	}

	/**
	 * Same sequence as doTestMiddle, except it picks at the horizontal maximum and places at the
	 * midpoint.
	 */
	public void doTestRight() throws Exception {
		if (aMotors == null)
			throw new Exception("Motors not initialized");

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aCaDSEVGrippeGrap.doGrap();
		aCaDSEVGrippeGrap.doRelease();

		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMaxPosition());

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doGrap();
		Delay.msDelay(1000);

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMaxPosition() / 2);
		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doRelease();
		Delay.msDelay(1000);

		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMaxPosition() / 2);
		aMotors.getMotorOnC().rotateTo(aCaDSEVGripperRotateHorizontally.getMinPosition());
		aMotors.getMotorOnB().rotateTo(aCaDSEVGripperRotateVertical.getMinPosition());
		aCaDSEVGrippeGrap.doGrap();
		Delay.msDelay(1000);
	}

	@Override
	public void teardown() {
		if (aCaDSEVGripperRotateHorizontally != null) {
			aCaDSEVGripperRotateHorizontally.teardown();
		}

		if (aCaDSEVGripperRotateVertical != null) {
			aCaDSEVGripperRotateVertical.teardown();
		}
		if (aCaDSEVGrippeGrap != null) {
			aCaDSEVGrippeGrap.teardown();
		}

		Delay.msDelay(1000);
		// Exits with status -1 after a one-second pause, so code placed after a teardown call
		// never runs.
		System.exit(-1);
	}

	@Override
	public void doAction(ICaDSGripperFeedBack feedback, String message) {
		JSONParser parser = new JSONParser();
		JSONObject json = null;
		String type = null;
		try {
			// Malformed JSON or a non-object value prints the trace and drops the message without
			// any feedback.
			json = (JSONObject) parser.parse(message);
			type = (String) json.get("type");
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		switch (type) {
		case "remote":
			// The incoming object itself becomes the reply: type is replaced by "ev3_echo" and the
			// counter is added as a string, so every other field, including "move", is echoed
			// back.
			json.remove("type");
			json.put("type", "ev3_echo");
			json.put("cnt", Integer.toString(moveCounter));
			String move = (String) json.get("move");
			switch (move) {
			case "up_stop":
				aCaDSEVGripperRotateVertical.doUPStop();
				break;
			case "up_start":
				aCaDSEVGripperRotateVertical.doUPStart();
				break;
			case "down_start":
				aCaDSEVGripperRotateVertical.doDownStart();
				break;
			case "down_stop":
				aCaDSEVGripperRotateVertical.doDownStop();
				break;
			case "right_start":
				aCaDSEVGripperRotateHorizontally.doRightStart();
				break;
			case "right_stop":
				aCaDSEVGripperRotateHorizontally.doRightStop();
				break;
			case "left_start":
				aCaDSEVGripperRotateHorizontally.doLeftStart();
				break;
			case "left_stop":
				aCaDSEVGripperRotateHorizontally.doLeftStop();
				break;
			case "grap":
				aCaDSEVGrippeGrap.doGrap();
				break;
			case "release":
				aCaDSEVGrippeGrap.doRelease();
				break;
			case "test1":
				// echo once before the test run and once more after it
				feedback.giveFeedbackByJSonTo(json);
				// A failing test only prints its trace; the second echo below is still sent.
				try {
					doTestRight();
					doTestMiddle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// An unknown move returns before the echo, so the sender gets no reply.
			default:
				System.err.println("[WARNING] Unknown move " + move);
				return;
			}
			feedback.giveFeedbackByJSonTo(json);
			break;
		default:
			System.err.println("[WARNING] Unknown type " + type);
			break;
		}

	}
}
