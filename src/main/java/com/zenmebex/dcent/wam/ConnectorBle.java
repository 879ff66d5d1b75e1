/*
 * Connects to bonded Bluetooth LE devices whose names start with DCENT_DEVICE_NAME, keeps one of
 * their GATT connections as the active one, and exchanges framed messages with it over a single
 * communication characteristic. init() registers a broadcast receiver, scans the bonded devices
 * and opens an auto-connect GATT to each, and the adapter or bond broadcasts repeat that scan and
 * reconnect. The first GATT to report a state change while none is active becomes mBluetoothGatt,
 * and any other that connects is disconnected. connect(), send() and receive() block on
 * CountDownLatch fields that the calling thread creates and the GATT callbacks count down, so each
 * latch must exist before the operation that triggers its callbacks starts.
 */
package com.zenmebex.dcent.wam;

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
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth connector for WAM device
 */
public class ConnectorBle extends Connector {

    /**
     * Set true by onCharacteristicRead once the device-name check passes and by connect(); cleared
     * by init(), disconnect() and a disconnect of the active GATT.
     */
    private boolean _isConnected;

    // bluetooth devices
    private final String DCENT_DEVICE_NAME = "D'CENT-iD";
    private BluetoothAdapter mBluetoothAdapter = null;
    private List<BluetoothDevice> _mBleDeviceList = null;
    private BluetoothGatt mBluetoothGatt = null;
    private List<BluetoothGatt> mBluetoothGattList = null;

    // connection
    private final UUID UUID_CONNECTION = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * One count each for the active GATT connecting, its services being discovered and the name
     * read back matching.
     */
    private final int COUNT_FOR_CONNECTION = 3;
    private CountDownLatch mLatchConnection = null;
    private final int CONNECTION_RETRY_COUNT_MAX = 1;
    
    // send ready
    private final int COUNT_FOR_SEND_READY = 1;
    private CountDownLatch mLatchSendReady = null;
    private boolean mIsSendReady = false;

    // communication
    private final UUID UUID_COMMUNICATION = UUID.fromString("e9c56bd1-42b9-11e4-916c-0800200c9a66");
    /**
     * Counted down once by onCharacteristicWrite when the write completes and once by
     * onCharacteristicChanged when the ack notification arrives; a send succeeds only when both
     * arrive within the timeout.
     */
    private final int COUNT_FOR_SEND = 2;
    private CountDownLatch mLatchSend = null;
    private final int COUNT_FOR_RECEIVE = 1;
    private CountDownLatch mLatchReceive = null;
    private BluetoothGattCharacteristic mCommunicateChar = null;
    private BluetoothGattCharacteristic mNotifyChar = null;
    /**
     * A notification whose value is exactly this one byte is taken as a write acknowledgement and
     * is never passed to the receiver as payload.
     */
    private final byte[] WRITE_ACK_BYTES = { 6 };
    private BleReceiver mReceiver = null;

    /**
     * Neither constructor sets up Bluetooth; init() must run before connect(), because
     * scanDevice() clears the device list that initConnectorBle() creates.
     */
    public ConnectorBle(Context context) {
        super(context);
    }

    public ConnectorBle(Context context, ConnectionStateChangedListener l) {
        super(context, l, true);
    }

    /**
     * Prefix match: true only when name has at least length characters and its first length
     * characters equal sample's. With the nine-character sample, "D'CENT-iD 1234" matches, while
     * "D'CENT" is too short and returns false; a null name also returns false. sample must itself
     * have at least length characters.
     */
    private boolean checkDeviceName(String sample, String name, int length) {
        if (name == null || name.length() < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (sample.charAt(i) != name.charAt(i))
                return false;
        }
        return true;
    }

    // check paired devices
    private synchronized void scanDevice() {
        // The list is rebuilt on every scan, so a device that is no longer bonded drops out.
        _mBleDeviceList.clear();
        final BluetoothManager bluetoothManager = (BluetoothManager) _app_context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            LOG.d("Bluetooth not supported");
            return;
        }

