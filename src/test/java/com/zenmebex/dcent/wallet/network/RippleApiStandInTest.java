package com.zenmebex.dcent.wallet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mrd.bitlib.util.HexUtils;
import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.network.ripple.BroadcastTransactionResponse;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;
import com.zenmebex.dcent.wallet.util.RippleUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** RippleAPI against the local rippled stand-in, whose ledger holds the test seed's XRP account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RippleApiStandInTest {
    private static final String PATH = "m/44'/144'/0'/0/0";
    private static final String XRP = TestSeed.address(PATH);
    private static final String UNKNOWN = TestSeed.address("m/44'/144'/3'/0/0");

    @Before
    public void startServer() {
        Servers.start();
    }

    @Test
    public void balancesHistoryAndFee() {
        Map<String, String> balances = RippleAPI.getAccountBalance(Arrays.asList(XRP, UNKNOWN), false);
        assertEquals("100000000", balances.get(XRP));
        assertEquals("0", balances.get(UNKNOWN));

        List<RippleTransactionDisplayVO> history = RippleAPI.getTransactionList(XRP, false);
        assertEquals(3, history.size());
        assertEquals(9999980L, history.get(0).getAmountNative().longValue());
        assertTrue(RippleAPI.getTransactionList(UNKNOWN, false).isEmpty());
        assertEquals(10, RippleAPI.getBaseFee(false));
    }

    @Test
    public void signedPaymentIsAppliedOnceAndItsReplayIsRefused() throws Exception {
        RippleAccountVO account = new RippleAccountVO();
        account.setAddress(XRP);
        int sequence = RippleAPI.getAccountSequence(XRP, true);
        String unsigned = RippleUtils.createUnsignedTransaction(new RippleTransactionVO(account, UNKNOWN, 25_000_000, 12, -1, sequence));
        String signed = HexUtils.toHex(Dongle.signRipple(HexUtils.toBytes(unsigned), PATH));
        long before = Long.parseLong(RippleAPI.getAccountBalance(Arrays.asList(XRP), true).get(XRP));

        BroadcastTransactionResponse applied = RippleAPI.broadcastTransaction(signed, true);
        assertEquals("success", applied.getStatus());
        assertEquals(64, applied.getHash().length());
        assertEquals(before - 25_000_012, Long.parseLong(RippleAPI.getAccountBalance(Arrays.asList(XRP), true).get(XRP)));
        assertEquals(sequence + 1, RippleAPI.getAccountSequence(XRP, true));

        BroadcastTransactionResponse replay = RippleAPI.broadcastTransaction(signed, true);
        assertEquals("error", replay.getStatus());
        assertTrue(replay.getErrorMessage().endsWith("(tefPAST_SEQ)"));
        assertEquals("error", RippleAPI.broadcastTransaction(unsigned, true).getStatus());
    }
}
