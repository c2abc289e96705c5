package com.lorvitix.bluetoothConnection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 * 
 * 用于承载从BluetoothSocket中读取过来的数据并进行解析
 */
class ConnectedThread extends Thread {
    private final BluetoothSocket cwjSocket;
    private final InputStream cwjInStream;
    private final OutputStream cwjOutStream;
    private Handler mHandler;

    /**
     * Owns one connected socket: reads on this thread and parses 20-byte frames; write() is called
     * from other threads.
     */
    public ConnectedThread(BluetoothSocket socket) {
        cwjSocket = socket;
        // Main-looper handler, so event callbacks run on the UI thread rather than this reader
        // thread.
        mHandler=new BluetoothConnection.MainThreadHandler(Looper.getMainLooper());
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams, using temp objects because
        // member streams are final
        try {
            tmpIn = cwjSocket.getInputStream();
            tmpOut = cwjSocket.getOutputStream();
        } catch (IOException e) {
        }

        cwjInStream = tmpIn;
        cwjOutStream = tmpOut;
    }

    public void run() {
        // 1024 bytes holds at most 51 whole 20-byte frames per read.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        int kept = 0; // bytes of an unfinished frame, kept at the front of buffer

        // Keep listening to the InputStream until an exception occurs
        while (true) {
            // While canRecieve is false, no read is made and incoming bytes stay in the socket
            // stream.
            if(BluetoothConnection.canRecieve) {
                try {
                    // Read from the InputStream
                    bytes = cwjInStream.read(buffer, kept, buffer.length - kept);
                    if (bytes != -1) {
                        if (BluetoothConnection.IsWriteToFile) {
                            //保存所有读取到的数据
                            handleData(Arrays.copyOfRange(buffer, kept, kept + bytes), bytes, "allData.txt");
                        }
                        kept = parseData(buffer, kept + bytes);
                    }
                } catch (IOException e) {
                    // 断线以后... 回调！
                    BluetoothConnection.isDeviceFound = false;
                    BluetoothConnection._isConnected = false;
                    // Flags are cleared before the event is posted, so the handler already sees
                    // the disconnected state; the loop then ends.
                    BluetoothConnection.callFunc(mHandler, EventType.ON_DISCONNECT);
                    break;
                }
            }
        }
    }

    // Returns how many bytes of an unfinished frame it moved to the front of buffer, for the next
    // read to complete.
    private int parseData(byte[] buffer,int len)
    {
        if(len<20)
        {
            //不是完整包
            return len;
        }
        else
        {
            int pos=0;
            while(pos<len)
            {
                if(len-pos<20)
                {//结尾数据不是完整包...
                    System.arraycopy(buffer, pos, buffer, 0, len - pos);
                    return len - pos;
                }
                // Frame: byte 0 is -86 (0xAA as a signed byte), byte 19 is -69 (0xBB), 20 bytes in
                // all.
                if(buffer[pos]==-86&&buffer[pos+19]==-69)
                {
                    // Byte 1 selects the type: 2 normal, 3 health; other types are skipped but
                    // still consumed.
                    if(buffer[pos+1]==2)
                    { //正常数据包
                        // Readers lock the buffer too, so none sees half a frame.
                        synchronized (BluetoothConnection.normalByteAry) {
                            for(int k=pos;k<=pos+19;k++)
                            {
                                // Shared static buffer, overwritten by every later frame of this type.
                                BluetoothConnection.normalByteAry[k-pos]=buffer[k];
                            }
                        }
                        if(BluetoothConnection.IsWriteToFile)
                        {
                            handleData(BluetoothConnection.normalByteAry,20,"normalData.txt");
                        }
                    }
                    else if(buffer[pos+1]==3)
                    { //健康数据包
                        synchronized (BluetoothConnection.healthByteAry) {
                            for(int k=pos;k<=pos+19;k++)
                            {
                                BluetoothConnection.healthByteAry[k-pos]=buffer[k];
                            }
                        }
                        if(BluetoothConnection.IsWriteToFile)
                        {
                            handleData(BluetoothConnection.healthByteAry, 20, "healthData.txt");
                        }
                    }
                    // With pos++ below this moves 20 bytes past a matched frame; on no match pos
                    // moves by 1 to resync.
                    pos+=19;
                }
                pos++;
            }
        }
        return 0;
    }

    private void handleData(Byte[] byteAry,int byteLen,String filename)
    {
        String txt="";
        for(int i=0;i<byteLen;i++) {
            txt+=String.format("%2x",byteAry[i])+" ";
        }
        BluetoothConnection.WriteTxtFile(txt, "/storage/emulated/0/bike/" + filename);
    }

    private void handleData(byte[] byteAry,int byteLen,String filename)
    {
        String txt="";
        for(int i=0;i<byteLen;i++) {
            // Formatter treats a negative byte as unsigned and pads to width 2: -86 gives "aa", 5
            // gives " 5".
            txt+=String.format("%2x",byteAry[i])+" ";
        }
        BluetoothConnection.WriteTxtFile(txt, "/storage/emulated/0/bike/"+filename);
    }
    /* Sends data to the remote device */
    public boolean write(byte[] bytes) {
        // Failure is reported as false instead of an exception.
        boolean isSuccess = true;
        try {
            cwjOutStream.write(bytes);
        } catch (IOException e) {
            isSuccess = false;
        }
        return isSuccess;
    }

}
