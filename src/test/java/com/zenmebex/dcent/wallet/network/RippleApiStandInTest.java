package com.zenmebex.dcent.wallet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** RippleAPI against the local rippled stand-in, whose ledger holds the test seed's XRP account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RippleApiStandInTest {
    private static final String UNKNOWN = TestSeed.address("m/44'/144'/3'/0/0");

    @Before
    public void startServer() {
        Servers.start();
    }

    /** rippled answers actNotFound for an account it has not seen: the balance reads 0 and the history is empty. */
    @Test
    public void anAccountTheLedgerDoesNotKnowHasNoBalanceAndNoHistory() {
        assertEquals("0", RippleAPI.getAccountBalance(Arrays.asList(UNKNOWN), false).get(UNKNOWN));
        assertTrue(RippleAPI.getTransactionList(UNKNOWN, false).isEmpty());
    }
}
