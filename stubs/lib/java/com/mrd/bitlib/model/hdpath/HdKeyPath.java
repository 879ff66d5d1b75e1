// Stands in for bitlib's HdKeyPath: a BIP32 key path such as m/44'/0'/2'/0/5 (text and structure only).
package com.mrd.bitlib.model.hdpath;

import com.google.common.base.Optional;

import java.io.Serializable;

public class HdKeyPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int HARDENED = 0x80000000;

    public static final HdKeyPath ROOT = new HdKeyPath(null, 0);
    public static final HdKeyPath BIP44 = ROOT.getHardenedChild(44);
    public static final Bip44CoinType BIP44_BTC_PRODNET = Bip44CoinType.getBip44CoinType(0);
    public static final Bip44CoinType BIP44_BTC_TESTNET = Bip44CoinType.getBip44CoinType(1);
    public static final Bip44CoinType BIP44_MONA = Bip44CoinType.getBip44CoinType(22);

    private final HdKeyPath parent;
    /** Raw index, with the top bit set when hardened. */
    private final int index;

    HdKeyPath(HdKeyPath parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    /** Parses "m/44'/60'/0'/0/0"; ' (or h) marks a hardened level. */
    public static HdKeyPath valueOf(String path) {
        if (path == null) {
            throw new IllegalArgumentException("No key path");
        }
        String[] parts = path.trim().split("/", -1);
        if (!parts[0].equals("m") && !parts[0].equals("M")) {
            throw new IllegalArgumentException("Key path must start with m: " + path);
        }
        HdKeyPath result = ROOT;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            boolean hardened = part.endsWith("'") || part.endsWith("h") || part.endsWith("H");
            String digits = hardened ? part.substring(0, part.length() - 1) : part;
            int value;
            try {
                value = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad key path level '" + part + "' in " + path);
            }
            result = hardened ? result.getHardenedChild(value) : result.getNonHardenedChild(value);
        }
        return result;
    }

    public HdKeyPath getHardenedChild(int index) {
        return child(index, true);
    }

    public HdKeyPath getNonHardenedChild(int index) {
        return child(index, false);
    }

    private HdKeyPath child(int index, boolean hardened) {
        if (index < 0) {
            throw new IllegalArgumentException("Negative key index " + index);
        }
        int raw = hardened ? index | HARDENED : index;
        // The hardened level under m/44' names the coin.
        if (hardened && BIP44 != null && BIP44.equals(this)) {
            // Only the coin level becomes a typed node in this stub. Bitlib's HdKeyPath also
            // builds typed nodes for the purpose, account, chain and address levels of a BIP44
            // path, so findPartOf finds fewer types here than it does with bitlib.
            return new Bip44CoinType(this, raw);
        }
        return new HdKeyPath(this, raw);
    }

    /** Null for the root. */
    public HdKeyPath getParent() {
        return parent;
    }

    /** The last level's index without the hardened bit. */
    public int getLastIndex() {
        if (parent == null) {
            throw new IllegalStateException("The root path has no index");
        }
        return index & ~HARDENED;
    }

    public boolean isHardened() {
        return parent != null && (index & HARDENED) != 0;
    }

    /** This path or the nearest ancestor of the given type. */
    public <T extends HdKeyPath> Optional<T> findPartOf(Class<T> type) {
        for (HdKeyPath p = this; p != null; p = p.parent) {
            if (type.isInstance(p)) {
                return Optional.of(type.cast(p));
            }
        }
        return Optional.absent();
    }

    @Override
    public String toString() {
        if (parent == null) {
            return "m";
        }
        return parent + "/" + getLastIndex() + (isHardened() ? "'" : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HdKeyPath)) {
            return false;
        }
        HdKeyPath other = (HdKeyPath) o;
        if (index != other.index) {
            return false;
        }
        return parent == null ? other.parent == null : parent.equals(other.parent);
    }

    @Override
    public int hashCode() {
        return (parent == null ? 0 : parent.hashCode() * 31) + index;
    }
}
