/*
 * Runs the simulation's main on a daemon thread, polls the static myGUI field up to 200 times at
 * 50 ms (about ten seconds), then waits until the camera belongs to a scene. Keys reach the
 * scene's key-pressed handler through a task on the JavaFX thread, and the test blocks until that
 * task ends. It checks that UP raises the vertical status by one, R leaves the gripper open and G
 * closes it, and that a step ordered from another thread changes the arm's rotation on the JavaFX
 * thread.
 */
package org.qualevio.ev3.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.Test;

/** The simulation window alone: it builds its scene and answers the keys. */
public class CadSEVGripperSimulationGuiTestTest {

	static void press(Scene scene, KeyCode key) throws Exception {
		// The null is the task's result. get() rethrows a handler exception wrapped in
		// ExecutionException, so a failing handler fails the test.
		FutureTask<Void> t = new FutureTask<Void>(() -> scene.getOnKeyPressed().handle(
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false)), null);
		Platform.runLater(t);
		t.get();
	}

	@Test
	public void upKeyRaisesTheArmAndRGrabs() throws Exception {
		Thread program = new Thread(() -> CadSEVGripperSimulationGuiTest.main(new String[0]));
		program.setDaemon(true);
		program.start();
		CaDSEV3GripperGUI gui = null;
		// If the window never appears, gui stays null and the next loop throws
		// NullPointerException.
		for (int i = 0; i < 200 && gui == null; i++) {
			Thread.sleep(50);
			gui = CaDSEV3GripperGUI.myGUI;
		}
		while (gui.camera.getScene() == null) {
			Thread.sleep(50);
		}
		Scene scene = gui.camera.getScene();
		assertTrue(gui.gripper_arm_side.getChildren().size() > 0);

		int before = gui.getVerticalStatus();
		press(scene, KeyCode.UP);
		assertEquals(before + 1, gui.getVerticalStatus());

		press(scene, KeyCode.R);
		assertFalse(gui.isGrapped());
		press(scene, KeyCode.G);
		assertTrue(gui.isGrapped());

		// a step ordered from another thread changes the scene on the JavaFX thread
		List<Boolean> onFxThread = new CopyOnWriteArrayList<Boolean>();
		// Records which thread each change of the arm's angle arrives on; the list is
		// copy-on-write because that thread may differ from the test thread.
		gui.gripper_arm_side.ry.angleProperty().addListener((o, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
		gui.doStepUP();
		// Platform.runLater tasks run in the order they are posted. Waiting on this press
		// therefore also waits for any change that the step queued earlier with runLater. The list
		// must then hold exactly one true.
		press(scene, KeyCode.X);
		assertEquals(List.of(true), onFxThread);
	}
}
