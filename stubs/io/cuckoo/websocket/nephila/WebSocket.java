/*
 * Stand-in for the WebSocket client library's interface, which no registry serves.
 * Only the members CaDSWebSocketsClient calls; DefaultWebSocket implements it.
 */
package io.cuckoo.websocket.nephila;

public interface WebSocket {

	void setWebSocketListener(WebSocketListener listener);

	void connect(String url) throws WebSocketException;

	boolean isConnected();

	void close() throws WebSocketException;

	void send(String message) throws WebSocketException;

	void pong() throws WebSocketException;

	void pong(byte[] data) throws WebSocketException;
}
