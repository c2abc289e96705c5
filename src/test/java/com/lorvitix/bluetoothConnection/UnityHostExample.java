/*
 * Shows the order of calls a Unity script makes. It sets UnityPlayer.currentActivity, registers an
 * IEventCallBack and connects by name. It then polls isConnected, reads the values, writes a
 * command and disconnects. The same test plays the bike by broadcasting ACTION_FOUND and by
 * feeding bytes into the socket it shares with the library. It asserts nothing and only prints.
 * Its loops sleep and idle the main looper, because the library's events and its connect result
 * arrive through it.
 */
package com.lorvitix.bluetoothConnection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The host's part, as the game's script does it, on a phone (Robolectric) without LE; this class
 * also plays the ILODO_2.0 bike. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // the game
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothConnection.setEventCallBackHandler(new IEventCallBack() {
            @Override
            public void onEvent(int eventType, String message) {
                // getEventMessage turns the event number into text in the default language.
                System.out.println("event " + eventType + ": " + BluetoothConnection.getEventMessage(eventType) + " " + message);
            }
        });
        BluetoothConnection.connect("ILODO_2.0");

        // the bike is found and accepts the connection
        BluetoothDevice bike = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bike).setName("ILODO_2.0");
        UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
        // Waits with no time limit until ConnectThread has set the flag.
        while (!BluetoothConnection.isConnected())
            idle();
        // One more idle delivers ON_CONNECT_SUCCESS, which ConnectThread posts just after setting
        // the flag.
        idle();

        // the bike sends a normal frame and a health frame
        BluetoothSocket socket = bike.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConnection.MY_UUID));
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        // Read as little-endian pairs. Speed is bytes 7–8 (0x03E8 = 1000), dir bytes 11–12 (0x002D
        // = 45), distance bytes 15–16 (0x09C4 = 2500) and time bytes 17–18 (0x0258 = 600). Keycode
        // is 1, cadence 75 and drag 5.
        toPhone.write(new byte[] { (byte) 0xAA, 0x02, 0, 0, 0, 0x01, 75, (byte) 0xE8, 0x03, 0, 5, 0x2D, 0, 0, 0, (byte) 0xC4, 0x09, 0x58, 0x02, (byte) 0xBB });
        // A health frame with heartbeat 120 at index 4.
        toPhone.write(new byte[] { (byte) 0xAA, 0x03, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB });
        toPhone.flush();
        // The heartbeat comes from the later frame, so once it is non-zero both frames have been
        // read.
        while (BluetoothConnection.readHeartBeat() == 0)
            idle();

        System.out.println("readSpeed " + BluetoothConnection.readSpeed());
        System.out.println("readDir " + BluetoothConnection.readDir());
        System.out.println("readKeyCode " + BluetoothConnection.readKeyCode());
        System.out.println("readcadence " + BluetoothConnection.readcadence());
        System.out.println("readDrag " + BluetoothConnection.readDrag());
        System.out.println("readDistance " + BluetoothConnection.readDistance());
        System.out.println("readTime " + BluetoothConnection.readTime());
        System.out.println("readHeartBeat " + BluetoothConnection.readHeartBeat());

        byte[] command = { (byte) 0xAA, 0x01, 0x05, (byte) 0xBB };
        System.out.println("write " + BluetoothConnection.write(command));
        InputStream atBike = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer to what write put on the link, here the four command bytes.
        byte[] received = new byte[atBike.available()];
        atBike.read(received);
        System.out.println("the bike received " + Arrays.toString(received));

        BluetoothConnection.disConnect();
        System.out.println("isConnected " + BluetoothConnection.isConnected());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
