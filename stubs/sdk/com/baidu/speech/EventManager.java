/*
 * Stand-in for the speech recognition SDK's event manager (the real SDK is a cloud recogniser fed
 * by the microphone, which cannot be had here).
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
