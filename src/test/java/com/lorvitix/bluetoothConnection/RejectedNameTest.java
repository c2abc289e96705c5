/*
 * Checks that connect refuses an empty name, and an LE bike's name on a phone without LE. No
 * discovery starts, no event is sent, and write returns false because no link exists.
 */
package com.lorvitix.bluetoothConnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Names the library refuses, on a phone without LE that has never connected. */
@RunWith(RobolectricTestRunner.class)
public class RejectedNameTest {

    @Test
    public void rejectedNamesStartNothingAndNothingCanBeWritten() {
        Bike bike = new Bike("LD412345678", false);
        BluetoothConnection.connect("");
        // an LE bike's name
        BluetoothConnection.connect("LD412345678");
        // Runs anything the two calls posted, so the checks see their full effect.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Bike.adapter.isDiscovering());
        assertEquals(asList(), bike.events.seen);
        assertFalse(BluetoothConnection.write(new byte[] { 1 }));
    }
}
