package org.qualevio.ev3.rmi;

import org.qualevio.ev3.gui.ICaDSGUIUpdater;

/**
 * Consumer side of the gripper RMI: a GUI registers itself and asks for another service.
 */
public interface ICADSRMIComsumer {

	public void register(ICaDSGUIUpdater aGUI);

	public void update(String anID);
}
