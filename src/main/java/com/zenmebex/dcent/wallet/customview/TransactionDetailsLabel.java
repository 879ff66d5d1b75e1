/*
 * Supplies the id text and the explorer URL to GenericBlockExplorerLabel: setTransaction stores
 * the id, refreshes the label and installs the explorer for the coin type, and the overrides below
 * read the stored id.
 */
package com.zenmebex.dcent.wallet.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.net.ServerEndpointType;

/**
 * Displays a transaction id, with a link to the block explorer of its coin.
 */
public class TransactionDetailsLabel extends GenericBlockExplorerLabel {

    private Sha256Hash txid;

    public TransactionDetailsLabel(Context context) {
        super(context);
    }

    public TransactionDetailsLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransactionDetailsLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getLinkText() {
        return txid.toString();
    }

    @Override
    protected String getFormattedLinkText() {
        // Returns null while no id has been set.
        return txid == null ? null : getLinkText();
    }

    @Override
    protected String getLinkURL(BlockExplorer blockExplorer) {
        // Asks the explorer for the URL of this id, passing true when the app's Tor mode is
        // ONLY_TOR and false otherwise.
        return blockExplorer.getUrl(txid,
                MbwManager.getInstance(getContext()).getTorMode() == ServerEndpointType.Types.ONLY_TOR);
    }

    /**
     * Shows the id and links it to the explorer chosen for the coin type.
     */
    public void setTransaction(Bip44CoinType type, Sha256Hash txid) {
        // Stored first, because the overrides that give the link text and URL read this field.
        this.txid = txid;
        update_ui();
        setHandler(MbwManager.getInstance(getContext()).getBlockExplorer(type, true));
    }
}
