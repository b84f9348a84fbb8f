/*
 * Declares a logging contract with five severity levels, each taking the calling class and a
 * message.
 */
package io.cuckoo.websocket.nephila.util;

public interface Logger {
    
    public void trace(Class<?> clazz, String msg);

    public void debug(Class<?> clazz, String msg);

    public void info(Class<?> clazz, String msg);

    public void warn(Class<?> clazz, String msg);

    public void error(Class<?> clazz, String msg);
    
}