        // With the adapter missing or disabled the list stays empty, so connect() returns false
        // and tryToConnectAll() opens nothing.
        if (!mBluetoothAdapter.isEnabled()) {
            LOG.d("Bluetooth Disabled");
            return;
        }

        // add paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Only already bonded devices are considered; no discovery scan is started here.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                LOG.v("deviceName = " + deviceName);
                if (checkDeviceName(DCENT_DEVICE_NAME, deviceName, DCENT_DEVICE_NAME.length())) {
                    LOG.v("FOUND PAIRED : " + device.getName());
                    LOG.d("ADDRESS : " + device.getAddress());
                    _mBleDeviceList.add(device);
                }
            }
        }else{
            LOG.e("No Paired Device");
        }

    }

    /**
     * The lists are created once and reused on later init() calls. One receiver is registered
     * twice, once for each action, and close() unregisters it.
     */
    private void initConnectorBle(Context context) {
        if (_mBleDeviceList == null) {
            _mBleDeviceList = new ArrayList<BluetoothDevice>();
        }

        if (mBluetoothGattList == null) {
            mBluetoothGattList = new ArrayList<BluetoothGatt>();
        }

        // register listener for BLE bond and state change
        context.registerReceiver(_mBluetoothStateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(_mBluetoothStateReceiver, new IntentFilter(
                BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        scanDevice();
        tryToConnectAll();

    }

    @Override
    public void init() {
        // Resets the state the callbacks depend on; with mBluetoothGatt cleared, the first GATT
        // that reports a state change becomes active.
        _isConnected = false;
        mIsSendReady = false;
        mBluetoothGatt = null;
        mLatchReceive = null;
        mReceiver = null;

        initConnectorBle(_app_context);
    }

    /**
     * Rescans and reconnects when the adapter finishes turning on or when a matching device
     * becomes bonded; other bond states and other devices are ignored.
     */
    private BroadcastReceiver _mBluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.d("action : " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent
                        .getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        -1);
                // Only the TURNING_ON to ON transition counts; a missing extra yields -1 and fails
                // the test.
                if (prevState == BluetoothAdapter.STATE_TURNING_ON
                        && state == BluetoothAdapter.STATE_ON) {
                    // BLE Enabled
                    scanDevice();
                    tryToConnectAll();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name can be null; checkDeviceName returns false for it.
                String deviceName = device.getName();
                if (checkDeviceName(DCENT_DEVICE_NAME, deviceName, DCENT_DEVICE_NAME.length())) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // bonded
                        scanDevice();
                        tryToConnectAll();
                    }
                }
            }
        }
    };

    /**
     * connectGatt exists only from API level 18, so older platforms open nothing. releaseGatt()
     * first closes the earlier handles and also disconnects the active connection, so every call
     * starts from no connection. autoConnect true lets the system connect whenever the device
     * comes into range.
     */
    private synchronized void tryToConnectAll() {
        if (Build.VERSION.SDK_INT >= 18) { // API_LEVEL >= 18
            releaseGatt();

            for (BluetoothDevice device : _mBleDeviceList) {
                // after this method finish, onConnectionStateChange callback method is invoked
                BluetoothGatt gatt = device.connectGatt(_app_context, true, mBleGattCallback);
                mBluetoothGattList.add(gatt);
            }
        }
    }

    // gatt callback
    private final BluetoothGattCallback mBleGattCallback = new BluetoothGattCallback() {
        // Only the active GATT drives the connection state; any other that connects is
        // disconnected at once, and it stays in mBluetoothGattList until the next releaseGatt()
        // closes it.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LOG.v("[CALLBACK] onConnectionStateChange *****************************");

            if (mBluetoothGatt == null) {
                mBluetoothGatt = gatt;
            }

            if (mBluetoothGatt == gatt) {
                // Any state change on the active GATT forces the next send() to enable
                // notifications again.
                mIsSendReady = false;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LOG.v("[CALLBACK] Connected to GATT server");
                    if (mLatchConnection != null) {
                        // First of the three connection counts; service discovery then continues
                        // in onServicesDiscovered.
                        mLatchConnection.countDown();
                    }
                    // Attempts to discover services after successful connection.
                    boolean mDiscoverSuccess = gatt.discoverServices();
                    LOG.d("[CALLBACK] discover success is " + mDiscoverSuccess);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LOG.v("[CALLBACK] Disconnected from GATT server");
                    _isConnected = false;
                    // Releases a receive() blocked on the latch; it then inspects whatever state
                    // the receiver reached, which may be neither success nor failure, so it
                    // returns null.
                    if (mLatchReceive != null) {
                        mLatchReceive.countDown();
                    }

                    // Must be cleared before tryToConnectAll(): releaseGatt() then closes this
                    // handle in its loop like the others, and the next GATT to report becomes
                    // active.
                    mBluetoothGatt = null;

                    tryToConnectAll();

                    ConnectorBle.super.OnDisconnected();
                }
            } else {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LOG.v("[CALLBACK] Connected to GATT server (Non connection device)");
                    gatt.disconnect();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LOG.v("[CALLBACK] Disconnected from GATT server (Non connection device)");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LOG.v("[CALLBACK] onServicesDiscovered *****************************");
            // Callbacks from non-active GATT handles are ignored here and in the read, write and
            // changed callbacks.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG.v("[CALLBACK] # New GATT service discovered.");
                // checkGattServices returns true whenever the adapter and active GATT are set,
                // even if the communication characteristic was not found; connect() checks the
                // stored characteristics afterwards.
                if (checkGattServices(gatt.getServices())) {

                    LOG.v(gatt.getDevice().getAddress().toString() + " is Dicovered");
                    if (mLatchConnection != null) {
                        mLatchConnection.countDown();
                    }

                }
            }

        }

        // Handles two kinds of reads: the name characteristic that completes a connection, and
        // follow-up reads of the communication characteristic that end a receive.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            LOG.v("[CALLBACK] onCharacteristicRead *****************************");

            if (gatt != mBluetoothGatt) {
                return;
            }

            // command response data retrieve
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] byteData = characteristic.getValue();

                LOG.v("read data = " + UTIL.byteArrayToHex(byteData));
                LOG.v("from : " + characteristic.getUuid().toString());

                if (characteristic.getUuid().equals(UUID_CONNECTION)) {
                    // Compares the raw value with the device name encoded in the platform default
                    // charset; on a mismatch the connection latch stays at one and connect() times
                    // out.
                    if (Arrays.equals(byteData, gatt.getDevice().getName().getBytes())) {
                        // DCENT connected
                        LOG.v("RECEIVED DCENT NAME");
                        _isConnected = true;

                        // Connected. Countdown connection latch
                        if (mLatchConnection != null) {
                            mLatchConnection.countDown();
                        }

                        ConnectorBle.super.OnConnected();

                    }
                } else if (characteristic.getUuid().equals(UUID_COMMUNICATION)) {
                    // Counted down only once gatherReceivedData has marked the receiver finished;
                    // earlier follow-up reads leave receive() waiting.
                    if (mLatchReceive != null && mReceiver.isFinish()) {
                        // receive finish
                        mLatchReceive.countDown();
                    }
                }

            } else {
                LOG.e("status = " + status);
            }

        }

        // Completion of the request write is the first of the two send counts; the ack
        // notification provides the second.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            LOG.v("[CALLBACK] onCharacteristicWrite ****************************");
            if (gatt != mBluetoothGatt) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG.v("data = " + UTIL.byteArrayToHex(characteristic.getValue()));
                LOG.v("from : " + characteristic.getUuid().toString());

                if (characteristic.getUuid().equals(UUID_COMMUNICATION)) {
                    if (mLatchSend != null) {
                        mLatchSend.countDown();
                    }
                }

            } else {
                LOG.e("status = " + status);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            LOG.v("[CALLBACK] onCharacteristicChanged *************************");
            if (gatt != mBluetoothGatt) {
                return;
            }

            // Readability is checked before the payload branch, because a follow-up read is issued
            // only for readable characteristics.
            boolean isReadable = isReadableCharacteristic(characteristic);
            byte[] byteData = characteristic.getValue();
            LOG.v("data = " + UTIL.byteArrayToHex(byteData));
            LOG.v("from : " + characteristic.getUuid().toString());

            if (characteristic.getUuid().equals(UUID_COMMUNICATION)) {
                // An exact one-byte match means acknowledgement; any other value is response
                // payload.
                if (Arrays.equals(byteData, WRITE_ACK_BYTES)) {
                    if (mLatchSend != null) {
                        mLatchSend.countDown();
                    }
                } else {
                    // receive payload
                    if (mLatchReceive != null) {
                        LOG.v("isReadable = " + isReadable);
                        LOG.d("mLatchReceive count = " + mLatchReceive.getCount());
                        // The chunk is gathered before the read is issued, so by the time
                        // onCharacteristicRead runs, isFinish() already reflects this chunk.
                        // readComplete itself is only logged; the read callback releases
                        // receive().
                        if (isReadable) {

                            boolean readComplete = mReceiver.gatherReceivedData(byteData);
                            readCharacteristic(characteristic);

                            if (readComplete) {
                                LOG.d("RECEIVE FINISH");
                            }
                        }
                    } else {
                        // receive but not sent
                        LOG.e("mLatchReceive is null");
                    }
                }

            }
        }

        // Unlike the other callbacks this one does not check which GATT it came from. The
        // descriptor writes made during service discovery also arrive here, so mIsSendReady can
        // already be true when the first send() runs.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            LOG.v("[CALLBACK] onDescriptorWrite *************************");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG.v("[CALLBACK] Descriptor Write Success");
                // Notification ready

                if (mLatchSendReady != null) {
                    mLatchSendReady.countDown();
                }
                mIsSendReady = true;
            } else {
                LOG.v("[CALLBACK] Descriptor Write Fail");
                mIsSendReady = false;
            }

        }

    };

    /**
     * Waits up to two seconds for all three connection counts. The latch is created before
     * tryToConnectAll() so callbacks arriving early find it. Because tryToConnectAll() tears down
     * the current connection, every call reconnects from scratch.
     */
    private boolean connect_with_latch() {
        // counted down on connection, service discovery and device name read
        mLatchConnection = new CountDownLatch(COUNT_FOR_CONNECTION);
        tryToConnectAll();

        // waiting for connection
        boolean connectionSuccess = false;

        try {
            mLatchConnection.await(2, TimeUnit.SECONDS);
            // The await result is ignored; the remaining count shows both success and timeout.
            if (mLatchConnection.getCount() == 0) {
                // Connect Success
                connectionSuccess = true;
            } else {
                // fail to receive
                LOG.e("Timeout during connection");
                connectionSuccess = false;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            connectionSuccess = false;
        } finally {
            // Cleared in every case so late callbacks skip the countdown instead of counting a
            // latch nobody is waiting on.
            mLatchConnection = null;
        }

        return connectionSuccess;
    }

    /**
     * Returns true without reconnecting when an active GATT exists and the name check has passed;
     * otherwise rescans and runs the full latch sequence.
     */
    @Override
    public boolean connect() {
        if (mBluetoothGatt != null && _isConnected) {
            LOG.d("Already Connected");
            return true;
        }
        scanDevice();

        if (_mBleDeviceList.isEmpty()) {
            LOG.e("No Paired DCENT");
            return false;
        }

        // connect to device
        boolean isConnected = connect_with_latch();

        if (!isConnected) {
            return false;
        }

        // discover services
        boolean isDiscoverSuccess = false;

        // Connecting alone is not enough: discovery must have stored both the communication and
        // notification characteristics, or connect() fails even though the latch completed.
        if (mCommunicateChar != null && mNotifyChar != null) {
            isDiscoverSuccess = true;
            _isConnected = true;
            scanDevice();
            LOG.v("Connected");

        } else {
            LOG.e("Discover Failed");
            return false;
        }

        return isDiscoverSuccess;
    }

    @Override
    public boolean isConnected() {
        return _isConnected;
    }

    @Override
    public boolean isConnectable() {
        return _isConnected;
    }

    /**
     * Does nothing when there is no active GATT. The field and the connection latch are cleared
     * before disconnecting, so callbacks for this handle no longer match mBluetoothGatt and a
     * waiting connect cannot be counted down.
     */
    @Override
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mLatchConnection = null;

        gatt.disconnect();
        gatt.close();
        _isConnected = false;
    }

    /**
     * Disconnects and closes every opened handle other than the active one, ignoring disconnect
     * errors, empties the list, then tears down the active one through disconnect(); afterwards no
     * GATT handle is held.
     */
    private synchronized void releaseGatt() {

        if (mBluetoothGattList != null) {
            for (BluetoothGatt gatt : mBluetoothGattList) {
                if (gatt != null) {
                    if (gatt != mBluetoothGatt) {
                        try {
                            gatt.disconnect();
                        } catch (Exception e) {

                        }

                        LOG.d("gatt close");
                        gatt.close();

                    }
                }
            }
            mBluetoothGattList.clear();
        }

        if (mBluetoothGatt != null) {
            disconnect();
        }

    }

    @Override
    public void close() {
        releaseGatt();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second close() or when init() never ran.
            _app_context.unregisterReceiver(_mBluetoothStateReceiver); // prevent leaked
        } catch (IllegalArgumentException e) {
            // It may call twice
        }
    }

    /**
     * Enables notifications on mNotifyChar and waits up to five seconds for a successful
     * descriptor write. The boolean from setCharacteristicNotification is not checked; a failure
     * shows up only as a timeout.
     */
    private boolean readyToSend() {
        LOG.v("ENTER");
        boolean isReady = false;
        mLatchSendReady = new CountDownLatch(COUNT_FOR_SEND_READY);

        setCharacteristicNotification(mNotifyChar, true);

        try {

            mLatchSendReady.await(5, TimeUnit.SECONDS);
            if (mLatchSendReady.getCount() == 0) {
                // Send Ready Success
                isReady = true;

            } else {
                LOG.e("Timeout during transmit");
                isReady = false;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            isReady = false;
        } finally {
            mLatchSendReady = null;
        }

        LOG.v("LEAVE");
        return isReady;
    }

    /**
     * Writes the first length bytes of bytes to the communication characteristic and waits up to
     * five seconds for both the write completion and the ack. When waitForReceive is true it also
     * prepares a fresh receiver and receive latch for the reply.
     */
    private boolean sendAndWait(byte[] bytes, int length, boolean waitForReceive) {
        LOG.v("ENTER");
        boolean isSend = false;

        byte[] sendBytes = new byte[length];

        if (mBluetoothGatt == null) {
            LOG.e("No mBluetoothGatt");
            return isSend;
        }

        if (mCommunicateChar == null) {
            // not found communication character, just return
            LOG.e("No Communication Characteristic");
            return isSend;
        }

        // Only header plus payload is sent; the caller's buffer is always full packet size, so a
        // short final packet must be trimmed here.
        System.arraycopy(bytes, 0, sendBytes, 0, length);
        LOG.v("sendAndWait = " + UTIL.byteArrayToHex(sendBytes));

        // The latches and receiver are created before the write, because the write and
        // notification callbacks can fire before await is reached.
        mLatchSend = new CountDownLatch(COUNT_FOR_SEND);

        if (waitForReceive) {
            mReceiver = new BleReceiver();
            mLatchReceive = new CountDownLatch(COUNT_FOR_RECEIVE);
        }

        mCommunicateChar.setValue(sendBytes);
        mBluetoothGatt.writeCharacteristic(mCommunicateChar);

        try {
            mLatchSend.await(5, TimeUnit.SECONDS);

            if (mLatchSend.getCount() == 0) {
                // Send Success
                isSend = true;

            } else {
                // write or ack not received in time
                LOG.e("Timeout during transmit");
                isSend = false;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            isSend = false;
        } finally {
            mLatchSend = null;
        }

        LOG.v("LEAVE");
        return isSend;
    }

    /**
     * Splits data into packets that each repeat the total length, carry a sequence number and hold
     * up to BLE_PACKET_DATA_SIZE payload bytes, sending them one at a time and waiting for each
     * ack. With S as that size, 2S+28 bytes go out as packets 0 and 1 with S bytes each and packet
     * 2 with 28; only packet 2 prepares a reply. Empty data sends nothing and prepares no reply.
     */
    @Override
    public void send(byte[] data) throws IOException, ExceptionWam {
        LOG.v("ENTER");
        // Notifications are enabled once and reused until a connection state change clears the
        // flag. If enabling them fails, nothing is sent and send() throws.
        if (!mIsSendReady) {
            if (!readyToSend()) {
                throw new ExceptionWam(2, "Send Message Failed");
            }
        }

        LOG.v("SEND : " + UTIL.byteArrayToHex(data));

        // each packet: 8-byte header (total length, sequence number) and up to 236 bytes payload
        byte[] sendBytes = new byte[BleStream.BLE_PACKET_SIZE];

        // The total length is the whole message length, identical in every packet, not the length
        // of this packet.
        byte[] totalLength = UTIL.getBigEndianBytes(data.length); // total length

        // payload offset
        int readOffset = 0;

        // packet sequence number
        int packetSeqNo = 0;

        while (readOffset < data.length) {

            // payload size
            int payloadLength = BleStream.BLE_PACKET_DATA_SIZE;
            int remainingDataLength = data.length - readOffset;

            if (remainingDataLength <= BleStream.BLE_PACKET_DATA_SIZE) {
                payloadLength = remainingDataLength;
            }

            byte[] packetSeqNoBytes = UTIL.getBigEndianBytes(packetSeqNo);

            System.arraycopy(totalLength, 0, sendBytes, 0, totalLength.length);
            System.arraycopy(packetSeqNoBytes, 0, sendBytes, totalLength.length,
                    packetSeqNoBytes.length);
            System.arraycopy(data, readOffset, sendBytes, BleStream.BLE_PACKET_HEAD_LEN, payloadLength);

            readOffset += payloadLength;

            // the last packet waits for a response
            boolean isLastPacket = readOffset == data.length;

            // A failed or timed-out packet aborts the message; packets already sent are not
            // recalled.
            if (!sendAndWait(sendBytes, BleStream.BLE_PACKET_HEAD_LEN + payloadLength, isLastPacket)) {
                LOG.e("SEND FAILED");
                throw new ExceptionWam(2, "Send Message Failed");
            }

            // init buffer
            Arrays.fill(sendBytes, (byte) 0);

            packetSeqNo++;
        }

        LOG.v("LEAVE");
    }

    /**
     * Must follow a send() whose last packet prepared the receive latch and receiver; otherwise it
     * returns null immediately.
     */
    @Override
    public byte[] receive() throws IOException {
        LOG.v("ENTER");
        byte[] receivedData = null; 
        if (mLatchReceive == null || mReceiver == null) {
            LOG.e("No Ready To Receive"); 
            return receivedData;
        }
        
        try {
            // Waits with no timeout. In this class the latch is counted down in
            // onCharacteristicRead, once the receiver reports it is finished, or when the active
            // connection drops.
            mLatchReceive.await();
            
        } catch (InterruptedException e) { 
            e.printStackTrace();
            return null;
        } finally {
            // Cleared in every case so the next send() prepares its own latch.
            mLatchReceive = null;
        }
        
        // STATE_SUCCESS returns a copy of the gathered bytes. STATE_FAIL throws with the receiver's
        // failure reason. Any other state returns null.
        if (mReceiver.getState() == BleReceiver.STATE_SUCCESS) {
            // Receive Success 
            receivedData = mReceiver.getBytes().clone();
            
        } else if (mReceiver.getState() == BleReceiver.STATE_FAIL) {
            // The reason is read before the receiver reference is dropped.
            String descriptionStr = mReceiver.getmFailReason();
            // fail to receive
            mReceiver = null;
            throw new IOException(descriptionStr); 
        }
        
        mReceiver = null;
        LOG.v("RECV : " + UTIL.byteArrayToHex(receivedData));
        LOG.v("LEAVE");
        return receivedData;
    }

    private boolean isWritableCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        int charaProp = characteristic.getProperties();
        // Either write property counts, with or without response.
        return ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) | (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE)) > 0;
    }

    private boolean isReadableCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        int charaProp = characteristic.getProperties();
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    private boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        int charaProp = characteristic.getProperties();
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
    }

    /**
     * Sets notification on a given characteristic and writes the enable-notification
     * value to each of its descriptors.
     * 
     * @param characteristic Characteristic to act on.
     * @param enabled Value passed to setCharacteristicNotification.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        // Returns the result of the last descriptor write only, and false when the characteristic
        // has no descriptors. Android allows one pending GATT operation per connection, so a write
        // issued while another is pending can return false.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LOG.e("BluetoothAdapter is not initialized");
            return false;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        boolean success = false;
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

        for (BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            success = mBluetoothGatt.writeDescriptor(descriptor);
            LOG.d("Set Notification = " + success);
            LOG.d("set descriptor. to enable notification : "
                    + descriptor.getUuid().toString());
        }

        return success;
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LOG.e("BluetoothAdapter is not initialized");
            return;
        }

        // The result is ignored; the value arrives in onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Visits every characteristic of every service. Each readable one is read, which triggers the
     * name check in onCharacteristicRead. The communication characteristic is stored only if it is
     * both writable and readable. Each notify-capable characteristic gets notifications enabled
     * and becomes mNotifyChar, so the last one visited wins.
     */
    private boolean checkGattServices(List<BluetoothGattService> gattServices) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LOG.e("BluetoothAdapter is not initialized");
            return false;
        }
        LOG.v("gattServices.size() = " + gattServices.size());

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            LOG.v("gattCharacteristics.size() = " + gattCharacteristics.size());
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                LOG.v("UUID = " + gattCharacteristic.getUuid().toString());
                boolean isWritable = isWritableCharacteristic(gattCharacteristic);
                if (isWritable) {
                    LOG.v("[UUID] " + gattCharacteristic.getUuid().toString()
                            + " is Writable");
                }
                boolean isReadable = isReadableCharacteristic(gattCharacteristic);
                if (isReadable) {
                    LOG.v("[UUID] " + gattCharacteristic.getUuid().toString()
                            + " is Readable");
                    readCharacteristic(gattCharacteristic);
                }

                if (isWritable && isReadable) {
                    if (gattCharacteristic.getUuid().equals(UUID_COMMUNICATION)) {
                        mCommunicateChar = gattCharacteristic;
                    }
                }

                if (isNotificationCharacteristic(gattCharacteristic)) {
                    LOG.v("[UUID] " + gattCharacteristic.getUuid().toString()
                            + " is Notification");
                    setCharacteristicNotification(gattCharacteristic, true);
                    mNotifyChar = gattCharacteristic;
                }
            }

        }

        return true;
    }

}
