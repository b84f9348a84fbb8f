/*
 * Connects a websocket to a server and hands each incoming text message to the gripper's doAction,
 * with this client as the feedback target. JSON feedback goes back over the same socket. Pings are
 * answered with pongs, and binary and chunked messages are ignored.
 */
package org.qualevio.ev3.middeware;

import io.cuckoo.websocket.nephila.WebSocket;
import io.cuckoo.websocket.nephila.WebSocketException;
import io.cuckoo.websocket.nephila.WebSocketListener;
import io.cuckoo.websocket.nephila.impl.DefaultWebSocket;

import java.util.Arrays;

import org.json.simple.JSONObject;

public class CaDSWebSocketsClient implements ICaDSGripperFeedBack {

	final WebSocket ws = new DefaultWebSocket();
	private boolean isConnected = false;
	/**
	 * Holds this client so the anonymous listener can pass it on, since inside the listener this
	 * refers to the listener.
	 */
	private CaDSWebSocketsClient aclient = null;

	private void initWS(final ICaDSEVGripper aGripper) {
		aclient = this;
		ws.setWebSocketListener(new WebSocketListener() {
			@Override
			public void onClose() {
				// Interrupts whichever thread delivers the close callback.
				Thread.currentThread().interrupt();
			}

			@Override
			public void onConnect() {
				System.out.println("[INFO] Connected to server");
			}

			@Override
			public void onMessage(String message) {
				aGripper.doAction(aclient, message);
			}

			@Override
			public void onMessage(byte[] data) {
			}

			@Override
			public void onMessageChunk(String message, boolean last) {
			}

			@Override
			public void onMessageChunk(byte[] data, boolean last) {
			}

			@Override
			public void onPing() {
				try {
					ws.pong();
				} catch (WebSocketException e) {
				}
			}

			@Override
			public void onPing(byte[] data) {
				try {
					ws.pong(data);
				} catch (WebSocketException e) {
				}
			}

			@Override
			public void onPong() {
				System.out.println("[INFO] Server is still alive");
			}

			@Override
			public void onPong(byte[] data) {
				System.out.println("[INFO] server is still alive, data: " + Arrays.toString(data));
			}

		});
	}

	public void tearDown() {
		try {
			// Close is attempted only on an open connection.
			if (ws.isConnected()) {
				ws.close();
			}
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	public void connectToWS(String url, ICaDSEVGripper gripper) {
		if (!isConnected) {
			// The listener is installed before connecting so that the first messages already reach
			// the gripper.
			initWS(gripper);
			try {
				ws.connect(url);
			} catch (WebSocketException e) {
				System.err.println("[ERROR] WS connect failed...");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized so that feedback sent from several threads goes out one message at a time
	 * through this client.
	 */
	public synchronized void giveFeedbackByJSonTo(JSONObject object) {
		try {
			ws.send(object.toJSONString());
		} catch (WebSocketException e) {
			System.err.println("[ERROR] WS send failed...");
			e.printStackTrace();
		}

	}

}
