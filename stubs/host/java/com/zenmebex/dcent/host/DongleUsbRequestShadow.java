package com.zenmebex.dcent.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

/**
 * Stands in for the USB HID cable to the dongle: a UsbRequest shadow that hands each 64-byte packet the app queues on
 * the OUT endpoint to the line (the Dongle) and fills each IN request with the line's next packet, plus the plugged-in
 * UsbDevice (vendor 0x2f48, product 0x2130, one HID interface, interrupt IN then OUT, 64 bytes), plugged in without
 * permission. Register it with @Config(shadows = {DongleUsbRequestShadow.class, DongleUsbManagerShadow.class}); the
 * second answers the app's permission request.
 */
@Implements(UsbRequest.class)
public class DongleUsbRequestShadow extends ShadowUsbRequest {
    /** The far end of the cable, one 64-byte packet at a time. */
    public interface Line {
        void out(byte[] packet);

        byte[] in();
    }

    private static volatile Line line;
    private UsbEndpoint endpoint;

    /** Plugs the device in (without permission, as a fresh plug-in) and connects it to the line; returns the device. */
    public static UsbDevice plugIn(Context context, Line far) {
        line = far;
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "hid", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2f48, 0x2130, 0, 0, 0, "test", "dongle", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        return super.initialize(connection, endpoint);
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] packet = new byte[length];
            buffer.duplicate().get(packet);
            line.out(packet);
        } else {
            byte[] packet = line.in();
            buffer.put(packet, 0, Math.min(length, Math.min(packet.length, buffer.remaining())));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }
}
