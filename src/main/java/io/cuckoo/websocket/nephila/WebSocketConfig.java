/*
 * Exposes WebSocket settings: debug mode, date-time format, socket timeout and output buffer size.
 */
package io.cuckoo.websocket.nephila;

public interface WebSocketConfig {

	boolean isDebug();

	String getDateTimeFormat();

	int getSocketTimeout();

	int getOutputBufferSize();
}
