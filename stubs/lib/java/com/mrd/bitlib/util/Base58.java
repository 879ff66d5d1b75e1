// Part of the bitlib stand-in: Base58 and Base58Check (4-byte double SHA-256 checksum).
package com.mrd.bitlib.util;

import java.math.BigInteger;
import java.util.Arrays;

public final class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {
    }

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append('1');
        }
        return sb.reverse().toString();
    }

    /** Returns null when the text holds a character outside the alphabet. */
    public static byte[] decode(String s) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < s.length() && s.charAt(zeros) == '1') {
            zeros++;
        }
        for (int i = 0; i < s.length(); i++) {
            int digit = ALPHABET.indexOf(s.charAt(i));
            if (digit < 0) {
                return null;
            }
            n = n.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] body = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (body.length > 0 && body[0] == 0) {
            body = Arrays.copyOfRange(body, 1, body.length);
        }
        byte[] out = new byte[zeros + body.length];
        System.arraycopy(body, 0, out, zeros, body.length);
        return out;
    }

    public static String encodeChecked(byte[] payload) {
        byte[] check = HashUtils.doubleSha256(payload);
        byte[] all = Arrays.copyOf(payload, payload.length + 4);
        System.arraycopy(check, 0, all, payload.length, 4);
        return encode(all);
    }

    /** Returns the payload, or null when the text is not Base58 or the checksum fails. */
    public static byte[] decodeChecked(String s) {
        byte[] all = s == null ? null : decode(s);
        if (all == null || all.length < 4) {
            return null;
        }
        byte[] payload = Arrays.copyOf(all, all.length - 4);
        byte[] check = HashUtils.doubleSha256(payload);
        for (int i = 0; i < 4; i++) {
            if (check[i] != all[payload.length + i]) {
                return null;
            }
        }
        return payload;
    }
}
