/*
 * Event listener base: onEvent must be implemented, while onReadData does nothing unless
 * overridden.
 */
package com.lorvitix.bluetoothConnection;

public abstract class IEventCallBack {
    public abstract void onEvent(int eventType, String message);
    public void onReadData(byte[] buffer,int bytesLen){}
}
