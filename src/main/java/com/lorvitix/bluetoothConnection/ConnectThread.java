/*
 * Opens an outgoing RFCOMM link to one device on its own thread. The constructor creates the
 * socket and posts ON_CREATE_SOCKET_FAILED if that throws. run() then blocks in connect(). On
 * success it stores a started ConnectedThread in BluetoothConnection.connectedThread, sets the
 * shared _isConnected flag and posts ON_CONNECT_SUCCESS through a main-looper handler. On failure
 * it posts ON_CONNECT_FAILED and closes the socket.
 */
package com.lorvitix.bluetoothConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * This thread runs while attempting to make an outgoing connection with a device.
 * On success the socket is handed to a ConnectedThread.
 */
class ConnectThread extends Thread {
    private final BluetoothSocket cwjSocket;
    private Handler mHandler;

    public ConnectThread(BluetoothDevice device) {
        mHandler = new BluetoothConnection.MainThreadHandler(Looper.getMainLooper());
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket for a connection with the given device (Serial Port Profile)
        try {
            tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConnection.MY_UUID));
        } catch (IOException e) {
            BluetoothConnection.callFunc(mHandler, EventType.ON_CREATE_SOCKET_FAILED);
        }
        cwjSocket = tmp;
    }

    public void run() {
        // A null socket means creation failed and its event was already posted, so the thread ends
        // without trying to connect.
        if (cwjSocket == null)
            return;

        try {
            // Blocks until it succeeds or throws an exception
            cwjSocket.connect();
        } catch (IOException e) {
            BluetoothConnection._isConnected = false;
            BluetoothConnection.callFunc(mHandler, EventType.ON_CONNECT_FAILED);
            cancel();
            return;
        }

        BluetoothConnection.connectedThread = new ConnectedThread(cwjSocket);
        BluetoothConnection.connectedThread.start();
        // The flag is set only after the reader thread has started and before the success event is
        // posted, so a callback for that event already sees isConnected() true.
        BluetoothConnection._isConnected = true;
        BluetoothConnection.callFunc(mHandler, EventType.ON_CONNECT_SUCCESS);
    }

    /* Closes the socket, which also ends the ConnectedThread's read */
    public void cancel() {
        try {
            if (cwjSocket != null)
                cwjSocket.close();
        } catch (IOException e) {
        }
    }
}
