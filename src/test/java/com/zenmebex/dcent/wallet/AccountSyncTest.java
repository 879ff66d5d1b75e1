/*
 * Checks the account sync between the dongle and the app at startup in three cases: a first sync,
 * a dongle other than the one stored as last synced, and a stored account whose address the
 * dongle's seed no longer gives. Each test prepares the app's "dcent_hardware" preferences or the
 * DongleAccountDAO table before unlockToMain. It then reads the toast, the stored rows and the
 * card list that the sync left behind.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dongle's accounts synced into the app, also after a dongle change or a master seed change. The dongle
 * stand-in has one fixed device id and seed, so the earlier dongle (another id) or the earlier seed (another address)
 * is what the phone kept from a former sync.
 */
public class AccountSyncTest extends AppTest {
    /**
     * The path of the first Ethereum account, under which the outdated row is stored.
     */
    private static final String ETH_PATH = "m/44'/60'/0'/0/0";

    @Test
    public void firstSyncShowsProgressThenTheDonglesAccountsAsCards() {
        DcentMain main = unlockToMain().get();
        boolean progressShown = false;
        // getShownDialogs lists every dialog shown so far, closed ones too, so the progress dialog
        // is found even after the sync has ended; |= keeps any match.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.tv_dialog_title);
            progressShown |= title != null && app.getString(R.string.progressbar_title_dcent_sync).equals(title.getText().toString());
        }
        assertTrue("the sync progress dialog", progressShown);
        String cards = texts(main.findViewById(R.id.rv_accounts));
        assertTrue(cards, cards.contains("BTC : Bitcoin 1") && cards.contains("ETH : Ether 1") && cards.contains("XRP : Ripple 1"));
    }

    @Test
    public void anotherDongleThanLastTimeReloadsTheAccounts() {
        // Storing another id as the last synced dongle makes the plugged-in dongle count as a
        // changed one.
        hardwarePrefs().edit().putString("dcent_last_synced_dongle_id", "D2F4821300000099").commit();
        DcentMain main = unlockToMain().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.dcent_dongle_changed)));
        // After the sync, the stored id is the plugged-in dongle's own.
        assertEquals(Dongle.DEVICE_ID, mbw().getDcentManager().getLastSyncedDongleId());
        String cards = texts(main.findViewById(R.id.rv_accounts));
        assertTrue(cards, cards.contains("BTC : Bitcoin 1") && cards.contains("ETH : Ether 1"));
    }

    @Test
    public void aChangedMasterSeedDeletesTheOldAccounts() {
        // This marks the dongle as synced before, so the app compares the dongle's accounts with
        // the stored rows instead of treating this as a first sync.
        hardwarePrefs().edit().putString("dcent_last_synced_dongle_id", Dongle.DEVICE_ID)
                .putStringSet("dcent_synced_dongle_ids", Collections.singleton(Dongle.DEVICE_ID)).commit();
        // A row at ETH_PATH with an address other than the one the seed gives there, as an earlier
        // seed would have left.
        DongleAccountDAO.getInstance().insertAccount(new SyncAccountVO(Dongle.DEVICE_ID, "ethereum", "ethereum", "Old seed",
                "0", ETH_PATH, "0x1111111111111111111111111111111111111111", true));
        DcentMain main = unlockToMain().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.dcent_dongle_master_seed_seems_to_be_changed)));
        // (The label is not checked: before the sync the app already showed the old row's label on the dongle.)
        List<String> stored = new ArrayList<>();
        for (SyncAccountVO account : DongleAccountDAO.getInstance().retrieveAllAccounts(Dongle.DEVICE_ID)) {
            stored.add(account.getCoinGroup() + " " + account.getAddress());
        }
        // The old row is gone: the stored rows are the seed's Ethereum and XRP addresses, in that
        // order.
        assertEquals("[ethereum " + TestSeed.address(ETH_PATH) + ", ripple " + TestSeed.address("m/44'/144'/0'/0/0") + "]",
                stored.toString());
        assertTrue(texts(main.findViewById(R.id.rv_accounts)).contains("ETH : "));
    }

    private SharedPreferences hardwarePrefs() {
        // The preferences file where the app keeps the last synced dongle id and the set of synced
        // ids.
        return app.getSharedPreferences("dcent_hardware", Context.MODE_PRIVATE);
    }
}
