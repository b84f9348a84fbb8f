/*
 * Callbacks for WebSocket events: connect and close, whole text or binary messages, message
 * fragments flagged as final or not, and pings and pongs with or without a payload.
 */
package io.cuckoo.websocket.nephila;

public interface WebSocketListener {
    public void onConnect();

    public void onClose();

    public void onMessage(String aMsg);

    public void onMessage(byte[] aMsg);

    public void onMessageChunk(String aMsg, boolean aFinalFragment);

    public void onMessageChunk(byte[] aMsg, boolean aFinalFragment);

    public void onPing();

    public void onPing(byte[] aMsg);

    public void onPong();

    public void onPong(byte[] aMsg);
}
