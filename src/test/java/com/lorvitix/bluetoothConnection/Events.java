/*
 * Collects each onEvent call as "type:message" in a synchronized list that the test thread reads
 * while callbacks add to it. Tests then poll for an event or a condition. waitFor idles the main
 * looper between checks, because the library posts events through main-looper handlers that
 * Robolectric runs only when idled.
 */
package com.lorvitix.bluetoothConnection;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the library's events as "type:message", the way the game's callback sees them. */
class Events extends IEventCallBack {
    final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onEvent(int eventType, String message) {
        seen.add(eventType + ":" + message);
    }

    /** Runs the main looper until the event has come, for at most 10 s. */
    boolean await(String event) throws InterruptedException {
        return waitFor(() -> seen.contains(event));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit. One last idle and check follow, so a condition
        // met at the very end still counts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
