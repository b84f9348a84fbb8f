/*
 * Calls the Swing window's main, then scans Frame.getFrames every 50 ms, up to 200 times, for a
 * visible instance. It sorts the content pane's direct children by type; where several share a
 * type, the last one wins. It checks that the logo icon is 300 pixels wide and that the combo box
 * is empty. Then it clicks the button on the event thread and expects no exception and unchanged
 * text.
 */
package org.qualevio.ev3.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Swing control window opens with its logo and no gripper behind it. */
public class CaDSGripperControlGUISwingTest {

	@Test
	public void opensWithItsLogoAndNoGripper() throws Exception {
		CaDSGripperControlGUISwing.main(new String[0]);
		CaDSGripperControlGUISwing frame = null;
		for (int i = 0; i < 200 && frame == null; i++) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames()) {
				if (f instanceof CaDSGripperControlGUISwing && f.isVisible()) {
					frame = (CaDSGripperControlGUISwing) f;
				}
			}
		}
		assertNotNull("control window", frame);
		JLabel logo = null;
		JButton pick = null;
		JComboBox<?> services = null;
		// Only direct children of the content pane are searched. A component nested in a sub-panel
		// stays null, and its assertion below then throws NullPointerException.
		for (java.awt.Component c : frame.getContentPane().getComponents()) {
			if (c instanceof JLabel) {
				logo = (JLabel) c;
			} else if (c instanceof JButton) {
				pick = (JButton) c;
			} else if (c instanceof JComboBox) {
				services = (JComboBox<?>) c;
			}
		}
		assertEquals(300, ((ImageIcon) logo.getIcon()).getIconWidth());
		assertEquals(0, services.getItemCount());

		// Pick with no gripper behind the window does nothing and throws nothing
		SwingUtilities.invokeAndWait(pick::doClick);
		assertEquals("Pick", pick.getText());
	}
}
