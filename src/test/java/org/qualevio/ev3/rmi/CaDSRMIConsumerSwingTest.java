/*
 * Starts the name server, the provider in simulation and the Swing consumer through their main
 * methods. Two extra services, "Left" and "Right", are registered on a socket that only records
 * calls. A status listener keeps the latest angle of each unit in latest, which the tests poll,
 * and widgets are found by walking the window's component tree. The tests check that the consumer
 * picks the service named by -ID, that sliders and the pick button drive the simulation, and that
 * a remote move echoes once.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.qualevio.ev3.Await;
import org.qualevio.ev3.middeware.CaDSBase;
import org.qualevio.ev3.middeware.ICaDSEVGripper;
import org.qualevio.ev3.simulation.CaDSEV3GripperGUI;

/** Name server, provider in simulation and the Swing consumer, started as their mains start them. */
public class CaDSRMIConsumerSwingTest {

	/**
	 * Maps each status message's "state", such as "vertical", to its last "angle"; written from
	 * the listener's thread and read by polling tests.
	 */
	static final Map<String, Long> latest = new ConcurrentHashMap<String, Long>();
	/** Calls that reached the two other services, "Left" and "Right", listed before and after "Sim". */
	static final List<String> callsToOthers = new CopyOnWriteArrayList<String>();
	static JFrame window;
	static JComboBox<?> services;

	@BeforeClass
	public static void startNameServerProviderAndConsumer() throws Exception {
		int port = NameServerFixture.start();
		// Every Left and Right object is registered on this one port, so any call the consumer
		// sends them lands in callsToOthers.
		int others = answerOthers();
		for (String service : new String[] { "Left", "Right" }) {
			for (String object : new String[] { "IDLCaDSEV3RMIMoveGrapper", "IDLCaDSEV3RMIMoveHorizontally", "IDLCaDSEV3RMIMoveVertical" }) {
				NameServerFixture.ask(port, "{\"Type\":\"rebind\",\"ObjectName\":\"" + object + "_" + service + "\",\"Service\":\"" + service
						+ "\",\"Function\":\"stop\",\"ID\":0,\"ObjectPort\":" + others + "}");
			}
		}
		// Registered before the provider starts, so its first status messages are not missed.
		CaDSBase.registerICaDsEV3StatusListener(CaDSBase.SIMULATION, m -> latest.put((String) m.get("state"), (Long) m.get("angle")));

		CaDSRMIProvider.main(new String[] { "-S", "true", "-h", "localhost", "-p", "" + port, "-ID", "Sim" });
		// The consumer starts only after the provider's objects can be resolved, so "Sim" is among
		// the services it lists.
		NameServerFixture.awaitObject(port, "IDLCaDSEV3RMIMoveHorizontally_Sim");
		await("status of all three units", () -> latest.keySet().containsAll(java.util.Arrays.asList("vertical", "horizontally", "grap")));

		CaDSRMIConsumer.main(new String[] { "-G", "s", "-h", "localhost", "-p", "" + port, "-ID", "Sim" });
		await("Swing window", () -> swingWindow() != null);
		window = swingWindow();
		services = find(window, JComboBox.class, -1);
		// Three services are expected: Left, Right and Sim.
		await("services listed", () -> services.getItemCount() == 3);
		// An empty task run with invokeAndWait runs after every event queued before it, so work
		// the consumer queued on the event thread has finished.
		SwingUtilities.invokeAndWait(() -> {}); // the consumer's register has ended
	}

	/** Records each request line sent to the other services and answers OK. */
	static int answerOthers() throws Exception {
		// Handles one request line per connection and answers OK; any exception, such as a failed
		// accept, ends the thread, which is a daemon so it does not keep the JVM alive.
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					if (line != null) {
						callsToOthers.add(line);
						new PrintWriter(s.getOutputStream(), true).println("{\"Type\":\"Response\",\"State\":\"OK\"}");
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		Await.until(what, 15, condition);
	}

	/**
	 * Depth-first search returning the first match in component order; with a value of 0 or more
	 * the child is cast to JSlider, so that value only fits JSlider.class.
	 */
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

	/**
	 * Matches on visibility and the consumer's window title among every frame the application
	 * created.
	 */
	static JFrame swingWindow() {
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "CaDS - Swing Remote GUI".equals(f.getTitle())) {
				return (JFrame) f;
			}
		}
		return null;
	}

	/**
	 * Samples every 600 ms until two readings agree, then returns that settled angle.
	 */
	static long settledVertical() throws Exception {
		long before;
		do {
			before = latest.get("vertical");
			Thread.sleep(600);
		} while (before != latest.get("vertical"));
		return before;
	}

	@Test
	public void theIdServiceListedInTheMiddleIsChosenAndDriven() throws Exception {
		// Index 1 is the middle of the three listed services, and it is the one named by -ID.
		assertEquals(1, services.getSelectedIndex());
		assertEquals("Sim", services.getSelectedItem());
		JSlider horizontal = find(window, JSlider.class, JSlider.HORIZONTAL);
		SwingUtilities.invokeAndWait(() -> horizontal.setValue(20));
		await("horizontal arm at 20", () -> Math.abs(latest.get("horizontally") - 20) <= 4);
		// An empty list shows that no request went to Left or Right.
		assertEquals(new ArrayList<String>(), callsToOthers);
	}

	@Test
	public void sliderMovesTheSimulatedArmAndPickTogglesTheGripper() throws Exception {
		// the consumer sends the slider's start value 50 on registering
		await("arm at 50", () -> Math.abs(latest.get("vertical") - 50) <= 4);
		// Waiting for the arm to settle first means any later movement comes from the new slider
		// value.
		settledVertical();
		JSlider vertical = find(window, JSlider.class, JSlider.VERTICAL);
		SwingUtilities.invokeAndWait(() -> vertical.setValue(30));
		await("arm leaves 50", () -> latest.get("vertical") < 45);
		long stopped = settledVertical();
		assertTrue("stopped at " + stopped, Math.abs(stopped - 30) <= 4);

		JButton pick = find(window, JButton.class, -1);
		CaDSEV3GripperGUI sim = CaDSEV3GripperGUI.getGUI();
		// Three clicks in turn; the awaits check the simulation's state after the second and the
		// third.
		SwingUtilities.invokeAndWait(pick::doClick); // release
		SwingUtilities.invokeAndWait(pick::doClick); // grab
		await("grabbed", () -> !sim.isGrapped());
		SwingUtilities.invokeAndWait(pick::doClick); // release
		await("released", () -> sim.isGrapped());
		assertFalse(latest.isEmpty());
	}

	@Test
	public void simulatedRemoteMovesEchoToTheirFeedback() throws Exception {
		List<JSONObject> echoes = new CopyOnWriteArrayList<JSONObject>();
		ICaDSEVGripper gripper = new CaDSBase().getEVGripper();
		// The unknown move "jump" comes first; the 300 ms after the first echo gives any second
		// echo time to arrive before the count is checked.
		gripper.doAction(echoes::add, "{\"type\":\"remote\",\"move\":\"jump\"}");
		gripper.doAction(echoes::add, "{\"type\":\"remote\",\"move\":\"grap\"}");
		await("echo", () -> !echoes.isEmpty());
		Thread.sleep(300);
		assertEquals(1, echoes.size());
		assertEquals("ev3_echo", echoes.get(0).get("type"));
		assertEquals("grap", echoes.get(0).get("move"));
	}
}
