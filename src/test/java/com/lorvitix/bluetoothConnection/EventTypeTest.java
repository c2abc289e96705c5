/*
 * Checks that getEventMessage follows Locale.getDefault(), giving English or Chinese text and an
 * empty string for 8, which has no message. The finally block restores the caller's locale so
 * other tests keep theirs.
 */
package com.lorvitix.bluetoothConnection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class EventTypeTest {

    @Test
    public void messagesFollowTheDefaultLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("Connect success.", BluetoothConnection.getEventMessage(EventType.ON_CONNECT_SUCCESS));
            assertEquals("", BluetoothConnection.getEventMessage(8));
            Locale.setDefault(Locale.CHINA);
            assertEquals("蓝牙连接已断开", BluetoothConnection.getEventMessage(EventType.ON_DISCONNECT));
        } finally {
            Locale.setDefault(before);
        }
    }
}
