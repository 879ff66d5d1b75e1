package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.zenmebex.dcent.host.DongleUsbRequestShadow;
import com.zenmebex.dcent.wallet.activity.DcentMain;

import org.junit.Test;

/** Job 18 over USB: unplugging the dongle and plugging it in again; the main screen follows and syncs again. */
public class DongleUsbTest extends AppTest {

    @Test
    public void unplugAndPlugInAgain() {
        DcentMain main = unlockToMain().get();
        TextView state = main.findViewById(R.id.tv_connection_state);
        assertEquals(app.getString(R.string.dongle_connected), state.getText().toString());

        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(500);
        assertEquals(app.getString(R.string.dongle_not_connected), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dcent_dongle_connect_message).getVisibility());
        assertFalse(mbw().getDcentManager().isConnected());

        scans.clear();
        device = DongleUsbRequestShadow.plugIn(app, dongle);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        DongleUsbRequestShadow.grantPermission(app, device);
        waitUntil("a sync with the dongle plugged in again", () -> scans.contains(DcentAccountScanManager.ScanStatus.ACCOUNT_SCAN_DONE));
        assertEquals(app.getString(R.string.dongle_connected), state.getText().toString());
    }
}
