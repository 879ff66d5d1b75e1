package com.zenmebex.dcent.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stands in for the host's USB permission dialog: a device plugged in with DongleUsbRequestShadow.plugIn has no
 * permission; the app's requestPermission is answered as the user tapping "allow" (the permission broadcast through
 * the app's PendingIntent), and the permission is then held until the device is unplugged (removeUsbDevice).
 * Register it with @Config(shadows = DongleUsbManagerShadow.class).
 */
@Implements(UsbManager.class)
public class DongleUsbManagerShadow extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
