/*
 * Drives a CaDSRobotGUISwing window by hand: adds a service entry, then sets gripper, ultrasonic
 * and progress-bar states with ten-second pauses to watch.
 */
package org.qualevio.ev3.gui.swing;

import java.util.concurrent.TimeUnit;

public class GUIUpdateTest {

	static CaDSRobotControlGUISwing controller;
	
	public static void main(String... args) throws InterruptedException {
		CaDSRobotGUISwing gui = new CaDSRobotGUISwing(null,null,null,null,null);
		
		gui.addService("Test!");
		gui.setGripperOpen();
		gui.setUltraSonicFree();
		TimeUnit.SECONDS.sleep(10);
		gui.setVerticalProgressbar(50);
		gui.setHorizontalProgressbar(50);
		gui.setUltraSonicOccupied();
		TimeUnit.SECONDS.sleep(10);
		
	}
	
	
}
