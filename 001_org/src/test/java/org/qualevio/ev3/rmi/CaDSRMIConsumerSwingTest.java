package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.qualevio.ev3.Await;
import org.qualevio.ev3.middeware.CaDSBase;
import org.qualevio.ev3.simulation.CaDSEV3GripperGUI;

/** Name server, provider in simulation and the Swing consumer, started as their mains start them. */
public class CaDSRMIConsumerSwingTest {

	final Map<String, Long> latest = new ConcurrentHashMap<String, Long>();

	static void await(String what, Callable<Boolean> condition) throws Exception {
		Await.until(what, 15, condition);
	}

	static <T extends Component> T find(Container c, Class<T> type, int orientationOrMinus1) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (orientationOrMinus1 < 0 || ((JSlider) child).getOrientation() == orientationOrMinus1)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, orientationOrMinus1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static JFrame swingWindow() {
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "CaDS - Swing Remote GUI".equals(f.getTitle())) {
				return (JFrame) f;
			}
		}
		return null;
	}

	long settledVertical() throws Exception {
		long before;
		do {
			before = latest.get("vertical");
			Thread.sleep(600);
		} while (before != latest.get("vertical"));
		return before;
	}

	@Test
	public void sliderMovesTheSimulatedArmAndPickTogglesTheGripper() throws Exception {
		int port = NameServerFixture.start();
		CaDSBase.registerICaDsEV3StatusListener(CaDSBase.SIMULATION, m -> latest.put((String) m.get("state"), (Long) m.get("angle")));

		CaDSRMIProvider.main(new String[] { "-S", "true", "-h", "localhost", "-p", "" + port, "-ID", "Sim" });
		NameServerFixture.awaitObject(port, "IDLCaDSEV3RMIMoveHorizontally_Sim");
		await("status of all three units", () -> latest.keySet().containsAll(java.util.Arrays.asList("vertical", "horizontally", "grap")));

		CaDSRMIConsumer.main(new String[] { "-G", "s", "-h", "localhost", "-p", "" + port, "-ID", "Sim" });
		await("Swing window", () -> swingWindow() != null);
		JFrame window = swingWindow();
		JComboBox<?> services = find(window, JComboBox.class, -1);
		await("service listed", () -> services.getItemCount() > 0);
		assertEquals("Sim", services.getSelectedItem());

		// the consumer sends the slider's start value 50 on registering
		await("arm at 50", () -> Math.abs(latest.get("vertical") - 50) <= 4);
		settledVertical();
		JSlider vertical = find(window, JSlider.class, JSlider.VERTICAL);
		SwingUtilities.invokeAndWait(() -> vertical.setValue(30));
		await("arm leaves 50", () -> latest.get("vertical") < 45);
		long stopped = settledVertical();
		assertTrue("stopped at " + stopped, Math.abs(stopped - 30) <= 4);

		JButton pick = find(window, JButton.class, -1);
		CaDSEV3GripperGUI sim = CaDSEV3GripperGUI.getGUI();
		SwingUtilities.invokeAndWait(pick::doClick); // release
		SwingUtilities.invokeAndWait(pick::doClick); // grab
		await("grabbed", () -> !sim.isGrapped());
		SwingUtilities.invokeAndWait(pick::doClick); // release
		await("released", () -> sim.isGrapped());
		assertFalse(latest.isEmpty());
	}
}
