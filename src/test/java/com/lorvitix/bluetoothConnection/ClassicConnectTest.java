/*
 * Drives a whole classic-Bluetooth session through BluetoothConnection under Robolectric:
 * discovery broadcasts, the RFCOMM connect, parsing of frames the bike sends, pausing and resuming
 * reception, writes, a dropped link and file logging. Each test builds a fresh ILODO_2.0 Bike on a
 * phone without LE and disconnects afterwards, because the library keeps its link in static state.
 * The SlowToTurnOn shadow makes enable() take effect only when the main looper runs, and makes
 * discovery fail while the adapter is off. Events are checked as "type:message" strings in the
 * order they came.
 */
package com.lorvitix.bluetoothConnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** A session over classic Bluetooth with the ILODO_2.0 bike, on a phone without LE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicConnectTest.SlowToTurnOn.class)
public class ClassicConnectTest {
    private final Bike bike = new Bike("ILODO_2.0", false);

    @After
    public void endSession() {
        // Static fields such as connectedThread and _isConnected outlive the test, so the link is
        // closed here before the next one.
        BluetoothConnection.disConnect();
    }

    @Test
    public void listsAcceptedNamesThenConnectsTheChosenOne() throws Exception {
        // With no name, connect only lists devices: event 7 for each accepted name, then event 5
        // when discovery ends.
        BluetoothConnection.connect();
        // Discovery can start only once the slow adapter is on, so this waits instead of checking
        // at once.
        assertTrue(Events.waitFor(Bike.adapter::isDiscovering));
        bike.found(bike.device);
        bike.found(Bike.device("00:11:22:33:44:02", "LD212345678"));
        bike.found(Bike.device("00:11:22:33:44:01", "Phone"));
        bike.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(bike.events.await("5:"));
        // The phone device found in between is not listed.
        assertEquals(asList("7:ILODO_2.0", "7:LD212345678", "5:"), bike.events.seen);

        // True here only means the name was listed; the connection itself arrives later as event
        // 1.
        assertTrue(BluetoothConnection.connectToDevice("ILODO_2.0"));
        assertTrue(bike.events.await("1:"));
        assertTrue(BluetoothConnection.isConnected());
    }

    @Test
    public void aSearchWithBluetoothOffDiscoversOnceItIsOn() throws Exception {
        Bike.adapter.disable();
        Bike.adapter.cancelDiscovery();
        BluetoothConnection.connect("ILODO_2.0");
        // Straight after connect the adapter is still turning on, so discovery has not begun. It
        // starts once the posted STATE_ON runs.
        assertFalse(Bike.adapter.isDiscovering());
        assertTrue(Events.waitFor(Bike.adapter::isDiscovering));
    }

    @Test
    public void connectsTheNamedBikeAndPassesOverOthers() throws Exception {
        BluetoothConnection.connect("ILODO_2.0");
        bike.found(Bike.device("00:11:22:33:44:01", "Phone"));
        // A device with any other name produces no event at all.
        assertEquals(asList(), bike.events.seen);

        bike.found(bike.device);
        assertTrue(bike.events.await("1:"));
        // Event 4 when the named device is found, event 1 when the socket connects.
        assertEquals(asList("4:", "1:"), bike.events.seen);
        assertTrue(BluetoothConnection.isConnected());
    }

    @Test
    public void aConnectThatFailsReportsEvent2() throws Exception {
        // The socket is shared with the library's ConnectThread, and closing it first is what
        // makes that connect fail with event 2.
        bike.socket().close();
        BluetoothConnection.connect("ILODO_2.0");
        bike.found(bike.device);
        assertTrue(bike.events.await("2:"));
        assertEquals(asList("4:", "2:"), bike.events.seen);
        assertFalse(BluetoothConnection.isConnected());

        // a new search, with the bike gone
        BluetoothConnection.connect("ILODO_2.0");
        // With no ACTION_FOUND for the bike, the end of discovery closes the named search with
        // event 5.
        bike.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(bike.events.await("5:"));
    }

