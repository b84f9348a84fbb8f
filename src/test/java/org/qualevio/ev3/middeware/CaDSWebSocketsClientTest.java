/*
 * Checks that the WebSocket client bridges a local server and a gripper. An in-process server
 * sends one remote "grap" command as soon as the client connects, queues every text message the
 * client sends back, and counts down a latch when the connection closes. The test then checks the
 * echoed JSON, the position of motor A, and that tearDown closes the connection.
 */
package org.qualevio.ev3.middeware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import ev3brick.EV3BrickStandIn;

/** The WebSocket bridge: server messages go to the real gripper, its echo goes back to the server. */
public class CaDSWebSocketsClientTest {

	/**
	 * Filled on the server's thread and read with a timed poll, so the test thread blocks instead
	 * of spinning; after ten seconds the poll returns null.
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	final CountDownLatch closed = new CountDownLatch(1);

	@Test
	public void serverMessageReachesTheGripperAndTheEchoComesBack() throws Exception {
		// Installed with an empty input stream before the gripper is built, because initGripper is
		// asserted true straight after.
		EV3BrickStandIn.install(new ByteArrayInputStream(new byte[0]));
		CaDSEVGripper gripper = new CaDSEVGripper();
		assertTrue(gripper.initGripper());

		// Port 0 lets the system pick a free port; getPort reports 0 until the server has bound,
		// which is why the loop below waits.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send("{\"type\":\"remote\",\"move\":\"grap\"}");
			}

			public void onMessage(WebSocket conn, String message) {
				received.add(message);
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				closed.countDown();
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
			}
		};
		server.start();
		while (server.getPort() == 0) {
			Thread.sleep(20);
		}

		CaDSWebSocketsClient client = new CaDSWebSocketsClient();
		client.connectToWS("ws://localhost:" + server.getPort(), gripper);
		String echo = received.poll(10, TimeUnit.SECONDS);
		JSONObject json = (JSONObject) new JSONParser().parse(echo);
		assertEquals("ev3_echo", json.get("type"));
		assertEquals("grap", json.get("move"));
		// The echo alone would not show that the command ran, so motor A's tacho count must also
		// equal the gripper's ready position.
		assertEquals(CaDSEVGrippeGrap.readyPosition, gripper.aMotors.getMotorOnA().getTachoCount());

		// The latch shows that the server saw the close before it is stopped.
		client.tearDown();
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		server.stop();
	}
}
