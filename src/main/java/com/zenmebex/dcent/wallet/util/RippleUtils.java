package com.zenmebex.dcent.wallet.util;

import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.util.HexUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * XRP helpers: drops/XRP conversion, the classic address check (Base58Check with Ripple's
 * alphabet, version byte 0) and the binary form of an unsigned Payment that the dongle signs.
 */
public class RippleUtils {
    private static final String ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);
    private static final int DROPS_SCALE = 6; // 1 XRP = 1,000,000 drops
    private static final int ACCOUNT_ID_VERSION = 0;
    private static final int ACCOUNT_ID_LENGTH = 20;

    // Field headers: type code in the high nibble, field code in the low nibble.
    private static final int TRANSACTION_TYPE = 0x12;  // UInt16, field 2
    private static final int SEQUENCE = 0x24;          // UInt32, field 4
    private static final int DESTINATION_TAG = 0x2E;   // UInt32, field 14
    private static final int AMOUNT = 0x61;            // Amount, field 1
    private static final int FEE = 0x68;               // Amount, field 8
    private static final int ACCOUNT = 0x81;           // AccountID, field 1
    private static final int DESTINATION = 0x83;       // AccountID, field 3
    private static final int TT_PAYMENT = 0;
    private static final long XRP_AMOUNT_POSITIVE = 0x4000000000000000L;
    private static final long MAX_DROPS = 100000000000000000L; // the whole XRP supply

    private RippleUtils() {
    }

    /** 1500000 drops give 1.5; the result carries no trailing zeros. */
    public static BigDecimal dropToXrp(long drops) {
        return BigDecimal.valueOf(drops, DROPS_SCALE).stripTrailingZeros();
    }

    /** 1.5 XRP gives 1500000 drops; digits below one drop are dropped. */
    public static long xrpToDrops(BigDecimal xrp) {
        return xrp.movePointRight(DROPS_SCALE).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    public static boolean isValidAddress(String address) {
        return decodeAccountId(address) != null;
    }

    /** The address as an Address whose text is the r-address; null when it is not valid. */
    public static Address getAddressFromString(String address) {
        return isValidAddress(address) ? new RippleAddress(address) : null;
    }

    /**
     * The canonical binary form, as upper-case hex, of a Payment holding TransactionType,
     * Sequence, DestinationTag (only when not negative), Amount, Fee, Account and Destination,
     * fields ordered by type code and then field code. SigningPubKey and TxnSignature are left
     * to the signer. Returns null when an address is invalid, the sequence or fee is unknown
     * (negative) or the amount is not a positive number of drops.
     */
    public static String createUnsignedTransaction(RippleTransactionVO transaction) {
        byte[] account = decodeAccountId(transaction.getSourceAddress());
        byte[] destination = decodeAccountId(transaction.getDestinationAddress());
        long amount = transaction.getAmountDrops();
        long fee = transaction.getFeeDrops();
        if (account == null || destination == null || transaction.getSequence() < 0
                || amount <= 0 || amount > MAX_DROPS || fee < 0 || fee > MAX_DROPS) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TRANSACTION_TYPE);
        writeUInt(out, TT_PAYMENT, 2);
        out.write(SEQUENCE);
        writeUInt(out, transaction.getSequence(), 4);
        if (transaction.getDestinationTag() >= 0) {
            out.write(DESTINATION_TAG);
            writeUInt(out, transaction.getDestinationTag(), 4);
        }
        out.write(AMOUNT);
        writeUInt(out, XRP_AMOUNT_POSITIVE | amount, 8);
        out.write(FEE);
        writeUInt(out, XRP_AMOUNT_POSITIVE | fee, 8);
        out.write(ACCOUNT);
        out.write(ACCOUNT_ID_LENGTH);
        out.write(account, 0, account.length);
        out.write(DESTINATION);
        out.write(ACCOUNT_ID_LENGTH);
        out.write(destination, 0, destination.length);
        return HexUtils.toHex(out.toByteArray()).toUpperCase(Locale.US);
    }

    private static void writeUInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /** The 20-byte account id of an r-address, or null when the text is not one. */
    static byte[] decodeAccountId(String address) {
        if (address == null || address.isEmpty() || address.length() > 35) {
            return null;
        }
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < address.length(); i++) {
            int digit = ALPHABET.indexOf(address.charAt(i));
            if (digit < 0) {
                return null;
            }
            n = n.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        // Each leading 'r' (digit zero) stands for one leading zero byte.
        int zeros = 0;
        while (zeros < address.length() && address.charAt(zeros) == ALPHABET.charAt(0)) {
            zeros++;
        }
        byte[] body = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (body.length > 0 && body[0] == 0) {
            body = Arrays.copyOfRange(body, 1, body.length);
        }
        byte[] all = new byte[zeros + body.length];
        System.arraycopy(body, 0, all, zeros, body.length);

        if (all.length != 1 + ACCOUNT_ID_LENGTH + 4 || all[0] != ACCOUNT_ID_VERSION) {
            return null;
        }
        byte[] payload = Arrays.copyOf(all, 1 + ACCOUNT_ID_LENGTH);
        byte[] check = doubleSha256(payload);
        for (int i = 0; i < 4; i++) {
            if (check[i] != all[payload.length + i]) {
                return null;
            }
        }
        return Arrays.copyOfRange(payload, 1, payload.length);
    }

    private static byte[] doubleSha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An XRP address carried where the scan result expects an Address; its text is the r-address.
     */
    public static class RippleAddress extends Address {
        private static final long serialVersionUID = 1L;

        private final String address;

        RippleAddress(String address) {
            this.address = address;
        }

        @Override
        public boolean isP2SH() {
            return false;
        }

        @Override
        public boolean isValidFor(NetworkParameters network) {
            return false;
        }

        @Override
        public NetworkParameters getNetwork() {
            return null;
        }

        @Override
        public String toString() {
            return address;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RippleAddress && address.equals(((RippleAddress) o).address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }
}
