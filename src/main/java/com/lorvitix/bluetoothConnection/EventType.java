/*
 * Defines integer codes for connection and discovery events and maps each code to a short message
 * in Chinese or English. The codes are plain ints, so any int can be passed to the lookup, and the
 * language is chosen from the device's default locale on every call.
 */
package com.lorvitix.bluetoothConnection;

import java.util.Locale;

public class EventType {
    public static final int ON_CONNECT_SUCCESS = 1;
    public static final int ON_CONNECT_FAILED = 2;
    public static final int ON_CREATE_SOCKET_FAILED = 3;
    public static final int DISCOVERY_SUCCESS = 4;
    public static final int DISCOVERY_COMPLETE = 5;
    /**
     * Raised by the reading thread when a socket read throws, after it clears the found and
     * connected flags.
     */
    public static final int ON_DISCONNECT = 6;
    public static final int ON_DISCOVERY_ONE_DEVICE = 7;

    /**
     * Returns the message for a code; any code outside one to seven matches no case and yields the
     * empty string.
     */
    public static String getEventMessage(int eventType) {
        String eventMsg = "";
        String lan = Locale.getDefault().getLanguage();
        // Only the language code "zh" selects Chinese, whatever the country part of the locale;
        // every other language gets English.
        boolean isChinese = lan.equals("zh");
        switch (eventType) {
            case ON_CONNECT_SUCCESS:
                if(isChinese)
                    eventMsg = "已成功连接到指定设备";
                else
                    eventMsg = "Connect success.";
                break;
            case ON_CONNECT_FAILED:
                if(isChinese)
                    eventMsg = "连接指定设备时失败";
                else
                    eventMsg = "Failed on connect.";
                break;
            case ON_CREATE_SOCKET_FAILED:
                if(isChinese)
                    eventMsg = "创建蓝牙socket时失败";
                else
                    eventMsg = "Failed on connect.";
                break;
            case DISCOVERY_SUCCESS:
                if(isChinese)
                    eventMsg = "已成功搜索到指定设备";
                else
                    eventMsg = "The device you wanted to connect is discovered";
                break;
            case DISCOVERY_COMPLETE:
                if(isChinese)
                    eventMsg = "搜索附近设备已完成";
                else
                    eventMsg = "The discovery of the bluetooth devices is complete.";
                break;
            case ON_DISCONNECT:
                if(isChinese)
                    eventMsg = "蓝牙连接已断开";
                else
                    eventMsg = "Bluetooth connection were disconnected.";
                break;
            case ON_DISCOVERY_ONE_DEVICE:
                if(isChinese)
                    eventMsg = "搜索到一个设备";
                else
                    eventMsg = "One device has been discoveryed.";
                break;
        }
        return eventMsg;
    }
}
