package com.zenmebex.dcent.wallet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;

import org.junit.Test;

public class RippleUtilsTest {
    /** The genesis account; its account id is B5F762798A53D543A014CAF8B297CFF8F2F937E8. */
    private static final String GENESIS = "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh";
    /** The account whose id is 19 zero bytes and a 1. */
    private static final String ACCOUNT_ONE = "rrrrrrrrrrrrrrrrrrrrBZbvji";

    @Test
    public void checksAddresses() {
        assertTrue(RippleUtils.isValidAddress(GENESIS));
        assertTrue(RippleUtils.isValidAddress(ACCOUNT_ONE));
        assertFalse(RippleUtils.isValidAddress("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTi")); // checksum
        assertFalse(RippleUtils.isValidAddress("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyT0")); // '0' not in the alphabet
        assertFalse(RippleUtils.isValidAddress("1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));  // a bitcoin address
        assertFalse(RippleUtils.isValidAddress(""));
        assertFalse(RippleUtils.isValidAddress(null));
        assertEquals(GENESIS, RippleUtils.getAddressFromString(GENESIS).toString());
    }

    /**
     * Payment of 1 XRP (1,000,000 drops) with a 12-drop fee, sequence 1 and destination tag 123.
     * Fields by type code, then field code: TransactionType (1,2) = 0 (Payment); Sequence (2,4);
     * DestinationTag (2,14); Amount (6,1) and Fee (6,8) as XRP amounts (bit 62 set = positive);
     * Account (8,1) and Destination (8,3), each with a length byte of 20.
     */
    @Test
    public void serialisesUnsignedPayment() {
        String withTag = RippleUtils.createUnsignedTransaction(payment(123, 1));
        assertEquals("120000"
                + "2400000001"
                + "2E0000007B"
                + "6140000000000F4240"
                + "68400000000000000C"
                + "8114B5F762798A53D543A014CAF8B297CFF8F2F937E8"
                + "83140000000000000000000000000000000000000001", withTag);

        // Without a tag the DestinationTag field is left out.
        assertEquals(withTag.replace("2E0000007B", ""), RippleUtils.createUnsignedTransaction(payment(-1, 1)));
        // An unknown sequence (the fetch failed) gives no transaction.
        assertNull(RippleUtils.createUnsignedTransaction(payment(123, -1)));
    }

    private static RippleTransactionVO payment(long tag, int sequence) {
        RippleAccountVO account = new RippleAccountVO();
        account.setAddress(GENESIS);
        return new RippleTransactionVO(account, ACCOUNT_ONE, 1000000L, 12L, tag, sequence);
    }
}
