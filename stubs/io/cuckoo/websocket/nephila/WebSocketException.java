/*
 * Stand-in for the WebSocket client library's exception, which no registry serves.
 */
package io.cuckoo.websocket.nephila;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
