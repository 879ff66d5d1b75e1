/*
 * Exercises USB attach and detach by first editing the shadow UsbManager's device list and then
 * sending the matching system broadcast, then idling or polling before asserting. Detaching the
 * dongle must switch the screen and the manager to not connected, and plugging it back in must
 * bring a complete account scan. A different device coming and going must leave the connection as
 * it was. Starting with the dongle removed shows the pairing guide, which finishes with RESULT_OK
 * when the dongle is attached, after which StartupActivity goes on to the main screen.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.zenmebex.dcent.host.DongleUsbRequestShadow;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dongle.DcentDonglePairingGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Over USB: unplugging the dongle and plugging it in again; the main screen follows and syncs again. On a
 * first start with no dongle the pairing guide shows and closes when the dongle is plugged in. Another USB device
 * coming and going leaves the dongle connected.
 */
public class DongleUsbTest extends AppTest {

    @Test
    public void unplugAndPlugInAgain() {
        DcentMain main = unlockToMain().get();
        TextView state = main.findViewById(R.id.tv_connection_state);
        assertEquals(app.getString(R.string.dongle_connected), state.getText().toString());

        // The device is taken out of the manager's list before the broadcast is sent, so any
        // device-list lookup made while handling DETACHED no longer finds the dongle.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Gives the main looper 500 ms to run the broadcast receivers and the resulting view
        // updates before the state is read.
        idle(500);
        assertEquals(app.getString(R.string.dongle_not_connected), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dcent_dongle_connect_message).getVisibility());
        assertFalse(mbw().getDcentManager().isConnected());

        // Clearing scans first means the ACCOUNT_SCAN_DONE awaited below can only come from the
        // sync that follows the new attach, not from the sync after unlock.
        scans.clear();
        // plugIn returns a new UsbDevice, and the field is reassigned so that the broadcast and
        // any later use refer to that device.
        device = DongleUsbRequestShadow.plugIn(app, dongle);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitUntil("a sync with the dongle plugged in again", () -> scans.contains(DcentAccountScanManager.ScanStatus.ACCOUNT_SCAN_DONE));
        assertEquals(app.getString(R.string.dongle_connected), state.getText().toString());
    }

    @Test
    public void anotherUsbDeviceComingAndGoingLeavesTheDongleConnected() {
        DcentMain main = unlockToMain().get();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // A second device with its own path and ids, so the app can tell it apart from the dongle.
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0xc31c, 0, 0, 0, "test", "keyboard", "1.0",
                new UsbConfiguration[0], "0002", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true argument gives the app USB permission for this device, so the attach is handled
        // like any permitted device.
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        idle(500);
        // Both checks after attach and after detach must still see the dongle connected; a handler
        // that reacted to any USB event would fail here.
        assertTrue(mbw().getDcentManager().isConnected());

        shadowOf(usb).removeUsbDevice(keyboard);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        idle(500);
        assertTrue(mbw().getDcentManager().isConnected());
        assertEquals(app.getString(R.string.dongle_connected),
                ((TextView) main.findViewById(R.id.tv_connection_state)).getText().toString());
    }

    @Test
    public void thePairingGuideClosesWhenTheDongleIsPluggedIn() {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The dongle is removed before StartupActivity exists, so the first start sees no device
        // at all.
        shadowOf(usb).removeUsbDevice(device);
        device = null;
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        // Polls for up to 10 s until typePin() returns false and an activity start has been
        // recorded. peekNextStartedActivity leaves that intent in place for startNext.
        waitUntil("the pairing guide", 10000, () -> !typePin() && shadowOf(startup.get()).peekNextStartedActivity() != null);
        ActivityController<Activity> guide = startNext(startup.get());
        assertTrue(guide.get() instanceof DcentDonglePairingGuideActivity);
        // One idle second with no dongle attached must not close the guide; only the attach below
        // may do so.
        idle(1000);
        assertFalse(guide.get().isFinishing());

        device = DongleUsbRequestShadow.plugIn(app, dongle);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitUntil("the guide to close", 5000, () -> guide.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide.get()).getResultCode());
        // Robolectric does not hand the guide's result back to its caller on its own, so the test
        // delivers it to StartupActivity here.
        shadowOf(startup.get()).receiveResult(guide.getIntent(), Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(DcentMain.class.getName(), shadowOf(startup.get()).getNextStartedActivity().getComponent().getClassName());
        // Takes the startup activity through the rest of its lifecycle so it does not outlive the
        // test.
        startup.pause().stop().destroy();
    }
}
