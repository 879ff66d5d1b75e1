package com.zenmebex.dcent.wallet.network;

import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.host.server.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** EtherscanAPI against the local server stand-in, whose token pages come from its ledger. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EtheApiStandInTest {
    private static final String TST = "0x7e57000000000000000000000000000000000001";

    @Before
    public void startServer() {
        Servers.start();
    }

    /** The token scanner's fallback for a token without a price: the token page's official site link is a valid URL. */
    @Test
    public void tokenPageWithAnOfficialSite() {
        assertTrue(EtherscanAPI.getInstance(false).isTokenExistOfficialSite(TST));
    }
}