    @Test
    public void readsWholeFramesAndIgnoresBrokenOnes() throws Exception {
        bike.connectClassic();
        // The read-back values below trace these bytes as little-endian pairs. Speed is bytes 7–8
        // (0x34, 0x12), which gives 0x1234. Dir is bytes 11–12 (0xFF, 0xFF), which as a signed
        // value gives -1. Distance is bytes 15–16 (0x2710), which gives 10000. Time is bytes 17–18
        // (0x012C), which gives 300. Keycode is byte 5 (3), cadence byte 6 (80) and drag byte 10
        // (6).
        byte[] normal = Bike.frame(0x02, 5, 3, 6, 80, 7, 0x34, 8, 0x12, 10, 6, 11, 0xFF, 12, 0xFF, 15, 0x10, 16, 0x27, 17, 0x2C, 18, 0x01);
        // Its 0xAA is replaced with 0, and the next frame's 0xBB is replaced with 0. Each carries
        // a speed (9 or 8) that must never show up.
        byte[] firstByteWrong = Bike.frame(0x02, 0, 0x00, 7, 9);
        byte[] lastByteWrong = Bike.frame(0x02, 19, 0x00, 7, 8);
        byte[] health = Bike.frame(0x03, 4, 72);
        // all four in one read
        bike.send(concat(normal, firstByteWrong, lastByteWrong, health));

        // Waiting for the last frame's heartbeat covers the three before it. A speed of 0x1234
        // afterwards shows that neither broken frame was taken.
        assertTrue(Events.waitFor(() -> BluetoothConnection.readHeartBeat() == 72));
        assertEquals(0x1234, BluetoothConnection.readSpeed());
        assertEquals(-1, BluetoothConnection.readDir());
        assertEquals(3, BluetoothConnection.readKeyCode());
        assertEquals(80, BluetoothConnection.readcadence());
        assertEquals(6, BluetoothConnection.readDrag());
        assertEquals(10000, BluetoothConnection.readDistance());
        assertEquals(300, BluetoothConnection.readTime());
        byte[] copy = new byte[20];
        // The copy matches the normal frame, not the later health frame.
        assertEquals(20, BluetoothConnection.readAPakage(copy));
        assertArrayEquals(normal, copy);

        // a frame that comes in two reads
        byte[] split = Bike.frame(0x02, 7, 0x78, 8, 0x56);
        InputStream atPhone = bike.socket().getInputStream();
        // The first ten bytes are sent alone and the test waits until the reader has drained them.
        // The frame really arrives in two reads, and the reader must join them.
        bike.send(Arrays.copyOf(split, 10));
        assertTrue(Events.waitFor(() -> {
            try {
                return atPhone.available() == 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        bike.send(Arrays.copyOfRange(split, 10, 20));
        assertTrue(Events.waitFor(() -> BluetoothConnection.readSpeed() == 0x5678));
    }

    @Test
    public void framesSentWhilePausedAreReadAfterStartRecieve() throws Exception {
        bike.connectClassic();
        bike.send(Bike.frame(0x02, 7, 1));
        assertTrue(Events.waitFor(() -> BluetoothConnection.readSpeed() == 1));
        // the reader is back waiting on its next read
        Thread.sleep(200);
        BluetoothConnection.stopRecieve();
        // the read already waiting completes
        bike.send(Bike.frame(0x02, 7, 2));
        assertTrue(Events.waitFor(() -> BluetoothConnection.readSpeed() == 2));

        // While reception is paused this frame is not parsed. Half a second with the speed still
        // at 2 is taken as showing that.
        bike.send(Bike.frame(0x02, 7, 3));
        Thread.sleep(500);
        assertEquals(2, BluetoothConnection.readSpeed());

        // Resuming picks up the frame that was left waiting in the stream.
        BluetoothConnection.startRecieve();
        assertTrue(Events.waitFor(() -> BluetoothConnection.readSpeed() == 3));
    }

    @Test
    public void writeReachesTheBikeAndDisConnectClosesTheLink() throws Exception {
        BluetoothSocket socket = bike.connectClassic();
        assertTrue(BluetoothConnection.write(new byte[] { (byte) 0xAA, 0x01, (byte) 0xBB }));
        InputStream atBike = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[3];
        assertEquals(3, atBike.read(received));
        assertArrayEquals(new byte[] { (byte) 0xAA, 0x01, (byte) 0xBB }, received);

        BluetoothConnection.disConnect();
        // disConnect closes the very socket the bike holds.
        assertFalse(socket.isConnected());
        assertFalse(BluetoothConnection.isConnected());
    }

    @Test
    public void aDroppedLinkReportsEvent6() throws Exception {
        bike.connectClassic();
        // the bike sends a frame, then goes away
        Thread gone = new Thread(() -> {
            try {
                bike.send(Bike.frame(0x02));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        gone.start();
        gone.join();
        // The library reports the ended link as event 6 and clears isConnected.
        assertTrue(bike.events.await("6:"));
        assertFalse(BluetoothConnection.isConnected());
    }

    @Test
    public void logsFramesToFilesWhenAsked() throws Exception {
        File dir = new File("/storage/emulated/0/bike");
        // Folders are removed afterwards only if dir was missing before the test.
        boolean made = !dir.exists();
        // the highest folder the library makes for it, removed afterwards
        File top = dir;
        // top climbs to the highest missing ancestor of dir. For example, if only /storage
        // existed, top would be /storage/emulated.
        while (!top.getParentFile().exists())
            top = top.getParentFile();
        bike.connectClassic();
        BluetoothConnection.SetIfWriteToFile(true);
        try {
            bike.send(Bike.frame(0x02, 7, 5));
            assertTrue(Events.waitFor(() -> new File(dir, "normalData.txt").exists()));
            bike.send(Bike.frame(0x03, 4, 60));
            assertTrue(Events.waitFor(() -> new File(dir, "healthData.txt").exists()));
            // A short pause so the last writes reach the files before they are read.
            Thread.sleep(200);

            String zeros = " 0 ";
            // Each byte is logged as lowercase hex in a two-character field followed by a space.
            // 0xAA gives "aa ", 2 gives " 2 ", 0 gives " 0 " and 60 gives "3c ". In the normal
            // frame, indexes 2–6 and 8–18 are zero, which makes 5 and 11 repeats. In the health
            // frame, indexes 2–3 and 5–18 are zero, which makes 2 and 14.
            assertEquals(asList("aa  2 " + zeros.repeat(5) + " 5 " + zeros.repeat(11) + "bb "), lines(dir, "normalData.txt"));
            assertEquals(asList("aa  3 " + zeros.repeat(2) + "3c " + zeros.repeat(14) + "bb "), lines(dir, "healthData.txt"));
            // allData.txt gets both kinds of frame, in arrival order.
            assertEquals(asList(lines(dir, "normalData.txt").get(0), lines(dir, "healthData.txt").get(0)), lines(dir, "allData.txt"));
        } finally {
            BluetoothConnection.SetIfWriteToFile(false);
            // The finally block runs even when an assertion fails, so logging is switched off and
            // the files are removed either way.
            for (String name : new String[] { "allData.txt", "normalData.txt", "healthData.txt" })
                new File(dir, name).delete();
            if (made && top.exists())
                try (Stream<Path> paths = Files.walk(top.toPath())) {
                    // Reverse order visits children before their folder, so each folder is empty
                    // when it is deleted.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
        }
    }

    /** An adapter as on a phone: it turns on a moment after enable(), and discovers only when on. */
    @Implements(BluetoothAdapter.class)
    public static class SlowToTurnOn extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // The adapter reports turning on and only posts the switch to STATE_ON. The state, and
            // its ACTION_STATE_CHANGED broadcast, appear the next time a test idles the main
            // looper.
            setState(BluetoothAdapter.STATE_TURNING_ON);
            new Handler(Looper.getMainLooper()).post(() -> {
                setState(BluetoothAdapter.STATE_ON);
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            });
            return true;
        }

        @Implementation
        protected boolean startDiscovery() {
            // A disabled adapter refuses discovery and returns false.
            return isEnabled() && super.startDiscovery();
        }
    }

    private static List<String> lines(File dir, String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    private static byte[] concat(byte[]... frames) {
        // Every frame is taken as exactly 20 bytes.
        byte[] all = new byte[frames.length * 20];
        for (int i = 0; i < frames.length; i++)
            System.arraycopy(frames[i], 0, all, i * 20, 20);
        return all;
    }
}
