/*
 * Finds a Bluetooth device by name, connects to it over classic Bluetooth or Bluetooth LE, sends
 * it bytes and exposes values decoded from the latest 20-byte frames it sends back.
 * connect(String) and connect() pick a path from the phone's capability, cached in
 * currentBluetoothVersion, and for a named target also from the version parsed out of that name.
 * Classic discovery runs through broadcast receivers and ConnectThread; LE runs through scan
 * callbacks, a 5-second timer thread and mGattCallback. Events go through callFunc to the
 * IEventCallBack and, when the context came from UnityPlayer, to Unity's GlobalObject. All fields
 * are static and are touched from receiver, timer and GATT callback threads; a context must exist
 * before any connect call.
 */
package com.lorvitix.bluetoothConnection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BluetoothConnection {

	public static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	public static final String BLE_SERVICE_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	public static final String BLE_CHARACTERISTIC_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
	/**
	 * First "_"-separated token an accepted device name must carry, as in "ILODO_4.0".
	 */
	public static final String BIKE_FLAG = "ILODO";
	public static final String TAG = "iLodo-bluetooth";
	
	private static BluetoothAdapter adapter;
	private static BluetoothDevice toConnectedDevice;
	/**
	 * Candidate devices: the classic found-receiver and the LE listing scan add to it,
	 * connectToDevice searches it by name, and a successful match or an LE timeout clears it.
	 */
	private static ArrayList<BluetoothDevice> deviceAry = new ArrayList<BluetoothDevice>();
	/**
	 * Name being looked for; the value "-1" switches mDeviceFoundReceiver from connecting to just
	 * reporting names.
	 */
	private static String deviceName;

	private static IEventCallBack icallBack = null;

	private static Context activity;

	static boolean isDeviceFound = false;

	// try to recieve data or not. volatile: the reading thread must see it change.
	static volatile boolean canRecieve = true;

	private static ConnectThread connectThread;
	static ConnectedThread connectedThread;

	/**
	 * Copy of the last frame whose second byte was 0x02, filled in onCharacteristicChanged and
	 * read by readSpeed and the other read methods under this array's own lock. It holds all zeros
	 * until the first frame, so readers return 0 before then.
	 */
	public static Byte[] normalByteAry = { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, };

	/**
	 * Same as normalByteAry for frames whose second byte is 0x03; only readHeartBeat reads it.
	 */
	public static Byte[] healthByteAry = { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, };

	public static boolean _isConnected = false;
	public static boolean isLeScanning = false;

	// bluetooth 4.0

	
	private static boolean isUnityActivity = false;
	
	private static BluetoothGatt bluetoothGatt;
	/**
	 * Descriptor and characteristic writes not yet done. GATT takes one write at a time: the head
	 * is under way, and its callback starts the next.
	 */
	private static final LinkedList<Object> gattWrites = new LinkedList<Object>();
	/**
	 * -1 means not yet checked and 0 means the phone has no adapter; callers compare it against 1
	 * and 2, while checkVersionByDeviceName reports targets on a 2/4 scale.
	 */
	private static int currentBluetoothVersion = -1;

	/**
	 * configure callback object.
	 */
	public static void setEventCallBackHandler(IEventCallBack iBack) {
		icallBack = iBack;
	}

	/**
	 * set Activity
	 */
	public static void setActivity(Context value) {
		// A context set here stops events from being forwarded to Unity, even if connect later
		// finds one.
		activity = value;
		isUnityActivity = false;
	}

	/**
	 * basic opera("connect", "connectToDevice", "disConnect", "write",
	 * "getEventMessage", normalByteAry healthByteAry)
	 */

	/**
	 * get certain device.
	 */
	public static void connect(String _deviceName) {
		deviceName = _deviceName;
		
		// A rejected name returns here with deviceName already overwritten and nothing started,
		// and no event is sent.
		if(!checkDeviceName(_deviceName))
			return;
		
		// Returns 2, 4 or -1. With -1, because the name carries no version, an LE-capable phone
		// takes connect_4 and a classic-only phone takes connect_2.
		int targetVersion = checkVersionByDeviceName(_deviceName);
		if(activity == null){
			activity = UnityPlayer.currentActivity;
			isUnityActivity = true;
		}
		
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		
		// determine the bluetooth's version.
		// bluetooth 2.0: 1 bluetooth 4.0: 2
		if (currentBluetoothVersion == -1)
			currentBluetoothVersion = getBluetoothVersion(activity);

		// No adapter: the call ends quietly without any event.
		if (currentBluetoothVersion == 0) {
			return;
		}

		if (currentBluetoothVersion == 1) {
			if(targetVersion == 4){
				Log.v(TAG, "current device don't suport bluetooth 4.0, but target device name is in version-4.0." + _deviceName);
				return;
			}
			
			connect_2(_deviceName);
		} else if (currentBluetoothVersion == 2) {
			// current device suport bluetooth 4.0
			Log.v(TAG, "current device suport bluetooth 4.0.");
			if(targetVersion == 2){
				Log.v(TAG, "target device name is in version-2.0.");
				connect_2(_deviceName);
			}else{
				Log.v(TAG, "target device name is in version-4.0.");
				connect_4(_deviceName);
			}
			
		}
	}

	private static void connect_2(String _deviceName){
		
		Log.v(TAG, "discovery and connect with bluetooth 2.0, device name is - " + _deviceName);
		
		// each search starts with no match
		isDeviceFound = false;
		// enable() only requests the change, so the discovery below may not be able to start yet.
		if (!adapter.isEnabled())
			adapter.enable();

		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(
				BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		// enable() only starts turning the adapter on; discovery waits until it is on.
		if (adapter.isEnabled())
			adapter.startDiscovery();
		else
			activity.registerReceiver(mAdapterOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		Log.v(TAG, "bluetooth 2.0 start to discovery ......");

		IntentFilter discoveryFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		IntentFilter finishFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// mDeviceFoundReceiver unregisters itself when the target is found;
		// mDiscoveryFinishedReceiver stays registered.
		activity.registerReceiver(mDeviceFoundReceiver, discoveryFilter);
		activity.registerReceiver(mDiscoveryFinishedReceiver, finishFilter);
	}
	
	private static void connect_4(String _deviceName){
		
		Log.v(TAG, "discovery and connect with bluetooth 4.0, device name is - " + _deviceName);
		
		// each scan starts with no match
		isDeviceFound = false;
		isLeScanning = true;

		Log.v(TAG, "bluetooth 4.0 start to scan device ......"
				+ "------- 1");
		// Matches arrive on connectLeScanCallback, which stops the scan itself and opens GATT.
		adapter.startLeScan(connectLeScanCallback);
		Log.v(TAG, "bluetooth 4.0 start to scan device ......"
				+ "------- 2");

		// Timer that bounds the scan to about 5 seconds. It runs on its own thread, so a
		// DISCOVERY_COMPLETE sent from here reaches the callback on that thread.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
						// sleep to scan device.
						Log.v(TAG, "Thread sleep 5000.");
					Thread.sleep(5000);
				}catch (InterruptedException e) {
						Log.v(TAG, "Thread sleep 5000 --- failed");
					e.printStackTrace();
				}
	
				// time out. stop to scan device.
				isLeScanning = false;
				Log.v(TAG, "bluetooth 4.0 stop to scan device"
						+ "------- 1");
				adapter.stopLeScan(connectLeScanCallback);
				Log.v(TAG, "bluetooth 4.0 stop to scan device"
						+ "------- 2");
	
				// If the scan callback already matched, it already sent DISCOVERY_SUCCESS and this
				// sends nothing; otherwise the attempt is reported as complete with no device.
				if(!isDeviceFound){
					_isConnected = false;
					callFunc(EventType.DISCOVERY_COMPLETE,"");
					deviceAry.clear();
					Log.v(TAG, "bluetooth 4.0 stop to scan device"
							+ "------- 3");
				}
			}
		};
		Log.v(TAG, "bluetooth 4.0 start to scan device ......"
				+ "------- 3");
		Thread thread = new Thread(runnable);
		Log.v(TAG, "bluetooth 4.0 start to scan device ......"
				+ "------- 4");
		thread.start();
		Log.v(TAG, "bluetooth 4.0 start to scan device ......"
				+ "------- 5");
	}

	private static BluetoothAdapter.LeScanCallback connectLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			
			String _deviceName = device.getName();
			Log.v(TAG, "onLeScan - device - " + _deviceName);
			
			//it is the give device
			if (_deviceName != null && _deviceName.equals(deviceName)) {
				adapter.stopLeScan(connectLeScanCallback);
			Log.v(TAG, "the give device has been found, - " + _deviceName);
			Log.v(TAG, "Bluetooth 4.0 stop to scan device.");
				isLeScanning = false;
				
				// autoConnect is true, so the stack keeps trying to connect when the device is in
				// range; the outcome arrives in mGattCallback.
				bluetoothGatt = device.connectGatt(activity, true,
						mGattCallback);
			Log.v(TAG, "Bluetooth 4.0 start to connect device - " + _deviceName);
				toConnectedDevice = device;
				isDeviceFound = true;
				callFunc(EventType.DISCOVERY_SUCCESS, "");
				deviceAry.clear();
			}
		}
	};

	private static BluetoothAdapter.LeScanCallback listLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			
			String _deviceName = device.getName();
			Log.v(TAG, "onLeScan - device - " + _deviceName);
			
			// Drops devices whose names fail the ILODO/LD rules, including unnamed ones, so
			// _deviceName is non-null below.
			if(!checkDeviceName(_deviceName))
				return;
			
			boolean isContains = false;
			BluetoothDevice _device = null;
			// LE scans report the same device many times; this name check lets each name be added
			// and announced only once while it is in deviceAry.
			for(int i=0; i<deviceAry.size(); i++){
				_device = deviceAry.get(i);
				if(_device == null)
					continue;
				
				if(_deviceName.equals(_device.getName())){
					isContains = true;
					break;
				}
			}
			
			if(!isContains){
				deviceAry.add(device);

				Log.v(TAG, "notice - onLeScan - device - " + _deviceName);
				callFunc(EventType.ON_DISCOVERY_ONE_DEVICE, _deviceName);
				
				if(isUnityActivity)
					UnityPlayer.UnitySendMessage("GlobalObject", "BluetoothDeviceFound", _deviceName);
			}
		}
	};

	/**
	 * connect to device.
	 */
	public static void connect() {
		
		// Listing mode: collects matching devices into deviceAry and announces each name, leaving
		// the choice to connectToDevice.
		Log.v(TAG, "discovery devices with bluetooth 4.0");
		
		if(activity == null){
			activity = UnityPlayer.currentActivity;
			isUnityActivity = true;
		}
		
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();

		// determine the bluetooth's version.
		// bluetooth 2.0: 1 bluetooth 4.0: 2
		if (currentBluetoothVersion == -1)
			currentBluetoothVersion = getBluetoothVersion(activity);

		if (currentBluetoothVersion == 0) {
			return;
		}

		if (currentBluetoothVersion == 1) {
			// "-1" puts the discovery receiver in listing mode; connect(String) would refuse it.
			deviceName = "-1";
			connect_2(deviceName);
		}
		else if (currentBluetoothVersion == 2) {
			// current device suport bluetooth 4.0
			isLeScanning = true;

			Log.v(TAG, "bluetooth 4.0 start to scan device ......"
					+ "------- 1");
			// Results go to listLeScanCallback, which only records and reports devices and never
			// connects.
			adapter.startLeScan(listLeScanCallback);
			Log.v(TAG, "bluetooth 4.0 start to scan device ......"
					+ "------- 2");

			Runnable runnable = new Runnable() {
				public void run() {
					try {
							// sleep to scan device.
							Log.v(TAG, "Thread sleep 5000.");
						Thread.sleep(5000);
					}catch (InterruptedException e) {
							Log.v(TAG, "Thread sleep 5000 --- failed");
						e.printStackTrace();
					}
		
					// time out. stop to scan device.
					isLeScanning = false;
					Log.v(TAG, "bluetooth 4.0 stop to scan device"
							+ "------- 1");
					adapter.stopLeScan(listLeScanCallback);
					Log.v(TAG, "bluetooth 4.0 stop to scan device"
							+ "------- 2");
		
					// Unlike connect_4, this fires on every timeout, and deviceAry is kept so
					// connectToDevice can pick from it.
					callFunc(EventType.DISCOVERY_COMPLETE, "");
					Log.v(TAG, "bluetooth 4.0 stop to scan device"
							+ "------- 3");
				}
			};
			Log.v(TAG, "bluetooth 4.0 start to scan device ......"
					+ "------- 3");
			Thread thread = new Thread(runnable);
			Log.v(TAG, "bluetooth 4.0 start to scan device ......"
					+ "------- 4");
			thread.start();
			Log.v(TAG, "bluetooth 4.0 start to scan device ......"
					+ "------- 5");
		}
	}

	/**
	 * connect the got device
	 */
	public static boolean connectToDevice(String deviceName) {
		// Needs activity already set, either by setActivity or by an earlier connect call.
		if(currentBluetoothVersion == -1)
			currentBluetoothVersion = getBluetoothVersion(activity);
		
		if(currentBluetoothVersion == 0)
			return false;
		
		BluetoothConnection.deviceName = deviceName;

		BluetoothDevice device = null;
		// The first entry whose name matches exactly wins; null entries and unnamed devices are
		// skipped.
		int len = deviceAry.size();
		for (int i = 0; i < len; i++) {
			device = deviceAry.get(i);
			if(device == null)
				continue;
			
			if (device.getName() != null && device.getName().equals(deviceName)) {
				
				if(currentBluetoothVersion == 1){
					// stop discovering devices.
					adapter.cancelDiscovery();
					activity.unregisterReceiver(mDeviceFoundReceiver);
					
					toConnectedDevice = device;
					isDeviceFound = true;
	
					// connect to the source device.
					connectThread = new ConnectThread(device);
					connectThread.start();
					deviceAry.clear();
					
					return true;
					
				}else if(currentBluetoothVersion == 2){
					toConnectedDevice = device;
					isDeviceFound = true;
					// Same autoConnect GATT connection as connectLeScanCallback uses; services are
					// then set up in mGattCallback.
					bluetoothGatt = device.connectGatt(activity, true,
						mGattCallback);
					
					deviceAry.clear();
					
					return true;
				}
			}
		}
		
		// No device with that name in deviceAry, or an LE-capable phone with a version other than
		// 1 or 2: nothing is started.
		return false;
	}

	// bluetooth 4.0
	private static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A STATE_CONNECTED link is not yet usable; services must be discovered first, and
			// onServicesDiscovered then configures them.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.v(TAG, "onConnectionStateChange - connected");
				_isConnected = true;
				// Attempts to discover services after successful
				// connection.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.v(TAG, "onConnectionStateChange - disconnected");
				_isConnected = false;
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v(TAG, "onServicesDiscovered");
			// On a failed discovery nothing is configured and no event is sent, though
			// _isConnected stays true from the state change.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Every characteristic of every service is configured, not only
				// BLE_CHARACTERISTIC_UUID. Each one gets no-response writes, notifications, and
				// the same 20-byte 0xAA...0xBB frame. The writes are queued and go one at a time.
				gattWrites.clear();
				// Reads services from the bluetoothGatt field rather than the gatt argument; both
				// refer to the connection opened by connectGatt.
				ArrayList<BluetoothGattCharacteristic> list = getCharacteristics();
				for (int i = 0; i < list.size(); i++) {
					BluetoothGattCharacteristic gattCharacteristic = list.get(i);
					if (gattCharacteristic != null) {
						// set
						gattCharacteristic
								.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						// Queues this characteristic's descriptor writes first, so the queue order
						// is its descriptors, then its frame, then the next characteristic's
						// entries.
						setCharacteristicNotification(gattCharacteristic, true);
						// write
						byte[] byteAry = new byte[] { (byte) 0xAA, (byte) 01,
								(byte) 01, (byte) 01, (byte) 01, (byte) 01,
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0xBB };
						gattCharacteristic.setValue(byteAry);
						queueGattWrite(gattCharacteristic);
						Log.v(TAG, "writeCharacteristic - queued - " + gattCharacteristic.getUuid().toString());
					}
				}

				// Fires as soon as the writes are queued, before any of them has completed.
				_isConnected = true;
				callFunc(EventType.ON_CONNECT_SUCCESS, "");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.v(TAG, "onCharacteristicRead");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.v(TAG, "onDescriptorWrite");
			// Each finished descriptor write frees the queue for its next entry; without this the
			// queue would stall after the first write.
			nextGattWrite();
		}

		// 数据
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// record byte ary.
			 byte[] data= characteristic.getValue();

			// Only exact 20-byte frames with 0xAA first and 0xBB last are kept, for example AA 02
			// ... BB. Anything else, including a frame whose second byte is neither 0x02 nor 0x03,
			// is dropped and leaves the stored arrays unchanged.
			if (data.length != 20)
				return;

			if (data[0] == (byte) 0xAA && data[19] == (byte) 0xBB) {
				if (data[1] == (byte) 0x02) {
					// All 20 bytes are copied under the same lock the read methods take, so a
					// reader never sees half of one frame and half of another.
					synchronized (normalByteAry) {
						for (int j = 0; j <= 19; j++) {
							normalByteAry[j] = data[j];
						}
					}
				} else if (data[1] == (byte) 0x03) {

					synchronized (healthByteAry) {
						for (int j = 0; j <= 19; j++) {
							healthByteAry[j] = data[j];
						}
					}
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.v(TAG, "onReadRemoteRssi");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			Log.v(TAG, "onCharacteristicWrite");
			// Same hand-off as onDescriptorWrite, for the queued 0xAA...0xBB frame writes.
			nextGattWrite();
		}

	};

	/**
	 * Flattens every characteristic of every discovered service into one list, in service order.
	 */
	private static ArrayList<BluetoothGattCharacteristic> getCharacteristics() {
		ArrayList<BluetoothGattCharacteristic> list = new ArrayList<BluetoothGattCharacteristic>();
		List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
		for (BluetoothGattService gattService : serviceList) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
				list.add(characteristic);
			}
		}
		return list;
	}

	private static void queueGattWrite(Object write) {
		synchronized (gattWrites) {
			gattWrites.add(write);
			// A size of 1 after adding means the queue was empty and no write is in flight, so
			// this one starts now; otherwise it waits for nextGattWrite.
			if (gattWrites.size() == 1)
				startGattWrite();
		}
	}

	// The head's callback has come: the next write starts.
	private static void nextGattWrite() {
		synchronized (gattWrites) {
			// Removes the head that just finished; on an empty queue poll returns null and
			// startGattWrite then does nothing.
			gattWrites.poll();
			startGattWrite();
		}
	}

	private static void startGattWrite() {
		// Callers hold the gattWrites lock; the head stays in the queue until its callback removes
		// it.
		Object write = gattWrites.peek();
		// Descriptor writes and characteristic writes share one queue and are told apart by type.
		if (write instanceof BluetoothGattDescriptor)
			bluetoothGatt.writeDescriptor((BluetoothGattDescriptor) write);
		else if (write != null)
			bluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) write);
	}

	@SuppressLint("InlinedApi")
	public static void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (adapter == null || adapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Enables notifications locally only; the descriptor writes queued below are what make the
		// device send them.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		List<BluetoothGattDescriptor> descList = characteristic
				.getDescriptors();
		// Every non-null descriptor of the characteristic is set to ENABLE_NOTIFICATION_VALUE and
		// queued, in the order getDescriptors returns.
		for (BluetoothGattDescriptor descriptor : descList) {
			if (descriptor != null) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				queueGattWrite(descriptor);
			}
		}
	}

	/**
	 * disconnect.
	 */
	public static void disConnect() {
		// Only a classic connection has a ConnectThread to cancel.
		if (connectThread != null){
			connectThread.cancel();
		}
		isDeviceFound = false;
		
		// GATT is closed only on an LE-capable phone.
		if(currentBluetoothVersion == 2){
			if(bluetoothGatt != null)
				bluetoothGatt.close();
		}

		_isConnected = false;

	}

	/**
	 * begin to recieve.
	 */
	public static void startRecieve() {
		canRecieve = true;
	}

	/**
	 * stop to recieve.
	 */
	public static void stopRecieve() {
		canRecieve = false;
	}

	/**
	 * write data to device.
	 */
	public static boolean write(byte[] bytes) {
		// Classic-only phone: bytes go through connectedThread, and nothing is sent while it is
		// null.
		if (currentBluetoothVersion == 1) { // bluetooth 2.0
		if (connectedThread != null){
			boolean _write = connectedThread.write(bytes);
			Log.v(TAG, "write - " + _write + " - " + getByteAryString(bytes));
			return _write;
		}
		}else if(currentBluetoothVersion == 2){ // bluetooth 4.0
			
			// On an LE-capable phone the target's name decides the channel: a name tagged 2 uses
			// the classic thread when it exists, and any other name goes through GATT.
			int targetVersion = checkVersionByDeviceName(deviceName);
	
			//bluetooth 2.0
			if(targetVersion == 2 && connectedThread != null){
				boolean _write = connectedThread.write(bytes);
				Log.v(TAG, "write - " + _write + " - " + getByteAryString(bytes));
				return _write;
			}
			
			if(bluetoothGatt == null)
				return false;
			
			// bluetooth 4.0
			BluetoothGattService gattService = null;
			BluetoothGattCharacteristic gattCharacteristic = null;
			// Writes go only to BLE_CHARACTERISTIC_UUID inside BLE_SERVICE_UUID; a device without
			// both gets false and nothing is sent.
			gattService = bluetoothGatt.getService(UUID
					.fromString(BLE_SERVICE_UUID));
			if (gattService != null) {
				gattCharacteristic = gattService.getCharacteristic(UUID
						.fromString(BLE_CHARACTERISTIC_UUID));
			}
	
			if (gattCharacteristic == null)
				return false;
	
			gattCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	
			// write
			gattCharacteristic.setValue(bytes);
	
			// The result says whether the stack accepted the write request, not whether the device
			// received it.
			boolean _result = bluetoothGatt.writeCharacteristic(gattCharacteristic);
			Log.v(TAG, "write - BLE - " + _result + " - " + getByteAryString(bytes));
			return _result;
		}
		// Reached for versions -1 and 0, and on a classic-only phone without a connectedThread.
		return false;
	}

	/**
	 * get message from eventType.
	 */
	public static String getEventMessage(int type) {
		
		return EventType.getEventMessage(type);
	}

	/**
	 * Read the current speed.
	 */
	// 读取实时速度
	public static int readSpeed() {
		int result = -1;
		synchronized (normalByteAry) {
			// Little-endian 16-bit value from bytes 7 and 8: byte 7 = 0x34 and byte 8 = 0x12 give
			// 0x1234 = 4660. The & 0xff keeps each unboxed Byte unsigned, so the result is 0 to
			// 65535.
			result = ((normalByteAry[8] & 0xff) << 8)
					| (normalByteAry[7] & 0xff);
		}
		return result;
	}

	/**
	 * Read the direction angle.
	 */
	public static short readDir() {
		short result = -1;

		synchronized (normalByteAry) {
			// Bytes 11 and 12 are combined the same way but cast to short, so values of 0x8000 and
			// up come out negative: 0xFF and 0xFF give -1.
			result = (short) (((normalByteAry[12] & 0xff) << 8) | (normalByteAry[11] & 0xff));
		}
		return result;
	}

	/**
	 * Read keystroke information.
	 * 
	 * @return the key code
	 */
	public static int readKeyCode() {
		int result = -1;

		synchronized (normalByteAry) {
			// Single unsigned byte 5, 0 to 255.
			result = (normalByteAry[5] & 0xff);
		}

		return result;
	}

	/**
	 * Read heart rate information.
	 */
	public static int readHeartBeat() {
		int result = -1;

		synchronized (healthByteAry) {
			// Unsigned byte 4 of the 0x03 frame, 0 to 255; it stays 0 until such a frame arrives.
			result = (healthByteAry[4] & 0xff);
		}

		return result;
	}

	/**
	 * Read drag the current information in real time.
	 * 
	 * @return Position integer
	 */
	public static int readDrag() {
		int result = -1;

		synchronized (normalByteAry) {
			// Unsigned byte 10 of the 0x02 frame.
			result = (normalByteAry[10] & 0xff);
		}

		return result;
	}

	/**
	 * Reading the current distance traveled.
	 */
	public static int readDistance() {
		int result = -1;

		synchronized (normalByteAry) {
			// Little-endian from bytes 15 and 16: 0x10 and 0x00 give 16.
			result = ((normalByteAry[16] & 0xff) << 8)
					| (normalByteAry[15] & 0xff);
		}

		return result;
	}

	/**
	 * Read pedal frequency
	 */
	public static int readcadence() {
		int result = -1;

		synchronized (normalByteAry) {
			// Unsigned byte 6 of the 0x02 frame.
			result = (normalByteAry[6] & 0xff);
		}

		return result;
	}

	/**
	 * Read the time.
	 */
	public static int readTime() {
		int result = -1;

		synchronized (normalByteAry) {
			// Little-endian from bytes 17 and 18, 0 to 65535.
			result = ((normalByteAry[18] & 0xff) << 8)
					| (normalByteAry[17] & 0xff);
		}

		return result;
	}

	/**
	 * get package from normalByteAry
	 */
	public static int readAPakage(byte[] byteAry) {
		int len = 0;
		synchronized (normalByteAry) {
			// Copies all 20 bytes, markers included, so byteAry must hold at least 20 elements or
			// an ArrayIndexOutOfBoundsException is thrown; the return value is then always 20.
			for (int i = 0; i < normalByteAry.length; i++) {
				byteAry[i] = normalByteAry[i];
				len++;
			}
		}

		return len;
	}

	/**
	 * Read the cache size
	 */
	public static int getCacheSize() {
		// Returns the constant -1.
		return -1;
	}

	/**
	 * If attach the current device
	 * 
	 * @return true: connected false : false not connected
	 */
	public static boolean isConnected() {
		// Set by GATT state changes and service discovery, cleared by disConnect and by discovery
		// ending without a match.
		return _isConnected;
	}

	/**
	 * BroadcastReceiver for ACTION_FOUND (Discovery)
	 */
	private static final BroadcastReceiver mDeviceFoundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Every found device is recorded, whatever its name; the classic search does not
				// skip duplicates.
				deviceAry.add(device);

				String _deviceName = device.getName();

				// In listing mode, started by connect(), names are only announced; nothing is
				// connected.
				if (deviceName.equals("-1")) {
					if (checkDeviceName(_deviceName)) {
						callFunc(EventType.ON_DISCOVERY_ONE_DEVICE, _deviceName);
						if(isUnityActivity)
							UnityPlayer.UnitySendMessage("GlobalObject", "BluetoothDeviceFound", _deviceName);
					}
				} else {
					// Exact match on the name given to connect(String): discovery stops, this
					// receiver is removed, and a ConnectThread is started for the device.
					if (deviceName.equals(_deviceName)) {
						// stop discovering
						adapter.cancelDiscovery();

						activity.unregisterReceiver(mDeviceFoundReceiver);

						toConnectedDevice = device;
						isDeviceFound = true;
						callFunc(EventType.DISCOVERY_SUCCESS, "");
						// connect to the source device.
						connectThread = new ConnectThread(device);
						connectThread.start();

						deviceAry.clear();
					}
				}
			}
		}
	};

	private static final BroadcastReceiver mDiscoveryFinishedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// In listing mode isDeviceFound stays false unless connectToDevice has picked a
				// device, so the end of discovery reports DISCOVERY_COMPLETE.
				if (!isDeviceFound) {
					_isConnected = false;
					callFunc(EventType.DISCOVERY_COMPLETE, "");
				}
			}
		}
	};

	/**
	 * Starts the discovery that connect_2 left waiting for the adapter to turn on.
	 */
	private static final BroadcastReceiver mAdapterOnReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Ignores other state changes, such as STATE_TURNING_ON, and waits for STATE_ON before
			// starting the deferred discovery.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
				activity.unregisterReceiver(mAdapterOnReceiver);
				adapter.startDiscovery();
			}
		}
	};

	synchronized static void callFunc(Handler handler, int what) {
		// Posts what = 1 with the event code in arg1; MainThreadHandler turns that into a callback
		// on the handler's looper thread.
		Message msg = handler.obtainMessage(1, what, 0, null);
		handler.sendMessage(msg);
	}

	private static void callFunc(Integer eventType, String message) {
		// Runs on the calling thread, which may be a receiver, timer or GATT thread; callers that
		// need the main thread can use the Handler overload instead.
		if(icallBack != null){
			icallBack.onEvent(eventType, message);
		}
			
			// Unity receives only the event code as text; the message string goes to icallBack
			// alone.
			if(isUnityActivity){
		UnityPlayer.UnitySendMessage("GlobalObject", "BluetoothMessage",
				eventType.toString());
			}
	}

	static class MainThreadHandler extends Handler {

		public MainThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 1 mirrors callFunc(Integer, String) with an empty message; case 2 and any other
			// code do nothing.
			switch (msg.what) {
			case 1:
				// forward the event to the callback and to Unity
				if (icallBack != null) {
					icallBack.onEvent(msg.arg1, "");
				}
				
				if(isUnityActivity){
				UnityPlayer.UnitySendMessage("GlobalObject",
						"BluetoothMessage", Integer.toString(msg.arg1));
				}
				break;
			case 2:
				break;
			}
		}
	}

	/**
	 * 设置数据写文件
	 */
	static public Boolean IsWriteToFile = false;

	public static void SetIfWriteToFile(Boolean b) {
		IsWriteToFile = b;
	}

	/***
	 * 写文件的方法
	 */
	static public void WriteTxtFile(String strcontent, String strFilePath) {
		// 每次写入时，都换行写
		String strContent = strcontent + "\n";
		try {
			// Missing parent directories and the file are created first, so the first call on a
			// new path works.
			File file = new File(strFilePath);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				// Seeking to the current length appends; the text is encoded with the platform
				// default charset. Any exception is caught and ignored, so the method returns
				// normally whether or not the line was written.
				raf.seek(file.length());
				raf.write(strContent.getBytes());
			} finally {
				raf.close();
			}
		} catch (Exception e) {

		}
	}
	
	private static int getBluetoothVersion(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager.getAdapter();

		// 0 means no adapter, 2 means the phone reports the LE feature, and 1 means classic only.
		int bluetoothVersion = 1;

		if (adapter == null) {
			bluetoothVersion = 0;
		} else if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			bluetoothVersion = 2;
		} else {
			bluetoothVersion = 1;
		}

		return bluetoothVersion;
	}
	
	private static String getByteAryString(byte[] data){
		StringBuilder stringBuilder = new StringBuilder(data.length);
		if (data != null && data.length > 0) {
			// Each byte becomes uppercase hex with a trailing space: {0x0A, (byte) 0xFF} gives
			// "0x0A 0xFF ", since the formatter prints negative bytes as their unsigned value.
			for (byte byteChar : data)
				stringBuilder.append(String.format("0x%02X ", byteChar));
		}
		
		return stringBuilder.toString();
	}
	
	private static boolean checkDeviceName(String deviceName){
		if(deviceName == null || deviceName.length() <= 0)
			return false;
		
		// First accepted form: exactly 11 characters starting with "LD", such as "LD4A1234567".
		if(deviceName.length() == 11){
			String header = deviceName.substring(0, 2);
			if(header.equals("LD"))
				return true;
		}
		
		String[] strAry = deviceName.split("_");
		// A name made only of underscores, such as "___", splits to an empty array and is rejected
		// here.
		if(strAry == null || strAry.length <= 0)
			return false;
		
		// Second accepted form: first token equal to BIKE_FLAG, so "ILODO_4.0" passes and
		// "BIKE_4.0" fails.
		if(strAry[0].equals(BIKE_FLAG))
			return true;
		
		return false;
	}
	
	private static int checkVersionByDeviceName(String deviceName){
		if(deviceName == null || deviceName.length() <= 0)
			return -1;
		
		if(deviceName.length() == 11){
			String header = deviceName.substring(0, 2);
			if(header.equals("LD")){
				// The third character carries the version: "LD2..." gives 2 and "LD4..." gives 4.
				// Any other character falls through to the underscore check below.
				String v = deviceName.substring(2, 3);
				if(v.equals("2"))
					return 2;
				else if(v.equals("4"))
					return 4;
			}
				
		}
		
		String[] strAry = deviceName.split("_");
		if(strAry == null || strAry.length <= 0)
			return -1;
		
		// Needs a second token: "ILODO_2.0" gives 2, "ILODO_4.0" gives 4, and "ILODO" or
		// "ILODO_3.0" give -1.
		if(strAry[0].equals(BIKE_FLAG) && strAry.length > 1){
			if(strAry[1].equals("2.0"))
				return 2;
			else if(strAry[1].equals("4.0"))
				return 4;
		}
		
		return -1;
	}

}
