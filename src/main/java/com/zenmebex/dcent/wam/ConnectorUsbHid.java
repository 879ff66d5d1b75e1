/*
 * Connects to the wallet over USB HID and moves request and response bytes through its interrupt
 * endpoints. init() registers the attach, detach and permission broadcast receivers and scans for
 * the device; scanDevice() finds it by vendor and product ID and asks for permission when it is
 * missing. connect() opens the device and claims interface 0, and it must succeed before send() or
 * receive() are used, since both rely on the stored connection and endpoints. Both split the data
 * into fixed-size packets, each with an 8-byte header holding the total length and the block
 * index. _ConnectState is shared by these methods and the receivers, and disconnect() and close()
 * tear the state down.
 */
package com.zenmebex.dcent.wam;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class ConnectorUsbHid extends Connector
{
    /**
     * Obtained once, on the first scanDevice() call, and then reused by connect() to open the
     * device.
     */
    private UsbManager _usb_manager = null;
    private UsbDevice _device = null;
    private UsbDeviceConnection _connection = null;
    /**
     * The interrupt IN and OUT endpoints of interface 0, filled by connect() and cleared by
     * disconnect(); connect() only fills an endpoint that is still null.
     */
    private UsbEndpoint _mInEndPoint;
    private UsbEndpoint _mOutEndPoint;
    /**
     * Only its length is read: in receive() it caps the starting capacity of the output stream, so
     * a huge advertised total length does not allocate that much up front.
     */
    private byte[] _read_buffer = new byte[1024*32];

    private final static int DCENT_USB_VID = 12104; //0x2f48;
    private final static int DCENT_USB_PID = 8496;  //0x2130;

    /**
     * WITH_PERMISSION is set by the attach receiver when not connected, by the permission
     * receiver (or by init() for a device that already has permission), and CONNECTED only by
     * connect(). disconnect() resets it to DISCONNECTED.
     */
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_ATTACHED_NO_PERMISSION = 1;
    private final static int STATE_ATTACHED_WITH_PERMISSION = 2;
    private final static int STATE_CONNECTED = 3;
    /**
     * Read by isConnected() and isConnectable() and written by connect(), disconnect(), init() and
     * the broadcast receivers.
     */
    private int _ConnectState = STATE_DISCONNECTED;

    /**
     * Action of the broadcast that UsbManager sends back through the PendingIntent built in
     * scanDevice(); mUsbReceiver listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.zenmebex.dcent.wam.USB_PERMISSION";

    public ConnectorUsbHid(Context context)
    {
        super(context);
    }
    public ConnectorUsbHid(Context context, ConnectionStateChangedListener state_changed_listener)
    {
        super(context, state_changed_listener, false);
    }

    /**
     * Returns the first attached device with the wallet's vendor and product ID that already has
     * permission and at least one interface, or null if there is none.
     */
    private UsbDevice scanDevice(Context context)
    {
        if (_usb_manager == null)
        {
            _usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        HashMap<String, UsbDevice> devlist = _usb_manager.getDeviceList();
        for (UsbDevice dev : devlist.values())
        {
            LOG.v( "Device Vendor ID[0x%X]  Product ID[0x%X]", dev.getVendorId(), dev.getProductId());
            if (dev.getVendorId() == DCENT_USB_VID  &&  dev.getProductId() == DCENT_USB_PID)
            {
                LOG.v("DCENT Device Found");
                if(!_usb_manager.hasPermission(dev))
                {
                    // Permission is asked for asynchronously. The answer arrives later at
                    // mUsbReceiver, so this device is skipped for now and the scan goes on.
                    PendingIntent pi = PendingIntent.getBroadcast(_app_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    _usb_manager.requestPermission(dev, pi);
                    LOG.e("No Permission");
                    continue;
                }
                LOG.v("hasPermission Success - start to open");
                if (dev.getInterfaceCount() < 1)
                {
                    LOG.e("No Interface");
                    continue;
                }
                LOG.v("Device Interface Count: %d", dev.getInterfaceCount());
                return dev;
            }
        }
        LOG.d("USB Device not found");
        return null;
    }

    /**
     * Registers the receivers before scanning, so that the permission answer to a request made
     * during the scan is caught by mUsbReceiver.
     */
    @SuppressLint("WrongConstant")
	@Override
    public void init()
    {
        registerReceivers(_app_context);
        _device = scanDevice(_app_context);
        // A device that already has permission gets no permission broadcast, so it is marked and
        // announced here as the permission receiver does for a fresh grant.
        if (_device != null)
        {
            _ConnectState = STATE_ATTACHED_WITH_PERMISSION;
            OnConnected();
        }
    }

    /**
     * The three receivers are removed again in close().
     */
    private void registerReceivers(Context context)
    {
        context.registerReceiver(mUsbAttachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(mUsbDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    /**
     * Opens the wallet and claims interface 0, returning false on any setup failure. Calling it
     * when already connected returns true without touching the device.
     */
    @SuppressLint("WrongConstant")
	@Override
    public boolean connect()
    {
        if (_ConnectState == STATE_CONNECTED) return true;

        // Rescans instead of trusting _device, so a device that was unplugged or has lost
        // permission yields false here.
        _device = scanDevice(_app_context);

        if (_device == null) return false;

        UsbInterface usbInterface = _device.getInterface(0);
        // Keeps the interrupt endpoints of each direction. The loop stops as soon as an OUT
        // endpoint is stored.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++)
        {
            if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
            {
                if (_mOutEndPoint == null  &&  usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    _mOutEndPoint = usbInterface.getEndpoint(i);
                    break;
                }
                else if (_mInEndPoint == null  &&  usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
                {
                    _mInEndPoint = usbInterface.getEndpoint(i);
                }
            }
        }

        if (_mOutEndPoint == null  ||  _mInEndPoint == null)
        {
            LOG.e("End Point Not Found");
            return false;
        }

        // send() and receive() build and read packets of exactly USB_PACKET_SIZE bytes, so both
        // endpoints must use that maximum packet size.
        if (_mOutEndPoint.getMaxPacketSize() != UsbStream.USB_PACKET_SIZE  ||  _mInEndPoint.getMaxPacketSize() != UsbStream.USB_PACKET_SIZE)
        {
            LOG.e("End Point Packet Size Invalid");
            return false;
        }

        _connection = _usb_manager.openDevice(_device);
        if (_connection==null)
        {
            LOG.e("Fail to open Device ");
            return false;
        }
        LOG.v("Open Success");
        // With force set to true, Android detaches any kernel driver bound to the interface so
        // that this app can claim it.
        boolean is_claim_interface = _connection.claimInterface(usbInterface, true);   // bool force = true
        if (!is_claim_interface)
        {
            LOG.e("Claim Interface failed");
            _connection.close();
            _connection = null;
            return false;
        }

        // check interface class
        if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID)
        {
            // The class is checked only after the claim has succeeded; a non-HID interface ends
            // connect() with an exception rather than a false return.
            throw new IllegalStateException("Interface class is not USB_CLASS_HID");
        }

        _ConnectState = STATE_CONNECTED;

        LOG.v("Connecting success");

        return true;
    }

    @Override
    public boolean isConnected()
    {
        return _ConnectState == STATE_CONNECTED;
    }

    /**
     * True once the device is connected, or once it is attached with permission granted, which
     * means connect() can be tried.
     */
    @Override
    public boolean isConnectable()
    {
        return isConnected() || _ConnectState == STATE_ATTACHED_WITH_PERMISSION;
    }

    /**
     * Releases the interface and closes the connection, swallowing errors so that teardown always
     * reaches the state reset.
     */
    @Override
    public void disconnect()
    {
        if (_device != null)
        {
            UsbInterface usbInterface = _device.getInterface(0);
            if (_connection != null)
            {
                try{ _connection.releaseInterface(usbInterface); } catch (Exception e) {}
                try{ _connection.close(); } catch (Exception e) {}
                _connection = null;
                // The endpoints must be cleared because connect() only assigns endpoints that are
                // null, so a later connect() picks them up again.
                _mOutEndPoint = null;
                _mInEndPoint = null;
            }
        }

        _ConnectState = STATE_DISCONNECTED;
    }

    /**
     * Disconnects and then removes the receivers. Android throws IllegalArgumentException for a
     * receiver that was never registered, for example when init() did not run.
     */
    @Override
    public void close()
    {
        disconnect();

        try
        {
            _app_context.unregisterReceiver(mUsbAttachReceiver);
            _app_context.unregisterReceiver(mUsbDetachReceiver);
            _app_context.unregisterReceiver(mUsbReceiver);
        }
        catch (IllegalArgumentException e)
        {
            /* ignore */
        }
    }

    /**
     * Sends data as numbered packets, each holding the 4-byte big-endian total length, the 4-byte
     * block index and one payload slice, and waits for each packet before queuing the next.
     */
    @Override
    public void send(byte[] data) throws IOException
    {

        int nBlockCnt = 0;
        int nRemainLen = 0;
        int nBlockIdx = 0;
        int PAYLOAD_SIZE = UsbStream.USB_PACKET_PAYLOAD_LEN;
        int PKT_SIZE = UsbStream.USB_PACKET_SIZE;
        byte [] byDataLen = new byte[4];
        byte [] byBlockIdx = new byte[4];

        // The spare PAYLOAD_SIZE bytes leave room for the zero padding added below.
        ByteBuffer dataBuffer = ByteBuffer.allocate(data.length + PAYLOAD_SIZE);
        dataBuffer.put(data);
        // Pads with zeros up to a whole number of payloads. If the payload size were 56, 100 bytes
        // of data would become 112, sent as blocks 0 and 1. Data that is already a multiple is not
        // padded, and empty data sends no packet.
        while(dataBuffer.position() % PAYLOAD_SIZE > 0) {
            dataBuffer.put((byte)0);
        }

        UsbRequest mUsbRequestWrite = new UsbRequest();
        mUsbRequestWrite.initialize(_connection, _mOutEndPoint);

        nRemainLen = dataBuffer.position();

        nBlockCnt = nRemainLen / PAYLOAD_SIZE;

        dataBuffer.rewind();

        // Every packet carries the unpadded length, so the receiver can drop the padding.
        byDataLen = UTIL.getBigEndianBytes(data.length);

        for (nBlockIdx = 0; nBlockIdx < nBlockCnt; nBlockIdx++)
        {
            byte[] send_data = new byte[PKT_SIZE];
            byBlockIdx = UTIL.getBigEndianBytes(nBlockIdx);
            System.arraycopy(byDataLen, 0, send_data, 0, byDataLen.length);	// total len = 4
            System.arraycopy(byBlockIdx, 0, send_data, byDataLen.length, byBlockIdx.length);	// block index = 4
            // The offset works out to USB_PACKET_HEAD_LEN, so the payload starts right after the
            // header.
            dataBuffer.get(send_data, PAYLOAD_SIZE + UsbStream.USB_PACKET_HEAD_LEN - PAYLOAD_SIZE, PAYLOAD_SIZE);

            LOG.d("send = " + UTIL.byteArrayToHex(send_data));
            // UsbRequest.queue(ByteBuffer) only exists from API 26 (O); older versions take an
            // explicit length.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mUsbRequestWrite.queue(ByteBuffer.wrap(send_data));
            } else {
                mUsbRequestWrite.queue(ByteBuffer.wrap(send_data), PKT_SIZE);
            }
            // Blocks until the queued request completes, so the single UsbRequest can be reused
            // for the next block.
            _connection.requestWait();
        }
        mUsbRequestWrite.close();
    }

    /**
     * Reads packets until the total length given in their headers has been collected, and returns
     * exactly that many payload bytes.
     */
    @Override
    public byte[] receive() throws IOException
    {
        int nBlockIdx = 0;
        int nNextBlockIdx = 0;
        int nTotalDataLen = 0;
        int nTotalReadLen = 0;
        int nPayloadSize = UsbStream.USB_PACKET_PAYLOAD_LEN;
        int nPktSize = UsbStream.USB_PACKET_SIZE;

        ByteBuffer readBuffer = ByteBuffer.allocate(nPktSize);
        UsbRequest mUsbRequestRead = new UsbRequest();
        mUsbRequestRead.initialize(_connection, _mInEndPoint);

        byte [] recv_data = null;
        ByteArrayOutputStream data = null;
        int nFirstDataLen = 0;
        try {
            do
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Resets the position so the whole packet buffer is free for the incoming
                    // data.
                    readBuffer.clear();
                    mUsbRequestRead.queue(readBuffer);
                } else {
                    mUsbRequestRead.queue(readBuffer, nPktSize);
                }
                _connection.requestWait();
                // array() returns the buffer's backing array itself, so its payload must be copied
                // out before the next read overwrites it.
                recv_data = readBuffer.array();
                LOG.d("read = " +  UTIL.byteArrayToHex(recv_data));

                nTotalDataLen = UTIL.readBigU4(recv_data, 0);
                nBlockIdx = UTIL.readBigU4(recv_data, 4);

                // Blocks must arrive as 0, 1, 2 and so on. Each header needs a positive total
                // length that matches the first packet's, or the read fails with IOException.
                if (nBlockIdx < 0)
                {
                    throw new IOException("Communication error");
                }
                else if (nBlockIdx != nNextBlockIdx)
                {
                    LOG.e("blk_idx = " + nBlockIdx);
                    LOG.e("next_blk_idx = " + nNextBlockIdx);

                    throw new IOException("Communication error - block idx invalid");
                }
                else if (nTotalDataLen <= 0)
                {
                    throw new IOException("Communication error - total length invalid");
                }
                else if (data != null  &&  nTotalDataLen != nFirstDataLen)
                {
                    throw new IOException("Communication error - total length invalid");
                }
                else
                {
                    if (data == null) {
                        nFirstDataLen = nTotalDataLen;
                        data = new ByteArrayOutputStream(Math.min(nTotalDataLen, _read_buffer.length));
                    }
                    // Copies a full payload, or just the remainder for the last block. If the
                    // payload size were 56 and the total 100, the copies would be 56 and then 44.
                    int nCopyLen = nPayloadSize;
                    if (nTotalDataLen - nTotalReadLen <= nPayloadSize) {
                        nCopyLen = nTotalDataLen - nTotalReadLen;
                    }
                    data.write(recv_data, UsbStream.USB_PACKET_HEAD_LEN, nCopyLen);
                    nTotalReadLen += nCopyLen;

                    nNextBlockIdx++;

                    LOG.d("nTotalReadLen = " + nTotalReadLen);
                    LOG.d("nTotalDataLen = " + nTotalDataLen);
                }
            }
            while (nTotalReadLen < nTotalDataLen);
        } finally {
            // The request is closed whether the read succeeds or throws.
            mUsbRequestRead.close();
        }

        // Returns a copy holding exactly nTotalDataLen bytes.
        return Arrays.copyOfRange(data.toByteArray(), 0, nTotalDataLen);
    }

    ////////////////////////////////////////////////////////////////////////
    //  Receiver
    ////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // scanDevice() asks for permission for a device that lacks it and returns null for
            // that device. Only a device that already has permission changes the state here, and
            // an existing connection is kept.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) )
            {
                _device = scanDevice(context);  // invoke usbmanager.requestPermission(_device) internal
                if (_device != null  &&  _ConnectState != STATE_CONNECTED)
                {
                    _ConnectState = STATE_ATTACHED_WITH_PERMISSION;
                }
            }
        }
    };

    private BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // The detached device comes from the intent extra, because scanDevice() would no
                // longer list it.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing device extra or another device is ignored; a detach of the wallet
                // tears down the connection and notifies the listener.
                if (device == null  ||  device.getVendorId() != DCENT_USB_VID  ||  device.getProductId() != DCENT_USB_PID)
                    return;
                disconnect();
                OnDisconnected();
            }
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                // Locks on this receiver object while the device and state fields are updated.
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied permission, a missing device or a device with no interfaces leaves
                    // the state as it is.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null) {
                            if(device.getInterfaceCount() > 0) {
                                _device = device;
                                _ConnectState = STATE_ATTACHED_WITH_PERMISSION;
                                OnConnected();
                            }
                        }
                    }
                }
            }
        }
    };    


}
