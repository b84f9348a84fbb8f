/*
 * Runs the gripper system in its simulation mode as a bare launcher, so only the simulated side
 * shows state.
 */
package org.qualevio.ev3.simulation;

import org.qualevio.ev3.middeware.CaDSBase;
import org.qualevio.ev3.middeware.ICaDsEV3StatusListener;
import org.json.simple.JSONObject;

/**
 * Starts CaDSBase with this listener, which discards every status message.
 */
public class CadSEVGripperSimulationGuiTest  implements ICaDsEV3StatusListener {

	public static void main(String argv[]) {
		try {
			CaDSBase.start(CaDSBase.SIMULATION, new CadSEVGripperSimulationGuiTest());
		} catch (Exception e) {
			// A start failure is only printed; main returns without rethrowing.
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusMessage(JSONObject j) {
	}

}
