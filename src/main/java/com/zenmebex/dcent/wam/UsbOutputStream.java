/*
 * Sends a byte range to the device's outbound USB endpoint as a sequence of fixed-size packets in
 * the framing UsbInputStream reads. Each packet carries the big-endian total count, the big-endian
 * block index from 0, then up to packetSize minus 8 payload bytes, zero-padded. write reuses one
 * UsbRequest and one ByteBuffer, queuing and waiting for each packet in turn.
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
import java.util.Arrays;

class UsbOutputStream extends ConnectorOutputStream {
    UsbDeviceConnection deviceConnection;
    UsbEndpoint endPoint;
    byte[]  streamBuffer;
    int   packetSize;

    public UsbOutputStream(UsbDeviceConnection connection, UsbInterface usbInterface) {
        if(usbInterface == null)
            throw new NullPointerException("usbInterface is null");
        if(connection == null)
            throw new NullPointerException("UsbDeviceConnection is null");
        deviceConnection = connection;

        UsbEndpoint tempEndPoint = null;
        // Takes the first outbound endpoint of type USB_EP_TYPE, scanning in order; an endpoint of
        // any other type ends the scan and is logged.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if(usbInterface.getEndpoint(i).getType() == UsbStream.USB_EP_TYPE) {
                if(usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    tempEndPoint = usbInterface.getEndpoint(i);
                    break;
                }
            } else {
                LOG.e("Endpoint is not XFER BULK : %d", usbInterface.getEndpoint(i).getType());
                break;
            }
        }

        if(tempEndPoint == null)
            throw new IllegalStateException("There is no USB_DIR_OUT Endpoint");

        endPoint = tempEndPoint;
        packetSize = endPoint.getMaxPacketSize();
        streamBuffer = new byte[packetSize];
        LOG.v("Output End Point packetSize : %d", packetSize);
    }

    /**
     * A single byte still goes out as a full framed packet with count 1.
     */
    @Override public void write(int oneByte) throws IOException {
        write(new byte[] { (byte)oneByte }, 0, 1);
    }

    @Override public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * A count of 0 sends no packet and returns normally. A queue failure stops the loop, leaving
     * totalSendLen short of count and raising the IOException below.
     */
    @Override
    public void write(byte[] buffer, int start, int count) throws IOException {
        Arrays.fill(streamBuffer, (byte) 0);
        int offset = 0;
        int totalSendLen = 0;
        int blockIndex = 0;
        ByteBuffer bytebuf = ByteBuffer.allocate(packetSize);
        UsbRequest request = new UsbRequest();
        request.initialize(deviceConnection, endPoint);

        byte[] totalLenByte = UTIL.getBigEndianBytes(count);

        while(totalSendLen < count) {
            // Full payloads until the remainder fits: with 64-byte packets and count 100, block 0
            // carries 56 bytes and block 1 the last 44 plus 12 zero bytes.
            int copyLen = (count - totalSendLen > packetSize - UsbStream.USB_PACKET_HEAD_LEN)?packetSize - UsbStream.USB_PACKET_HEAD_LEN : (count - totalSendLen);
            LOG.v("copyLen = %d"+copyLen);
            byte[]  blockIndexByte = UTIL.getBigEndianBytes(blockIndex);

            System.arraycopy(totalLenByte, 0, streamBuffer, offset, totalLenByte.length);
            offset += totalLenByte.length;
            System.arraycopy(blockIndexByte, 0, streamBuffer, offset, blockIndexByte.length);
            offset += blockIndexByte.length;

            System.arraycopy(buffer, start+totalSendLen, streamBuffer, offset, copyLen);
            offset = 0;

            int sendLen = copyLen + UsbStream.USB_PACKET_HEAD_LEN;
            LOG.v("send_len = %d", sendLen);
            LOG.v("Stream Buffer : %s", UTIL.HexToString(streamBuffer, 0,packetSize));
            // The whole packetSize buffer is put, so every packet sent is full length; flip moves
            // the position back to 0 for the queue.
            bytebuf.put(streamBuffer);
            bytebuf.flip();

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
            deviceConnection.requestWait();
            // Zeroing again makes the unused tail of the next, possibly shorter, packet zero
            // padding.
            Arrays.fill(streamBuffer, (byte) 0);

            bytebuf.clear();
            totalSendLen += copyLen;
            blockIndex++;
        }
        request.close();
        if(totalSendLen == count) {
            LOG.v("write complete");
        } else {
            throw new IOException(String.format("Write Fail : Total write length [%d]", totalSendLen));
        }
    }
}
