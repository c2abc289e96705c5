/*
 * A test fixture that plays both the game and the bike. The constructor points BluetoothConnection
 * at the Robolectric application and at an Events recorder, and sets whether the phone reports the
 * LE feature. The helpers feed discovery broadcasts, LE scan results, socket bytes and GATT
 * callbacks into the library, then wait for its events. connectClassic or connectLe must run
 * before send or gatt, because those use the socket or GATT link the library opened. The static
 * adapter is shared by every Bike in every test.
 */
package com.lorvitix.bluetoothConnection;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Plays the game that loads the library, on a phone with or without LE, and a bike near it,
 * through Robolectric's Bluetooth shadows.
 */
class Bike {
    /** The phone's one adapter: Robolectric makes a new default adapter for each test, the library keeps the first. */
    static BluetoothAdapter adapter;

    final Events events = new Events();
    final Context context = RuntimeEnvironment.getApplication();
    final BluetoothDevice device;

    Bike(String name, boolean lePhone) {
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
        // The classic tests pass false and the LE tests true.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, lePhone);
        BluetoothConnection.setActivity(context);
        BluetoothConnection.setEventCallBackHandler(events);
        device = device("00:11:22:33:44:55", name);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Classic discovery finds the device. */
    void found(BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the main looper so the library's receiver handles ACTION_FOUND before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's LE advertisement reaches the running scan. */
    static void advertise(BluetoothDevice device) {
        // The callback comes from the scan the library registered, so connect() must have started
        // the LE scan before this is called. The RSSI -50 and the empty scan record are only
        // values for the call.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
    }

    /** The bike's end of the classic link: Robolectric shares one socket for the test. */
    BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConnection.MY_UUID));
    }

    /** Found by classic discovery and connected (events 4 and 1). */
    BluetoothSocket connectClassic() throws Exception {
        BluetoothConnection.connect(device.getName());
        found(device);
        // ON_CONNECT_SUCCESS is posted through a main-looper handler, so this waits while idling
        // the looper, for up to 10 s.
        if (!events.await("1:"))
            throw new AssertionError("not connected: " + events.seen);
        return socket();
    }

    /** The bike sends bytes over the classic link. */
    void send(byte[] bytes) throws IOException {
        // Bytes written to the feeder are what the library's reader gets from the socket's input
        // stream.
        OutputStream toPhone = shadowOf(socket()).getInputStreamFeeder();
        toPhone.write(bytes);
        toPhone.flush();
    }

    /** A 20-byte frame 0xAA, type, ..., 0xBB, with the given (index, value) pairs set. */
    static byte[] frame(int type, int... indexValue) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) type;
        frame[19] = (byte) 0xBB;
        // Values are read two at a time as index then value. Index 0 or 19 overwrites a marker,
        // which the tests use to build broken frames. Example: frame(0x03, 4, 72) gives AA 03 00
        // 00 48, then zeros, with BB at index 19.
        for (int i = 0; i < indexValue.length; i += 2)
            frame[indexValue[i]] = (byte) indexValue[i + 1];
        return frame;
    }

    /** The GATT link the library opened, with its callback's view of the device. */
    BluetoothGatt gatt() {
        // The last GATT opened for the device, so after a second connectLe this is the newer link.
        return shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
    }

    /**
     * Advertised, then the GATT link comes up offering one service with one characteristic that
     * has a notification descriptor; returns that characteristic.
     */
    BluetoothGattCharacteristic connectLe(String serviceUuid) throws Exception {
        // Cleared so that the "1:" awaited below belongs to this connection.
        events.seen.clear();
        BluetoothConnection.connect(device.getName());
        advertise(device);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(BluetoothConnection.BLE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // This is the standard client characteristic configuration descriptor (0x2902), which
        // LeConnectTest expects the library to fill with ENABLE_NOTIFICATION_VALUE.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is registered before the state change below, so it is there when the library
        // looks for services.
        shadowOf(gatt()).addDiscoverableService(service);
        // Fakes the link coming up by calling the callback the library passed when it opened the
        // GATT link.
        shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        if (!events.await("1:"))
            throw new AssertionError("not connected: " + events.seen);
        return characteristic;
    }
}
