/*
 * Stand-in for the speech recognition SDK's event listener (the real SDK is a cloud recogniser fed
 * by the microphone, which cannot be had here).
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
