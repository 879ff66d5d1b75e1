// Stands in for bitlib's ScriptOutput: an output script, classified as P2PKH, P2SH, pay-to-pubkey or other.
package com.mrd.bitlib.model;

import com.mrd.bitlib.util.HashUtils;
import com.mrd.bitlib.util.HexUtils;

import java.io.Serializable;
import java.util.Arrays;

public class ScriptOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int OP_DUP = 0x76, OP_HASH160 = 0xa9, OP_EQUALVERIFY = 0x88, OP_CHECKSIG = 0xac, OP_EQUAL = 0x87;

    private enum Kind { P2PKH, P2SH, P2PK, OTHER }

    private final byte[] script;
    private final Kind kind;

    /** Keeps any script; {@link #getAddress} gives null for kinds without an address. */
    public ScriptOutput(byte[] script) {
        this.script = script.clone();
        this.kind = classify(this.script);
    }

    /** Null unless the script is P2PKH, P2SH or pay-to-pubkey. */
    public static ScriptOutput fromScriptBytes(byte[] script) {
        if (script == null) {
            return null;
        }
        ScriptOutput result = new ScriptOutput(script);
        // Other scripts give null in this stub, unlike bitlib, which wraps a parseable
        // non-standard script in a ScriptOutputStrange and gives null only when the bytes cannot
        // be parsed.
        return result.kind == Kind.OTHER ? null : result;
    }

    public static ScriptOutput fromAddress(Address address) {
        byte[] hash = address.getHash160();
        byte[] s;
        if (address.isP2SH()) {
            s = new byte[23];
            s[0] = (byte) OP_HASH160;
            s[1] = 20;
            System.arraycopy(hash, 0, s, 2, 20);
            s[22] = (byte) OP_EQUAL;
        } else {
            s = new byte[25];
            s[0] = (byte) OP_DUP;
            s[1] = (byte) OP_HASH160;
            s[2] = 20;
            System.arraycopy(hash, 0, s, 3, 20);
            s[23] = (byte) OP_EQUALVERIFY;
            s[24] = (byte) OP_CHECKSIG;
        }
        return new ScriptOutput(s);
    }

    private static Kind classify(byte[] s) {
        int n = s.length;
        if (n == 25 && op(s, 0) == OP_DUP && op(s, 1) == OP_HASH160 && s[2] == 20
                && op(s, 23) == OP_EQUALVERIFY && op(s, 24) == OP_CHECKSIG) {
            return Kind.P2PKH;
        }
        if (n == 23 && op(s, 0) == OP_HASH160 && s[1] == 20 && op(s, 22) == OP_EQUAL) {
            return Kind.P2SH;
        }
        if ((n == 35 && s[0] == 33 || n == 67 && s[0] == 65) && op(s, n - 1) == OP_CHECKSIG) {
            return Kind.P2PK;
        }
        return Kind.OTHER;
    }

    private static int op(byte[] s, int i) {
        return s[i] & 0xff;
    }

    public byte[] getScriptBytes() {
        return script.clone();
    }

    /** The address paid by this script on the given network; null for other kinds. */
    public Address getAddress(NetworkParameters network) {
        switch (kind) {
            case P2PKH:
                return Address.fromP2PKH(Arrays.copyOfRange(script, 3, 23), network);
            case P2SH:
                return Address.fromP2SH(Arrays.copyOfRange(script, 2, 22), network);
            case P2PK:
                return Address.fromP2PKH(HashUtils.hash160(Arrays.copyOfRange(script, 1, script.length - 1)), network);
            default:
                return null;
        }
    }

    /** True for a pay-to-pubkey script, the form coinbase outputs use. */
    public boolean isCoinBase() {
        return kind == Kind.P2PK;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScriptOutput && Arrays.equals(script, ((ScriptOutput) o).script);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(script);
    }

    @Override
    public String toString() {
        return kind + ":" + HexUtils.toHex(script);
    }
}
