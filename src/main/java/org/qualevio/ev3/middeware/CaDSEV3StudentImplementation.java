package org.qualevio.ev3.middeware;

import lejos.utility.Delay;

import org.json.simple.JSONObject;

/**
 * Class for calling the gripper operations eg. move LEFT,RIGHT,...
 *
 * Each operation is sent as a JSON order to the ICaDSEVGripper.
 */

public class CaDSEV3StudentImplementation implements ICaDsEV3StatusListener,ICaDSGripperFeedBack {

	CaDSBase b = null;
	ICaDsEV3StatusListener l = null;
	ICaDSGripperFeedBack f = null;

	/**
	 * Status and feedback received here are forwarded to pL and pF.
	 */
	public CaDSEV3StudentImplementation(CaDSBase pB, ICaDsEV3StatusListener pL, ICaDSGripperFeedBack pF) {
		b=pB;
		l=pL;
		f=pF;
	}

	public void doGrap(){
		doJob("grap");
	}

	public void doRelease(){
		doJob("release");
	}

	public void moveRight() {
		doJob("right_start");
	}

	public void moveLeft() {
		doJob("left_start");
	}

	public void moveUP() {
		doJob("up_start");
	}

	public void moveDown() {
		doJob("down_start");
	}

	public void stop_h(){
		// Both stops are sent, so callers need not know which direction is running.
		doJob("left_stop");
		doJob("right_stop");
	}

	public void stop_v(){
		doJob("up_stop");
		doJob("down_stop");
	}

	@SuppressWarnings("unchecked")
	private void doJob(String job){
	// For example, moveUP() sends an object with type "remote" and move "up_start".
	JSONObject obj=new JSONObject();
	obj.put("type","remote");
	obj.put("move", job);
	// Without a CaDSBase the order is built but never sent.
	if (b!=null){
		// wait until the gripper is available
		while (b.getEVGripper()==null){
			System.out.print(".");
			Delay.msDelay(50);
		}
		b.getEVGripper().doAction(this, obj.toJSONString());
		}
	}

	public void teardown() {
		// Unlike doJob, this does not wait for the gripper to be assigned; without one there is
		// nothing to tear down.
		if (b != null && b.getEVGripper() != null) {
			b.getEVGripper().teardown();
		}
	}

	@Override
	public void onStatusMessage(JSONObject m) {
		l.onStatusMessage(m);
	}

	@Override
	public void giveFeedbackByJSonTo(JSONObject response) {
		f.giveFeedbackByJSonTo(response);
	}
}
