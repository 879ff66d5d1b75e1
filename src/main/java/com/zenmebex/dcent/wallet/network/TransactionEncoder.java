/*
 * RLP-encodes an Ethereum-style transaction for broadcast. asRlpValues lists nonce, gas price, gas
 * limit, recipient, value and data in that order, and adds v, r and s when a signature is given.
 * encode wraps that list in a single RLP list. createEip155SignatureData only packs the given v, r
 * and s into web3j's signature holder and computes nothing.
 */
package com.zenmebex.dcent.wallet.network;

import java.util.ArrayList;
import java.util.List;

import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.rlp.RlpType;
import org.web3j.utils.Bytes;
import org.web3j.utils.Numeric;

public class TransactionEncoder {

    public static Sign.SignatureData createEip155SignatureData(byte v, byte[] r, byte[] s) {
        return new Sign.SignatureData(v, r, s);
    }

    public static byte[] encode(RawTransaction rawTransaction, Sign.SignatureData signatureData) {
        List<RlpType> values = asRlpValues(rawTransaction, signatureData);
        RlpList rlpList = new RlpList(values);
        return RlpEncoder.encode(rlpList);
    }

    static List<RlpType> asRlpValues(
            RawTransaction rawTransaction, Sign.SignatureData signatureData) {
        List<RlpType> result = new ArrayList<>();

        result.add(RlpString.create(rawTransaction.getNonce()));
        result.add(RlpString.create(rawTransaction.getGasPrice()));
        result.add(RlpString.create(rawTransaction.getGasLimit()));

        // an empty to address (contract creation) is encoded as an empty string
        String to = rawTransaction.getTo();

        if (to != null && to.length() > 0) {
            result.add(RlpString.create(Numeric.hexStringToByteArray(to)));
        } else {
            result.add(RlpString.create(""));
        }
        result.add(RlpString.create(rawTransaction.getValue()));
        // data field will already be hex encoded, so we need to convert into binary first
        byte[] data = Numeric.hexStringToByteArray(rawTransaction.getData());
        result.add(RlpString.create(data));

        // With null signatureData only the six transaction fields are encoded.
        if (signatureData != null) {
            result.add(RlpString.create(signatureData.getV()));
            // r and s are big-endian integers, and RLP writes integers without leading zero bytes,
            // so a 32-byte r that starts with 0x00 is sent as 31 bytes.
            result.add(RlpString.create(Bytes.trimLeadingZeroes(signatureData.getR())));
            result.add(RlpString.create(Bytes.trimLeadingZeroes(signatureData.getS())));
        }

        return result;
    }
}
