/*
 * Binds grapper, vertical and horizontal skeletons under one name at a local name server, then
 * starts the RMI consumer with its JavaFX window and checks the round trip. Grab clicks must reach
 * the remote gripper as release, then grab. A slider set without a command must be sent once by
 * the worker's resend. Transaction IDs must never repeat under contention, and teardown must stop
 * the worker. The calls queue records what the skeleton implementations receive.
 */
package org.qualevio.ev3.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Set;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;
import org.qualevio.ev3.rmi.CaDSRMIConsumer;
import org.qualevio.ev3.rmi.NameServerFixture;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;
import evneVel.IDLCaDSEV3RMIMoveGrapperSkeleton;
import evneVel.IDLCaDSEV3RMIMoveHorizontallySkeleton;
import evneVel.IDLCaDSEV3RMIMoveVerticalSkeleton;

/** The JavaFX consumer loads ControlGui.fxml and its grab button reaches the remote gripper. */
public class CaDSGripperGUIFXConsumerTest {

	final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	/**
	 * Looks the button up on the FX thread. runLater throws IllegalStateException until the
	 * toolkit has started, so those tries are skipped. The result arrives asynchronously and is
	 * seen on the next round, for up to 200 rounds of 50 ms.
	 */
	static Button grabButton() throws Exception {
		AtomicReference<Button> found = new AtomicReference<Button>();
		for (int i = 0; i < 200 && found.get() == null; i++) {
			Thread.sleep(50);
			try {
				Platform.runLater(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Stage && ((Stage) w).getTitle().startsWith("CaDS Gripper Control")) {
						found.set((Button) w.getScene().lookup("#aGrapActionButton"));
					}
				}
				});
			} catch (IllegalStateException toolkitNotYetStarted) {
			}
		}
		return found.get();
	}

	@Test
	public void grabButtonReachesTheRemoteGripper() throws Exception {
		int port = NameServerFixture.start();
		IDLCaDSEV3RMIMoveGrapperSkeleton g = new IDLCaDSEV3RMIMoveGrapperSkeleton(new IIDLCaDSEV3RMIMoveGrapper() {
			public void grap(int index) {
				calls.add("grap");
			}

			public void release(int index) {
				calls.add("release");
			}
		});
		IDLCaDSEV3RMIMoveVerticalSkeleton v = new IDLCaDSEV3RMIMoveVerticalSkeleton(new IIDLCaDSEV3RMIMoveVertical() {
			public void moveVerticalToDegree(int motor, int degree) {
				calls.add("vertical " + degree);
			}

			public void stop(int motor) {
			}
		});
		// The horizontal implementation records nothing, so only grab and vertical calls ever
		// reach calls.
		IDLCaDSEV3RMIMoveHorizontallySkeleton h = new IDLCaDSEV3RMIMoveHorizontallySkeleton(new IIDLCaDSEV3RMIMoveHorizontally() {
			public void moveMoveHorizontallyToDegree(int motor, int degree) {
			}

			public void stop(int motor) {
			}
		});
		g.rebind("Fx", "localhost", port);
		v.rebind("Fx", "localhost", port);
		h.rebind("Fx", "localhost", port);
		new Thread(g).start();
		new Thread(v).start();
		new Thread(h).start();

		Thread consumer = new Thread(() -> CaDSRMIConsumer.main(new String[] { "-G", "f", "-h", "localhost", "-p", "" + port, "-ID", "Fx" }));
		consumer.setDaemon(true);
		consumer.start();

		Button grab = grabButton();
		assertNotNull("ControlGui.fxml with its grab button", grab);
		Platform.runLater(grab::fire);
		// The first click sends release, since the controller starts as grabbed.
		assertEquals("release", next());
		Platform.runLater(grab::fire);
		assertEquals("grap", next());

		// a slider moved by its keys queues no command: the worker sends the new position once
		Field gui = CaDSRMIConsumer.class.getDeclaredField("gui");
		gui.setAccessible(true);
		CaDSGripperControlGUIFX controller = ((CaDSGripperGUIFX) gui.get(null)).aController;
		// Setting the value directly fires no FXML action, so nothing is queued. After a 400 ms
		// poll timeout, the worker sees that the slider differs from its last value and sends 40.
		Platform.runLater(() -> controller.aVertical.setValue(40));
		String call;
		do {
			call = calls.poll(10, TimeUnit.SECONDS);
		} while (call != null && !call.equals("vertical 40"));
		assertEquals("vertical 40", call);
		// lastVertical now equals 40, so the following timeouts send nothing more.
		assertNull(calls.poll(2, TimeUnit.SECONDS));

		Set<Integer> ids = ConcurrentHashMap.newKeySet();
		Thread[] takers = new Thread[8];
		for (int i = 0; i < takers.length; i++) {
			takers[i] = new Thread(() -> {
				for (int n = 0; n < 20000; n++) {
					ids.add(controller.getTransactionID());
				}
			});
			takers[i].start();
		}
		for (Thread t : takers) {
			t.join();
		}
		// 160000 distinct values show that the class lock hands every caller its own ID.
		assertEquals(8 * 20000, ids.size());

		// Interrupting the worker ends its queue loop, either through the InterruptedException
		// from poll or through the loop's interrupt test.
		controller.teardown();
		controller.worker.join(2000);
		assertFalse(controller.worker.isAlive());
	}

	/** The next grab call; the start positions the worker sends first are skipped. */
	String next() throws Exception {
		String call;
		do {
			call = calls.poll(10, TimeUnit.SECONDS);
		} while (call != null && call.startsWith("vertical"));
		return call;
	}
}
