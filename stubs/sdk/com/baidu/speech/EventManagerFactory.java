/*
 * Stand-in for the speech recognition SDK's factory (the real SDK is a cloud recogniser fed by the
 * microphone, which cannot be had here). The manager it makes keeps its listeners; "asr.start"
 * reports "asr.ready" then "asr.begin", and "asr.cancel" reports "asr.cancel". Recognition results
 * ("asr.partial", "asr.finish") come only from a real recogniser.
 */
package com.baidu.speech;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        return new EventManager() {
            private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

            @Override
            public void registerListener(EventListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(EventListener listener) {
                listeners.remove(listener);
            }

            @Override
            public void send(String name, String params, byte[] data, int offset, int length) {
                if ("asr.start".equals(name)) {
                    report("asr.ready");
                    report("asr.begin");
                } else if ("asr.cancel".equals(name)) {
                    report("asr.cancel");
                }
            }

            private void report(String event) {
                for (EventListener listener : listeners) {
                    listener.onEvent(event, null, null, 0, 0);
                }
            }
        };
    }
}
