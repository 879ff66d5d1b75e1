package com.zenmebex.dcent.wallet.util;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.util.Sha256Hash;

/**
 * A block explorer: links for an address or a transaction are its URL prefixes followed by the
 * address or the transaction id. The onion prefixes are used in Tor mode when the explorer has
 * them.
 */
public class BlockExplorer {
    private final String identifier;
    private final String title;
    private final String addressUrl;
    private final String txUrl;
    private final String onionAddressUrl;
    private final String onionTxUrl;

    public BlockExplorer(String identifier, String title, String addressUrl, String txUrl,
                         String onionAddressUrl, String onionTxUrl) {
        this.identifier = identifier;
        this.title = title;
        this.addressUrl = addressUrl;
        this.txUrl = txUrl;
        this.onionAddressUrl = onionAddressUrl;
        this.onionTxUrl = onionTxUrl;
    }

    public String getUrl(Address address, boolean useTor) {
        return (useTor && onionAddressUrl != null ? onionAddressUrl : addressUrl) + address.toString();
    }

    public String getUrl(Sha256Hash txid, boolean useTor) {
        return (useTor && onionTxUrl != null ? onionTxUrl : txUrl) + txid.toString();
    }
}
