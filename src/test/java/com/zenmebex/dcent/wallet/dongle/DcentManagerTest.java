/*
 * Plugs a simulated dongle holding two coin accounts and one token account into the USB shadows,
 * brings up MbwManager's DcentManager, and runs its first background scan. After initialize, the
 * manager must report the device as connected and never synced. The scan is then started with
 * startBackgroundScan, and its progress arrives as OnScanStatusChanged events on the MbwManager
 * event bus. The test polls until ADDRESS_SCAN_DONE arrives, then reads the recorded dongle
 * details and the accounts that DongleAccountDAO stored under the dongle's id.
 */
package com.zenmebex.dcent.wallet.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.DongleUsbManagerShadow;
import com.zenmebex.dcent.host.DongleUsbRequestShadow;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The first account sync of DcentManager with the dongle stand-in on USB (and the server stand-in for the app's other calls). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DongleUsbRequestShadow.class, DongleUsbManagerShadow.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DcentManagerTest {

    /**
     * The first sync records the dongle (id, label, firmware) and stores each coin account the dongle holds with the
     * address the dongle derives for it; token accounts are left out.
     */
    @Test
    public void firstSyncRecordsTheDongleAndStoresItsCoinAccounts() throws Exception {
        Servers.start();
        Application app = RuntimeEnvironment.getApplication();
        // The erc20 entry uses the same path as the ethereum entry; only the two coin entries must
        // end up stored.
        Dongle dongle = new Dongle().hold("ethereum", "ethereum", "Eth", "m/44'/60'/0'/0/0")
                .hold("ripple", "ripple", "Xrp", "m/44'/144'/0'/0/0")
                .hold("erc20", "0xa0b86991c6218b3", "Usdc", "m/44'/60'/0'/0/0");
        DongleUsbRequestShadow.plugIn(app, dongle);
        MbwManager mbw = MbwManager.getInstance(app);
        DcentManager manager = mbw.getDcentManager();
        manager.initialize();
        // Runs any work queued on the main looper by initialize before the connection state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isConnected());
        assertTrue(manager.isNeverSyncedWithDongle());

        List<DcentAccountScanManager.ScanStatus> statuses = new ArrayList<>();
        // The subscriber records every status in arrival order, and it is registered before the
        // scan starts so that early statuses are not missed.
        mbw.getEventBus().register(new Object() {
            @Subscribe
            public void onScan(DcentAccountScanManager.OnScanStatusChanged e) {
                statuses.add(e.mScanStatus);
            }
        });
        manager.startBackgroundScan(mbw.getWalletManager(), false, false);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round. Reaching the limit does not fail by itself; the assertions below do.
        for (int i = 0; i < 500 && !statuses.contains(DcentAccountScanManager.ScanStatus.ADDRESS_SCAN_DONE); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(manager.isNeverSyncedWithDongle());
        assertEquals(Dongle.DEVICE_ID, manager.getLastSyncedDongleId());
        assertEquals("DCENT", manager.getDongleLabel(true));
        assertEquals(Dongle.FIRMWARE, manager.getDongleFirmwareVersion(true));
        List<String> stored = new ArrayList<>();
        for (SyncAccountVO a : DongleAccountDAO.getInstance().retrieveAllAccounts(Dongle.DEVICE_ID)) {
            stored.add(a.getCoinGroup() + " " + a.getLabel() + " " + a.getAddress());
        }
        assertEquals(2, stored.size());
        // The list is passed as the failure message so that a mismatch shows every stored row.
        // Each expected address is what TestSeed derives for the same path.
        assertTrue(stored.toString(), stored.contains("ethereum Eth " + TestSeed.address("m/44'/60'/0'/0/0")));
        assertTrue(stored.toString(), stored.contains("ripple Xrp " + TestSeed.address("m/44'/144'/0'/0/0")));
    }
}
