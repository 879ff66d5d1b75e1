package com.mrd.bitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;

import org.junit.Test;

/**
 * Base58Check addresses of the three networks, all for the same HASH160 (the genesis block's key).
 */
public class AddressTest {
    private static final String BTC = "1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa";
    private static final String TEST = "mpXwg4jMtRhuSpVq4xS3HFHmCmWp9NyGKt";
    private static final String MONA = "MGv9cSYnaRSTZNzYaN7bhbgmozoGkKBvCn";
    private static final String MONA_P2SH = "PHcAXz3E8KkqeYgyhTnC8E3hxX5zGAm1nw";

    @Test
    public void goodAddressesFindTheirNetwork() {
        assertSame(NetworkParameters.productionNetwork, Address.fromString(BTC).getNetwork());
        assertSame(NetworkParameters.testNetwork, Address.fromString(TEST).getNetwork());
        assertSame(NetworkParameters.monaNetwork, Address.fromString(MONA).getNetwork());
        assertTrue(Address.fromString(MONA_P2SH, NetworkParameters.monaNetwork).isP2SH());
        assertEquals(TEST, Address.fromString(TEST, NetworkParameters.testNetwork).toString());
        assertEquals(Address.fromString(BTC), Address.fromString(BTC, NetworkParameters.productionNetwork));
    }

    @Test
    public void wrongNetworkGivesNull() {
        assertNull(Address.fromString(BTC, NetworkParameters.testNetwork));
        assertNull(Address.fromString(TEST, NetworkParameters.monaNetwork));
        assertNull(Address.fromString(MONA, NetworkParameters.productionNetwork));
        assertNull(Address.fromString(BTC, NetworkParameters.getNetwork(60)));
    }

    @Test
    public void badChecksumGivesNull() {
        assertNull(Address.fromString(BTC.substring(0, 33) + "b"));
        assertNull(Address.fromString(TEST.substring(0, 33) + "u", NetworkParameters.testNetwork));
        assertNull(Address.fromString(MONA.substring(0, 33) + "m", NetworkParameters.monaNetwork));
    }
}
