/*
 * Connects a consumer to the Swing control frame. It builds and shows the frame, registers itself
 * with the consumer for GUI updates, and passes service additions and selections on to the frame,
 * while the three update callbacks and teardown do nothing.
 */
package org.qualevio.ev3.swing;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import javax.swing.JFrame;

import org.qualevio.ev3.gui.ICaDSGUIUpdater;
import org.qualevio.ev3.rmi.ICADSRMIComsumer;

public class CaDSGripperGUISwing implements ICaDSGUIUpdater {

	CaDSGripperControlGUISwing aController = null;
	static ICADSRMIComsumer consumer = null;

	public CaDSGripperGUISwing(ICADSRMIComsumer aConsumer,
			IIDLCaDSEV3RMIMoveGrapper g,
			IIDLCaDSEV3RMIMoveVertical aVeritical,
			IIDLCaDSEV3RMIMoveHorizontally aHorizontally) {
		// The frame starts without a consumer, and its window-close action exits the application.
		aController = new CaDSGripperControlGUISwing(null, g,
				aVeritical, aHorizontally);
		aController.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		aController.setVisible(true);
		consumer = aConsumer;
		// aConsumer must not be null here, or a NullPointerException ends the constructor after
		// the frame is already visible.
		consumer.register(this);
		// The controller gets the consumer only now, so the list's own selections while services
		// are added do not reach it.
		aController.setConsumer(aConsumer);
	}

	@Override
	public void updateComboBox() {
	}

	@Override
	public void updateHorizontallySlider() {
	}

	@Override
	public void updateVerticalSlider() {
	}

	@Override
	public void addService(String sName) {
		aController.addService(sName);
	}

	@Override
	public void setChoosenService(String sName, int aVeritical,
			int aHorizontally) {
		aController.setChoosenService(sName, aVeritical, aHorizontally);

	}

	@Override
	public void teardown() {
	}

}
