/*
 * Starts the real gripper once for the whole class and drives it through remote JSON moves, key
 * names written into a pipe, and direct motor calls. The latest map is filled by a status listener
 * and keeps the last reported angle for each state. Tests wait on it with Await, polling for up to
 * 30 seconds. All tests share one gripper, so those that depend on its position first send
 * down_start.
 */
package org.qualevio.ev3.middeware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lejos.robotics.RegulatedMotor;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.qualevio.ev3.Await;

import ev3brick.EV3BrickStandIn;

/** The real gripper, started by CaDSBase.start(REAL) on the EV3 brick stand-in. */
public class CaDSEVGripperRealTest {

	static final Map<String, Long> latest = new ConcurrentHashMap<String, Long>();
	static PipedOutputStream keys;
	static CaDSEVGripper gripper;

	@BeforeClass
	public static void startTheProviderOnTheStandIn() throws Exception {
		keys = new PipedOutputStream();
		// Bytes written to keys feed the installed brick's input; the tests write one key name per
		// line.
		EV3BrickStandIn.install(new PipedInputStream(keys));
		// Registered before start so early status messages are kept. The state value names the
		// unit, and its angle is the reported percentage.
		CaDSBase.registerICaDsEV3StatusListener(CaDSBase.REAL, m -> latest.put((String) m.get("state"), (Long) m.get("angle")));
		Thread start = new Thread(() -> {
			try {
				// Runs in a daemon thread, so the setup waits only for the grab status below.
				CaDSBase.start(CaDSBase.REAL, m -> {
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		start.setDaemon(true);
		start.start();
		// the grab unit is built last: its status means the arms are calibrated
		await("calibrated gripper", () -> latest.containsKey("grap"));
		gripper = (CaDSEVGripper) CaDSBase.g;
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		Await.until(what, 30, condition);
	}

	static RegulatedMotor motor(char port) throws Exception {
		// Any port other than 'A' or 'B' gives motor C.
		return port == 'A' ? gripper.aMotors.getMotorOnA() : port == 'B' ? gripper.aMotors.getMotorOnB() : gripper.aMotors.getMotorOnC();
	}

	static void remote(String move) {
		gripper.doAction(j -> {
		}, "{\"type\":\"remote\",\"move\":\"" + move + "\"}");
	}

	@Test
	public void keysMoveAndToggleTheGripper() throws Exception {
		// down_start first puts the arm at MIN, so reaching vertical 100 needs the UP key to move
		// it across the full range.
		remote("down_start");
		keys.write("UP\nENTER\nENTER\n".getBytes());
		keys.flush();
		await("arm up", () -> latest.get("vertical") == 100);
		// the first ENTER orders a release, the second a grab
		await("grabbed", () -> motor('A').getTachoCount() == CaDSEVGrippeGrap.readyPosition);
		keys.write("ENTER\n".getBytes());
		keys.flush();
		await("opened", () -> motor('A').getTachoCount() == CaDSEVGrippeGrap.openPosition);
	}

	@Test
	public void remoteMovesEchoWithTheirCount() throws Exception {
		List<JSONObject> echoes = new CopyOnWriteArrayList<JSONObject>();
		gripper.doAction(echoes::add, "{\"type\":\"remote\",\"move\":\"grap\"}");
		// Asserted right after the call, so the echo and the grab move finish before doAction
		// returns.
		assertEquals(1, echoes.size());
		assertEquals("ev3_echo", echoes.get(0).get("type"));
		assertEquals("grap", echoes.get(0).get("move"));
		assertEquals("0", echoes.get(0).get("cnt"));
		assertEquals(CaDSEVGrippeGrap.readyPosition, motor('A').getTachoCount());

		gripper.doAction(echoes::add, "{\"type\":\"remote\",\"move\":\"jump\"}");
		gripper.doAction(echoes::add, "{\"type\":\"dance\",\"move\":\"grap\"}");
		// An unknown move and an unknown type are both dropped without an echo.
		assertEquals(1, echoes.size());
	}

	@Test
	public void statusPercentagesFollowTheTachoBetweenMinAndMax() throws Exception {
		remote("down_start");
		// rotateTo without immediate return blocks until the motor stops, so this tacho count is
		// the MIN limit.
		int min = motor('B').getTachoCount();
		await("vertical 0 at MIN", () -> latest.get("vertical") == 0);
		remote("up_start");
		int max = motor('B').getTachoCount();
		await("vertical 100 at MAX", () -> latest.get("vertical") == 100);
		// For example, min 200 and max -50 give 75, which getAngle maps to 125 * 100 / 250 = 50.
		motor('B').rotateTo((min + max) / 2);
		await("vertical 50 half way", () -> latest.get("vertical") == 50);

		remote("right_start");
		await("horizontally 0 at MIN", () -> latest.get("horizontally") == 0);
		remote("left_start");
		await("horizontally 100 at MAX", () -> latest.get("horizontally") == 100);
	}

	@Test
	public void ultrasonicFeedbackReachesEveryListener() throws Exception {
		List<JSONObject> first = new CopyOnWriteArrayList<JSONObject>();
		List<JSONObject> second = new CopyOnWriteArrayList<JSONObject>();
		ICaDSGripperFeedBack one = first::add;
		ICaDSGripperFeedBack two = second::add;
		CaDSEVGripperSensor.register(one);
		CaDSEVGripperSensor.register(two);
		new CaDSEVGripperSensor(gripper.aMotors, gripper.aSensors);
		await("feedback", () -> !first.isEmpty() && !second.isEmpty());
		// Unregistering before the asserts keeps a failing assert from leaving both listeners
		// registered.
		CaDSEVGripperSensor.unregister(one);
		CaDSEVGripperSensor.unregister(two);
		assertEquals("GRIPPER_FEEDBACK", second.get(0).get("type"));
		// 2.9 from the sensor, times 4 before the fraction is cut
		assertEquals(11L, first.get(0).get("distance"));
	}

	@Test
	public void watchdogBringsAnArmBackIntoItsRange() throws Exception {
		remote("down_start");
		int min = motor('B').getTachoCount();
		remote("up_start");
		int max = motor('B').getTachoCount();
		// With true the call returns at once, so the watchdog acts mid-move. With min 200 and max
		// -50 the target is -50 + (-62) = -112, past MAX.
		motor('B').rotateTo(max + (max - min) / 4, true);
		await("arm back in range", () -> {
			int t = motor('B').getTachoCount();
			return !motor('B').isMoving() && Math.min(min, max) <= t && t <= Math.max(min, max);
		});
		assertFalse(latest.get("vertical") > 100);
	}
}
