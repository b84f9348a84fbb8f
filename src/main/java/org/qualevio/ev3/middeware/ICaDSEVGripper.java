/*
 * Declares initialization, teardown, and text-message actions that report through a feedback
 * listener.
 */
package org.qualevio.ev3.middeware;

public interface ICaDSEVGripper {

	void doAction(ICaDSGripperFeedBack feedBack, String message);

	void teardown();

	boolean initGripper();

}
