/*
 * Reads one framed message from the device's inbound USB endpoint into a caller buffer. Each
 * packet is the endpoint's max packet size and starts with an 8-byte header: a big-endian total
 * message length and a big-endian block index counting up from 0; the rest is payload. read loops,
 * queuing one UsbRequest per packet and waiting for it, until the whole message length is copied.
 */
package com.zenmebex.dcent.wam;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

class UsbInputStream extends ConnectorInputStream {
    UsbDeviceConnection deviceConnection;
    UsbEndpoint endPoint;
    byte [] streamBuffer;
    int packetSize;

    protected static final int DEFAULT_RECV_BUF_SIZE = 8192;

    public UsbInputStream(UsbDeviceConnection connection, UsbInterface usbInterface) {
        if(usbInterface == null)
            throw new NullPointerException("usbInterface is null");
        if(connection == null)
            throw new NullPointerException("UsbDeviceConnection is null");

        deviceConnection = connection;

        UsbEndpoint tempEndPoint = null;
        // Takes the first inbound endpoint of type USB_EP_TYPE, scanning in order and stopping at
        // the first endpoint of another type, so a matching endpoint listed after one of another
        // type is never found.
        for(int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if(usbInterface.getEndpoint(i).getType() == UsbStream.USB_EP_TYPE) {
                if(usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    tempEndPoint = usbInterface.getEndpoint(i);
                    break;
                }
            } else {
                break;
            }
        }

        if(tempEndPoint == null)
            throw new IllegalStateException("There is no USB_DIR_IN Endpoint");

        endPoint = tempEndPoint;
        packetSize = endPoint.getMaxPacketSize();
        streamBuffer = new byte[packetSize];
        LOG.v("Input End Point packetSize : %d", packetSize);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer,0,buffer.length);
    }

    /**
     * Returns the message length only when the copied bytes equal the header total; that total
     * must be positive and no greater than length, which bounds what lands from start onward. A
     * queue failure ends the loop and leads to the IOException below.
     */
    @Override public int read(byte[] buffer, int start, int length) throws IOException {
        int offset = 0;
        int total_len = -1;
        int read = 0;
        int blockIndex = 0;
        ByteBuffer bytebuf = ByteBuffer.allocate(packetSize);
        UsbRequest request = new UsbRequest();
        request.initialize(deviceConnection, endPoint);

        try {
            do {
                if(Build.VERSION.SDK_INT >= 26) {
                    if(!request.queue(bytebuf)) {
                        LOG.e("queue fail");
                        break;
                    }
                } else {
                    if(!request.queue(bytebuf, packetSize)) {
                        LOG.e("queue fail");
                        break;
                    }
                }
                // Blocks until a queued request on this connection completes; the returned
                // request's endpoint is only logged.
                UsbRequest requested = deviceConnection.requestWait();
                if(requested == null)
                    throw new IOException("Communication error - requestWait fail");
                LOG.v("requested.getEndpoint().toString() = " + requested.getEndpoint().toString());
                LOG.v("this.endPoint.toString() = " + endPoint.toString());

                byte[] data = bytebuf.array();
                // The backing array is always packetSize long, so the whole packet is copied
                // whatever was received.
                int readLen = data.length;
                LOG.d("readLen = %d", readLen);

                LOG.d("read = " + UTIL.byteArrayToHex(data));

                System.arraycopy(data, 0, streamBuffer, 0, readLen);

                total_len = UTIL.readBigU4(streamBuffer, offset);
                LOG.d("total_len = %d", total_len);
                offset += 4;

                int block_idx = UTIL.readBigU4(streamBuffer, offset);
                offset += 4;
                try{
                    if(block_idx < 0)
                        throw new IOException("Communication error");
                    else if(block_idx != blockIndex)
                        throw new IOException("Communication error - block idx invalid");

                    // Every packet repeats the total, and it must still exceed the bytes already
                    // read, so a total that shrinks below that count fails the read.
                    if(total_len <= 0 || total_len <= read || total_len > length)
                        throw new IOException("Communication error - total length invalid");
                }catch (IOException e){
                    throw e;
                }
                // Copies the remainder if it fits in this packet's payload, else a full payload.
                // Example with 64-byte packets and total 100: block 0 copies 56 bytes, block 1
                // copies 44 since 100 < 56 + 56.
                int copyLen = ((total_len < (packetSize - UsbStream.USB_PACKET_HEAD_LEN) +read) ? total_len - read : packetSize - UsbStream.USB_PACKET_HEAD_LEN);
                System.arraycopy(streamBuffer, UsbStream.USB_PACKET_HEAD_LEN, buffer, start, copyLen);
                offset = 0;
                read += copyLen;
                blockIndex++;
                start += copyLen;
                bytebuf.clear();
            } while(read < total_len);
        } finally {
            request.close();
        }

        if(read == total_len) {
            LOG.v("read complete");
            return read;
        } else {
            throw new IOException("Communication error - full data read fail");
        }
    }

    @Override public int read() throws IOException {
        return 0;
    }
}
