// Stands in for bitlib's Sha256Hash: a 32-byte hash shown as byte-reversed hex (the txid form).
package com.mrd.bitlib.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Arrays;

public final class Sha256Hash implements Serializable, Comparable<Sha256Hash> {
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /** Bytes in hashing order, as they appear inside transactions. */
    public Sha256Hash(byte[] bytes) {
        if (bytes == null || bytes.length != 32) {
            throw new IllegalArgumentException("A SHA-256 hash has 32 bytes");
        }
        this.bytes = bytes.clone();
    }

    /** Parses the display form (byte-reversed hex). */
    @JsonCreator
    public static Sha256Hash fromString(String hex) {
        if (hex == null || hex.length() != 64) {
            throw new IllegalArgumentException("Not a SHA-256 hash: " + hex);
        }
        return new Sha256Hash(reverse(HexUtils.toBytes(hex)));
    }

    public static Sha256Hash doubleHash(byte[] data) {
        return new Sha256Hash(HashUtils.doubleSha256(data));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @JsonValue
    @Override
    public String toString() {
        return HexUtils.toHex(reverse(bytes));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha256Hash && Arrays.equals(bytes, ((Sha256Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(Sha256Hash o) {
        return toString().compareTo(o.toString());
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
