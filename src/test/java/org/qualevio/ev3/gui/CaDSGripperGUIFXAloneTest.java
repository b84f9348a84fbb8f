/*
 * Opens the control window with null gripper interfaces and checks its title, the slider start
 * positions, and that a grab click finishes without throwing.
 */
package org.qualevio.ev3.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

/** The JavaFX control window opens with no gripper behind it. */
public class CaDSGripperGUIFXAloneTest {

	@Test
	public void opensWithItsControlsAndNoGripper() throws Exception {
		// The GUI runs in its own daemon thread, so the test thread stays free to search for the
		// window, and this thread cannot keep the JVM alive.
		Thread program = new Thread(() -> CaDSGripperGUIFX.startGUI(null, null, null, null));
		program.setDaemon(true);
		program.start();

		Stage stage = null;
		// Up to 200 tries of 50 ms, about 10 seconds, to find a showing Stage.
		for (int i = 0; i < 200 && stage == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof Stage && w.isShowing()) {
					stage = (Stage) w;
				}
			}
		}
		assertNotNull("control window", stage);
		assertEquals("CaDS Gripper Control (API Check) GUI v0.1", stage.getTitle());
		assertEquals(100.0, ((Slider) stage.getScene().lookup("#aHorizontially")).getValue(), 0);
		assertEquals(0.0, ((Slider) stage.getScene().lookup("#aVertical")).getValue(), 0);

		// Pick with no gripper behind the window does nothing and throws nothing
		Button grab = (Button) stage.getScene().lookup("#aGrapActionButton");
		// The FutureTask runs the click on the FX thread. get() waits for it and rethrows anything
		// the handler threw, which fails the test.
		FutureTask<Void> click = new FutureTask<Void>(grab::fire, null);
		Platform.runLater(click);
		click.get();
	}
}
