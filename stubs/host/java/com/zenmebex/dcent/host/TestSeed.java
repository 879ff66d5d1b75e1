package com.zenmebex.dcent.host;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;

import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.MnemonicUtils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Stands in for the secret a real dongle holds: the keys and addresses of a fixed test seed (BIP39 "abandon ... about",
 * empty passphrase), shared by the dongle stand-in and the server stand-in so both speak of the same addresses.
 */
public final class TestSeed {
    public static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    private static final String RIPPLE_ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz";
    private static Bip32ECKeyPair master;

    private TestSeed() {
    }

    private static synchronized Bip32ECKeyPair master() {
        if (master == null) {
            master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(MNEMONIC, ""));
        }
        return master;
    }

    /** The key of a path such as "m/44'/0'/0'/0/0" (' or h marks a hardened level). */
    public static Bip32ECKeyPair key(String path) {
        String[] parts = path.trim().split("/");
        if (!"m".equals(parts[0])) {
            throw new IllegalArgumentException("Not a key path: " + path);
        }
        int[] indexes = new int[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            boolean hardened = p.endsWith("'") || p.endsWith("h");
            int n = Integer.parseInt(hardened ? p.substring(0, p.length() - 1) : p);
            indexes[i - 1] = hardened ? n | Bip32ECKeyPair.HARDENED_BIT : n;
        }
        return Bip32ECKeyPair.deriveKeyPair(master(), indexes);
    }

    /** The BIP44 coin index of a path ("m/44'/60'/0'/0/0" gives 60). */
    public static int coinIndex(String path) {
        return Integer.parseInt(path.split("/")[2].replaceAll("['h]", ""));
    }

    /** The 33-byte compressed public key of a path. */
    public static byte[] pubKey(String path) {
        return key(path).getPublicKeyPoint().getEncoded(true);
    }

    /** The address the dongle shows for a path, by its coin index: Base58Check for 0/1/22, 0x-hex for 60/137/37310, r... for 144. */
    public static String address(String path) {
        int coin = coinIndex(path);
        switch (coin) {
            case 0:
            case 1:
            case 22:
                return btcAddress(path);
            case 60:
            case 137:
            case 37310:
                return ethAddress(path);
            case 144:
                return rippleAddress(path);
            default:
                throw new IllegalArgumentException("Unsupported coin type: " + coin);
        }
    }

    /** P2PKH of the compressed key, for the network of the path's coin index (0, 1 or 22). */
    public static String btcAddress(String path) {
        return Address.fromP2PKH(Hash.sha256hash160(pubKey(path)), NetworkParameters.getNetwork(coinIndex(path))).toString();
    }

    /** "0x" and 40 lower-case hex digits. */
    public static String ethAddress(String path) {
        return "0x" + Keys.getAddress(key(path));
    }

    /** Ripple's Base58Check (its own alphabet, version 0) of hash160 of the compressed key. */
    public static String rippleAddress(String path) {
        byte[] payload = new byte[21];
        System.arraycopy(Hash.sha256hash160(pubKey(path)), 0, payload, 1, 20);
        byte[] check = Hash.sha256(Hash.sha256(payload));
        byte[] all = Arrays.copyOf(payload, 25);
        System.arraycopy(check, 0, all, 21, 4);
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, all);
        BigInteger base = BigInteger.valueOf(58);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(base);
            sb.append(RIPPLE_ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < all.length && all[i] == 0; i++) {
            sb.append(RIPPLE_ALPHABET.charAt(0));
        }
        return sb.reverse().toString();
    }
}
