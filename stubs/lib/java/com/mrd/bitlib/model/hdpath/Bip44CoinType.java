// Stands in for bitlib's Bip44CoinType: the m/44'/coin' level of a BIP44 path.
package com.mrd.bitlib.model.hdpath;

public class Bip44CoinType extends HdKeyPath {
    private static final long serialVersionUID = 1L;

    Bip44CoinType(HdKeyPath parent, int index) {
        super(parent, index);
    }

    public static Bip44CoinType getBip44CoinType(int coinIndex) {
        return (Bip44CoinType) BIP44.getHardenedChild(coinIndex);
    }

    /** Coin type 1 is the shared test network. */
    public boolean isTestnet() {
        return getLastIndex() == 1;
    }

    public boolean isMine(int coinIndex) {
        return getLastIndex() == coinIndex;
    }

    /** m/44'/coin'/account'/0/0 */
    public HdKeyPath getFirstExternalAddressPath(int account) {
        return getHardenedChild(account).getNonHardenedChild(0).getNonHardenedChild(0);
    }
}
