/*
 * Turns EV3 key events into gripper commands through a CaDSEV3StudentImplementation. Pressing a
 * direction key starts a movement, and releasing it stops that axis. Releasing Enter toggles
 * between grab and release, and releasing Escape tears the gripper down. registerButtons builds
 * one instance around the given CaDSBase and attaches it to all six keys. The feedback and status
 * callbacks it receives do nothing.
 */
package org.qualevio.ev3.middeware;

import lejos.hardware.Button;
import lejos.hardware.Key;
import lejos.hardware.KeyListener;

import org.json.simple.JSONObject;

public class CaDSEV3Buttons implements KeyListener,ICaDSGripperFeedBack,ICaDsEV3StatusListener {

	private CaDSBase b = null;
	static CaDSEV3Buttons mListener = null;
	/**
	 * The helper gets this object as both its status listener and its feedback target, so its
	 * messages come back to the empty methods at the end of this class.
	 */
	CaDSEV3StudentImplementation call=null;

	/**
	 * Starts as true, so the first Enter release sends release and sets it to false, and the
	 * second sends grap.
	 */
	boolean grapped=true;

	CaDSEV3Buttons(CaDSBase a){
		// only needed to access the ICaDSEVGripper
		b=a;

		// add the implementation which is visible for student
		call = new CaDSEV3StudentImplementation(b,this,this);
	}

	public static void registerButtons(CaDSBase a){
		mListener = new CaDSEV3Buttons(a);

		// add all buttons
		Button.ENTER.addKeyListener(mListener);
		Button.ESCAPE.addKeyListener(mListener);
		Button.LEFT.addKeyListener(mListener);
		Button.RIGHT.addKeyListener(mListener);
		Button.UP.addKeyListener(mListener);
		Button.DOWN.addKeyListener(mListener);
	}


	public void keyPressed(Key k) {
		// Up is 1, Enter 2, Down 4, Right 8, Left 16 and Escape 32; any other id is ignored.
		switch (k.getId())
		{
		case 1: upPressedMethode();
				break;
		case 2: enterPressedMethode();
				break;
		case 4: downPressedMethode();
				break;
		case 8: rightPressedMethode();
				break;
		case 16: leftPressedMethode();
				break;
		case 32: escapePressedMethode();
				break;
		}
	}


	private void downPressedMethode() {
		call.moveDown();
	}


	private void upPressedMethode() {
		call.moveUP();
	}


	private void rightPressedMethode() {
		call.moveRight();
	}


	private void leftPressedMethode() {
		call.moveLeft();
	}


	private void escapePressedMethode() {
	}


	private void enterPressedMethode() {
	}


	public void keyReleased(Key k) {
		switch (k.getId())
		{
		case 1: upReleasedMethode();
				break;
		case 2: enterReleasedMethode();
				break;
		case 4: downReleasedMethode();
				break;
		case 8: rightReleasedMethode();
				break;
		case 16: leftReleasedMethode();
				break;
		case 32: escapeReleasedMethode();
				break;
		}
	}


	private void downReleasedMethode() {
		// A release stops both vertical directions, whichever one was running.
		call.stop_v();
	}


	private void upReleasedMethode() {
		call.stop_v();
	}


	private void rightReleasedMethode() {
		call.stop_h();
	}


	private void leftReleasedMethode() {
		call.stop_h();
	}


	private void escapeReleasedMethode() {
		call.teardown();
	}


	private void enterReleasedMethode() {
		if (grapped){
			call.doRelease();
			grapped=false;
	    }else{
		    call.doGrap();
		    grapped=true;
			 }
		}


	@Override
	public void giveFeedbackByJSonTo(JSONObject jsonObject) {

	}


	@Override
	public void onStatusMessage(JSONObject m) {

	}

}
