package com.zenmebex.dcent.wallet.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The DAOs over the Realm configured by BaseDAO, each test in the fresh files dir of its own application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmDaoTest {

    /** A store left by app version 1: one dongle account, no token or transaction classes yet. */
    private static final String VERSION_1_STORE = "{\"version\":1,\"classes\":{\"DongleAccountModel\":{"
            + "\"fields\":{\"dongleId\":\"String\",\"coinGroup\":\"String\",\"coinName\":\"String\","
            + "\"receivingAddressPath\":\"String\",\"labal\":\"String?\",\"address\":\"String?\",\"balance\":\"String?\"},"
            + "\"rows\":[{\"dongleId\":\"D1\",\"coinGroup\":\"bitcoin\",\"coinName\":\"bitcoin\","
            + "\"receivingAddressPath\":\"m/44'/0'/10'/0/0\",\"labal\":\"Old\",\"address\":null,\"balance\":\"5\"}]}}}";

    /**
     * Opening a version-1 store runs every migration step: the old account gains isSyncToDongle (false), and the
     * token class created by the migration takes new rows. Coin group and name then match in any case, the path
     * only exactly (except in isExistAccount).
     */
    @Test
    public void migratedStoreKeepsAccountsAndMatchesCoinNamesInAnyCase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "default.realm"))) {
            out.write(VERSION_1_STORE.getBytes(StandardCharsets.UTF_8));
        }
        BaseDAO.init(app);
        DongleAccountDAO accounts = DongleAccountDAO.getInstance();

        accounts.insertAccount(new SyncAccountVO("D1", "BITCOIN", "Bitcoin", "New", "0", "m/44'/0'/2'/0/0"));

        // Sorted by path as text, so account 10' comes before account 2'.
        List<SyncAccountVO> found = accounts.retrieveAccounts("D1", "Bitcoin", "BITCOIN");
        assertEquals(2, found.size());
        assertEquals("Old", found.get(0).getLabel());
        assertEquals("bitcoin", found.get(1).getCoinGroup());
        assertEquals(2, accounts.retrieveAccountsRequiredToSync("D1").size());

        assertTrue(accounts.updateAccountSyncFlag("D1", "BitCoin", "BITCOIN", "m/44'/0'/10'/0/0", true));
        List<SyncAccountVO> toSync = accounts.retrieveAccountsRequiredToSync("D1");
        assertEquals(1, toSync.size());
        assertEquals("m/44'/0'/2'/0/0", toSync.get(0).getReceivingAddressPath());

        assertTrue(accounts.isExistAccount("D1", "bitcoin", "bitcoin", "M/44'/0'/2'/0/0"));
        assertNull(accounts.retrieveAccount("D1", "bitcoin", "bitcoin", "M/44'/0'/2'/0/0"));

        Erc20AccountVO token = new Erc20AccountVO();
        token.setDongleId("D1");
        token.setCoinGroup("ethereum");
        token.setCoinName("erc20");
        token.setReceivingAddressPath("m/44'/60'/0'/0/0");
        token.setContractAddress("0xAbCd");
        token.setTokenName("Token");
        token.setTokenSymbol("TKN");
        token.setDecimals(18);
        token.setTokenBalance("1");
        Erc20AccountDAO tokens = Erc20AccountDAO.getInstance();
        tokens.insertAccount(token);

        assertTrue(tokens.updateAccountExistPrice("D1", "ETHEREUM", "ERC20", "m/44'/60'/0'/0/0", "0xabcd", true));
        List<Erc20AccountVO> stored = tokens.retrieveAccounts("D1", "Ethereum");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isTokenExistPrice());
        assertEquals(18, stored.get(0).getDecimals());
    }

    /**
     * A later batch only adds what is newer than the newest stored row (or as new, with another hash); the list
     * comes back newest first on the main thread.
     */
    @Test
    public void transactionHistoryAddsOnlyNewerRowsAndListsNewestFirst() throws Exception {
        BaseDAO.init(RuntimeEnvironment.getApplication());
        TransactionAddressDAO history = TransactionAddressDAO.getInstance();

        history.createTransactionAddress("ETHEREUM", "Ethereum", "0xAB",
                Arrays.asList(new TransactionVO("0xAB", "0xCD", "A", 100), new TransactionVO("0xCD", "0xAB", "B", 50)));
        history.createTransactionAddress("ethereum", "ethereum", "0xab", Arrays.asList(
                new TransactionVO("0xAB", "0xCD", "X", 90), new TransactionVO("0xAB", "0xCD", "A", 100),
                new TransactionVO("0xAB", "0xCD", "C", 100), new TransactionVO("0xAB", "0xCD", "D", 110)));

        AtomicReference<List<TransactionVO>> result = new AtomicReference<>();
        history.retrieveTransactionVOList("Ethereum", "ETHEREUM", "0xAb", result::set);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> hashes = new ArrayList<>();
        for (TransactionVO transaction : result.get()) {
            hashes.add(transaction.getTxHash());
        }
        assertEquals(4, hashes.size());
        assertEquals("D", hashes.get(0));
        assertTrue(hashes.containsAll(Arrays.asList("A", "C")));
        assertEquals("B", hashes.get(3));
    }
}
