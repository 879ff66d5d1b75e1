/*
 * Builds an ether transfer with web3j and signs the Keccak hash of its unsigned encoding from
 * TransactionEncoder. It then re-encodes the transaction with the signature and decodes the result
 * with web3j to confirm that the sender, nonce and recipient survive.
 */
package com.zenmebex.dcent.wallet.network;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

public class TransactionEncoderTest {

    private static final Credentials KEY = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1");

    /** The signed form that the Ethereum send broadcasts must name the signer as its sender. */
    @Test
    public void signedTransactionDecodesToItsSigner() throws Exception {
        // Nonce 7, gas price 20,000,000,000 wei, gas limit 21000, and a value of 10^18 wei, which
        // is one ether.
        RawTransaction raw = RawTransaction.createEtherTransaction(BigInteger.valueOf(7), BigInteger.valueOf(20_000_000_000L),
                BigInteger.valueOf(21000), "0x3535353535353535353535353535353535353535", BigInteger.TEN.pow(18));
        // The last argument, false, stops signMessage from hashing again, since its input is
        // already a hash.
        Sign.SignatureData sig = Sign.signMessage(Hash.sha3(TransactionEncoder.encode(raw, null)), KEY.getEcKeyPair(), false);

        byte[] signed = TransactionEncoder.encode(raw, TransactionEncoder.createEip155SignatureData(sig.getV()[0], sig.getR(), sig.getS()));

        SignedRawTransaction decoded = (SignedRawTransaction) TransactionDecoder.decode(Numeric.toHexString(signed));
        assertEquals(KEY.getAddress(), decoded.getFrom());
        assertEquals(BigInteger.valueOf(7), decoded.getNonce());
        assertEquals("0x3535353535353535353535353535353535353535", decoded.getTo());
    }
}
