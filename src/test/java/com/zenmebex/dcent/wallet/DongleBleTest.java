package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zenmebex.dcent.host.DongleGattShadow;
import com.zenmebex.dcent.wallet.activity.DcentMain;

import org.junit.Test;

/** Over Bluetooth LE: a bonded dongle connects and its accounts are synced, with no USB cable, also after a reopen. */
public class DongleBleTest extends AppTest {

    @Override
    protected UsbDevice connect() {
        DongleGattShadow.bond(app, dongle);
        return null;
    }

    @Test
    public void bondedDongleConnectsAndSyncs() {
        DcentMain main = unlockToMain().get();
        assertTrue(((UsbManager) app.getSystemService(Context.USB_SERVICE)).getDeviceList().isEmpty());
        assertEquals(app.getString(R.string.dongle_connected),
                ((android.widget.TextView) main.findViewById(R.id.tv_connection_state)).getText().toString());
        String cards = texts(main.findViewById(R.id.rv_accounts));
        assertTrue(cards, cards.contains("BTC : Bitcoin 1") && cards.contains("XRP : Ripple 1"));

        // Closed with Back twice and opened again, the app finds the bonded dongle connected and syncs again.
        main.onBackPressed();
        main.onBackPressed();
        current.pause().stop().destroy();
        scans.clear();
        main = unlockToMain().get();
        assertEquals(app.getString(R.string.dongle_connected), text(main, R.id.tv_connection_state));
        cards = texts(main.findViewById(R.id.rv_accounts));
        assertTrue(cards, cards.contains("BTC : Bitcoin 1") && cards.contains("XRP : Ripple 1"));
    }
}
