/*
 * Drives BluetoothConnection over LE. An LE scan replaces classic discovery, and a GATT link is
 * opened by connectToDevice or by a named connect. On connect the library writes the notification
 * descriptor and a start frame. 20-byte notifications become the same readings as classic frames,
 * writes go to the bike's characteristic, and the link can be closed or dropped. Each test builds
 * an ILODO_4.0 Bike on a phone with LE and calls the GATT callback by hand through Robolectric's
 * shadows. The OneWriteAtATime shadow refuses overlapping writes, as a phone's GATT does.
 */
package com.lorvitix.bluetoothConnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/** Sessions over Bluetooth LE with the ILODO_4.0 bike, on a phone with LE. */
@RunWith(RobolectricTestRunner.class)
public class LeConnectTest {
    private final Bike bike = new Bike("ILODO_4.0", true);

    @Test
    public void listsAcceptedNamesOnceEachThenConnectsAListedOne() throws Exception {
        BluetoothConnection.connect();
        Bike.advertise(bike.device);
        Bike.advertise(bike.device);
        Bike.advertise(Bike.device("00:11:22:33:44:02", "LD412345678"));
        Bike.advertise(Bike.device("00:11:22:33:44:01", "Phone"));
        assertTrue(bike.events.await("5:"));
        // The device advertised twice is listed once and the phone is left out. Event 5 closes the
        // list.
        assertEquals(asList("7:ILODO_4.0", "7:LD412345678", "5:"), bike.events.seen);

        // A name that was never listed is refused and opens no link.
        assertFalse(BluetoothConnection.connectToDevice("ILODO_9.0"));
        assertTrue(BluetoothConnection.connectToDevice("ILODO_4.0"));
        // Exactly one GATT link was opened, for the listed bike.
        assertEquals(1, shadowOf(bike.device).getBluetoothGatts().size());
    }

    @Test
    @Config(shadows = OneWriteAtATime.class)
    public void connectsByAdvertisedNameAndStartsTheBike() throws Exception {
        // With OneWriteAtATime, the start frame is taken only if the library waits for the
        // descriptor write's callback before sending it.
        BluetoothGattCharacteristic characteristic = bike.connectLe(BluetoothConnection.BLE_SERVICE_UUID);
        // the descriptor write, then the start frame
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("4:", "1:"), bike.events.seen);
        assertTrue(BluetoothConnection.isConnected());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptors().get(0).getValue());
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB },
                shadowOf(bike.gatt()).getLatestWrittenBytes());
    }

    @Test
    public void readsTwentyByteNotificationsOnly() throws Exception {
        BluetoothGattCharacteristic characteristic = bike.connectLe(BluetoothConnection.BLE_SERVICE_UUID);
        BluetoothGattCallback callback = shadowOf(bike.gatt()).getGattCallback();
        // Speed comes from bytes 7–8 (0x1234). Byte 11 = 0x10 with byte 12 = 0 makes dir 16.
        characteristic.setValue(Bike.frame(0x02, 7, 0x34, 8, 0x12, 11, 0x10));
        callback.onCharacteristicChanged(bike.gatt(), characteristic);
        characteristic.setValue(Bike.frame(0x03, 4, 90));
        callback.onCharacteristicChanged(bike.gatt(), characteristic);
        // A 21-byte value is ignored, so the speed stays 0x1234 instead of becoming 1.
        characteristic.setValue(Arrays.copyOf(Bike.frame(0x02, 7, 1), 21));
        callback.onCharacteristicChanged(bike.gatt(), characteristic);

        // No idling is needed: the values are already set when onCharacteristicChanged returns.
        assertEquals(0x1234, BluetoothConnection.readSpeed());
        assertEquals(16, BluetoothConnection.readDir());
        assertEquals(90, BluetoothConnection.readHeartBeat());
    }

    @Test
    public void writeGoesToTheBikesCharacteristicOnly() throws Exception {
        bike.connectLe(BluetoothConnection.BLE_SERVICE_UUID);
        assertTrue(BluetoothConnection.write(new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, shadowOf(bike.gatt()).getLatestWrittenBytes());

        // This link offers a service UUID other than BLE_SERVICE_UUID. write then has no bike
        // characteristic to use and returns false.
        bike.connectLe("0000180d-0000-1000-8000-00805f9b34fb");
        assertFalse(BluetoothConnection.write(new byte[] { 1, 2, 3 }));
    }

    @Test
    public void disConnectClosesGattAndALaterScanWithoutTheBikeEndsWithEvent5() throws Exception {
        bike.connectLe(BluetoothConnection.BLE_SERVICE_UUID);
        BluetoothConnection.disConnect();
        assertTrue(shadowOf(bike.gatt()).isClosed());
        assertFalse(BluetoothConnection.isConnected());

        // the first scan's window ends
        Thread.sleep(5500);
        // Cleared so that the awaited event 5 comes from the new scan.
        bike.events.seen.clear();
        BluetoothConnection.connect("ILODO_4.0");
        assertTrue(bike.events.await("5:"));
    }

    @Test
    public void aScanAfterTheLinkDroppedEndsWithEvent5WhenTheBikeIsGone() throws Exception {
        bike.connectLe(BluetoothConnection.BLE_SERVICE_UUID);
        // A drop reported through the GATT callback clears isConnected at once.
        shadowOf(bike.gatt()).getGattCallback().onConnectionStateChange(bike.gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(BluetoothConnection.isConnected());

        // the first scan's window ends
        Thread.sleep(5500);
        bike.events.seen.clear();
        BluetoothConnection.connect("ILODO_4.0");
        assertTrue(bike.events.await("5:"));
    }

    /** GATT as on a phone: it takes one write at a time and refuses the next until the last one's callback has come. */
    @Implements(BluetoothGatt.class)
    public static class OneWriteAtATime extends ShadowBluetoothGatt {
        /**
         * Set while an accepted write waits on the main looper; cleared just before that write
         * runs.
         */
        private boolean busy;

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            return later(() -> super.writeDescriptor(descriptor));
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return later(() -> super.writeCharacteristic(characteristic));
        }

        /** The write and its callback happen when the main looper runs. */
        private boolean later(Runnable write) {
            // A second write while one is pending is refused with false. An accepted write, and
            // the callback the superclass gives it, happen only when a test idles the main looper.
            if (busy)
                return false;
            busy = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                write.run();
            });
            return true;
        }
    }
}
