/*
 * Stand-in for the WebSocket client library's default client, which no registry serves.
 * It hands on to the JDK's java.net.http.WebSocket; creating one does not connect.
 */
package io.cuckoo.websocket.nephila.impl;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

import io.cuckoo.websocket.nephila.WebSocket;
import io.cuckoo.websocket.nephila.WebSocketException;
import io.cuckoo.websocket.nephila.WebSocketListener;

public class DefaultWebSocket implements WebSocket {

	private WebSocketListener listener;
	private java.net.http.WebSocket socket;
	private final StringBuilder text = new StringBuilder();

	@Override
	public void setWebSocketListener(WebSocketListener listener) {
		this.listener = listener;
	}

	@Override
	public void connect(String url) throws WebSocketException {
		try {
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create(url), new Forwarder()).join();
		} catch (RuntimeException e) {
			throw new WebSocketException("connect to " + url + " failed", e);
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && !socket.isOutputClosed() && !socket.isInputClosed();
	}

	@Override
	public void close() throws WebSocketException {
		try {
			socket.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").join();
		} catch (RuntimeException e) {
			throw new WebSocketException("close failed", e);
		}
	}

	@Override
	public synchronized void send(String message) throws WebSocketException {
		try {
			socket.sendText(message, true).join();
		} catch (RuntimeException e) {
			throw new WebSocketException("send failed", e);
		}
	}

	@Override
	public void pong() throws WebSocketException {
		pong(new byte[0]);
	}

	@Override
	public synchronized void pong(byte[] data) throws WebSocketException {
		try {
			socket.sendPong(ByteBuffer.wrap(data)).join();
		} catch (RuntimeException e) {
			throw new WebSocketException("pong failed", e);
		}
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return data;
	}

	private class Forwarder implements java.net.http.WebSocket.Listener {

		@Override
		public void onOpen(java.net.http.WebSocket webSocket) {
			socket = webSocket;
			listener.onConnect();
			webSocket.request(1);
		}

		@Override
		public CompletionStage<?> onText(java.net.http.WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String message = text.toString();
				text.setLength(0);
				listener.onMessage(message);
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPing(java.net.http.WebSocket webSocket, ByteBuffer message) {
			byte[] data = bytes(message);
			if (data.length == 0) {
				listener.onPing();
			} else {
				listener.onPing(data);
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(java.net.http.WebSocket webSocket, ByteBuffer message) {
			byte[] data = bytes(message);
			if (data.length == 0) {
				listener.onPong();
			} else {
				listener.onPong(data);
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(java.net.http.WebSocket webSocket, int statusCode, String reason) {
			listener.onClose();
			return null;
		}
	}
}
