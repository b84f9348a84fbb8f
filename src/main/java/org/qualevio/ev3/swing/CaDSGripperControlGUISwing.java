/*
 * Swing remote-control frame for the gripper. Slider moves and the Pick button call the static
 * vertical, horizontal and gripper proxies, each with a fresh id from a counter shared by all
 * frames. Choosing an entry in the service list forwards the chosen name to the consumer.
 * addService fills that list, and setChoosenService selects a service and can resend the current
 * slider positions. Components are placed with absolute bounds because the content pane has no
 * layout manager.
 */
package org.qualevio.ev3.swing;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.qualevio.ev3.rmi.ICADSRMIComsumer;

public class CaDSGripperControlGUISwing extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane = null;
	private JComboBox<String> comboBox = null;
	private ICADSRMIComsumer consumer = null;
	private JSlider aVerticalSlider = null;
	private JSlider aHorizontalSlider = null;
	static IIDLCaDSEV3RMIMoveGrapper g = null;
	static IIDLCaDSEV3RMIMoveVertical v = null;
	static IIDLCaDSEV3RMIMoveHorizontally h = null;
	/**
	 * Ids count up from the lowest int, and after Integer.MAX_VALUE the int wraps back to
	 * MIN_VALUE.
	 */
	static int aTransaction = Integer.MIN_VALUE;

	public int getTransactionID() {
		// Post-increment, so the first call returns Integer.MIN_VALUE and the next returns
		// MIN_VALUE + 1.
		return aTransaction++;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Builds the wrapper, which creates and shows this frame.
					new CaDSGripperGUISwing(null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setConsumer(ICADSRMIComsumer aConsumer) {
		this.consumer = aConsumer;
	}

	/**
	 * Create the frame.
	 */
	public CaDSGripperControlGUISwing(ICADSRMIComsumer aConsumer,
			IIDLCaDSEV3RMIMoveGrapper g,
			IIDLCaDSEV3RMIMoveVertical aVeritical,
			IIDLCaDSEV3RMIMoveHorizontally aHorizontally) {
		// Qualified because the parameter g hides the static field; since the proxies are static,
		// the most recently constructed frame replaces them for all listeners.
		CaDSGripperControlGUISwing.g = g;
		h = aHorizontally;
		v = aVeritical;
		consumer = aConsumer;
		setTitle("CaDS - Swing Remote GUI");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		aVerticalSlider = new JSlider();
		// The sliders keep the Swing default range of 0 to 100 with a start value of 50, so ticks
		// land at 0, 50 and 100.
		aVerticalSlider.setMajorTickSpacing(50);
		aVerticalSlider.setPaintTicks(true);
		aVerticalSlider.setPaintLabels(true);
		aVerticalSlider.setBounds(6, 41, 59, 167);
		aVerticalSlider.setOrientation(JSlider.VERTICAL);
		contentPane.add(aVerticalSlider);

		aVerticalSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				JSlider source = (JSlider) event.getSource();
				try {
					// Fires on every value change, including each step of a drag, and each one
					// sends a request with a new transaction id.
					v.moveVerticalToDegree(getTransactionID(),
							source.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		aHorizontalSlider = new JSlider();
		aHorizontalSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				JSlider source = (JSlider) event.getSource();
				try {
					h.moveMoveHorizontallyToDegree(getTransactionID(),
							source.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		aHorizontalSlider.setPaintLabels(true);
		aHorizontalSlider.setPaintTicks(true);
		aHorizontalSlider.setMajorTickSpacing(50);
		aHorizontalSlider.setBounds(37, 231, 381, 41);
		contentPane.add(aHorizontalSlider);

		JButton btnNewButton = new JButton("Pick");
		btnNewButton.setBounds(379, 23, 75, 29);
		contentPane.add(btnNewButton);
		btnNewButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// grapped starts true, so the first click sends release and the second sends grap.
				if (grapped) {
					if (g != null)
						try {
							g.release(getTransactionID());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
				} else {
					if (g != null)
						try {
							g.grap(getTransactionID());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
				}
				// Toggled even when g is null or the call threw, so the next click always sends
				// the other command.
				grapped = !grapped;
			}

		});

		comboBox = new JComboBox<String>();
		comboBox.setBounds(117, 24, 227, 29);
		contentPane.add(comboBox);
		ItemListener aListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int stateChange = e.getStateChange();
				System.out.println((stateChange == 1) ? "Selected"
						: "Deselected");
				// A change of selection gives a DESELECTED event for the old item before the
				// SELECTED event for the new one, and only the latter is forwarded.
				if (stateChange != ItemEvent.SELECTED)
					return;

				System.out.println("Item: " + e.getItem());
				Object objects[] = (e.getItemSelectable()).getSelectedObjects();
				String selString = null;
				// With no selection the literal string "null" is sent.
				if (objects.length == 0) {
					selString = "null";
				} else {
					selString = (String) objects[0];
				}
				// Until a consumer is set, the choice is dropped.
				if (consumer != null)
					consumer.update(selString);
			}
		};
		comboBox.addItemListener(aListener);

		JLabel lblNewLabel = new JLabel(
				new ImageIcon(
						CaDSGripperControlGUISwing.class
								.getResource("/org/qualevio/ev3/swing/CADS_Logo_Quadrat_300x300_RGB_72dpi.jpg")));
		lblNewLabel.setBounds(6, 6, 438, 227);
		contentPane.add(lblNewLabel);
	}

	private boolean grapped = true;

	public void addService(String sname) {
		comboBox.addItem(sname);

	}

	public void setChoosenService(String serviceName, int v, int h) {
		int i = 0;
		for (i = 0; i < comboBox.getItemCount(); i++) {
			Object o = comboBox.getItemAt(i);
			// If the name is absent, the loop ends with i equal to the item count.
			if (o.equals(serviceName))
				break;
		}
		// A match at index 0 is treated like a miss and also selects 0; with items none, A, B, the
		// name "B" selects 2, and "X" ends at 3 and selects 0.
		if (i > 0 && i < comboBox.getItemCount()) {
			// Changing the selection runs the item listener, which passes the name to the consumer
			// if one is set.
			comboBox.setSelectedIndex(i);
		} else
			try {
				// setSelectedIndex(0) throws on an empty list, and that case is ignored.
				comboBox.setSelectedIndex(0); // set null service is not choosen.
			}catch (Exception e1) {}

		// -1 asks to resend the current slider value; the parameters v and h hide the static
		// proxies, hence this.v and this.h.
		if (v == -1)
			try {
				this.v.moveVerticalToDegree(getTransactionID(),
						aVerticalSlider.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}

		if (h == -1)
			try {
				this.h.moveMoveHorizontallyToDegree(getTransactionID(),
						aHorizontalSlider.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}

	}
}
