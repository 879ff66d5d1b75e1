package com.zenmebex.dcent.wallet.util.fee;

import com.gallelin.wapi.api.lib.FeeEstimation;
import com.megiontechnologies.Bitcoins;

/**
 * The fee levels the user can pick, each tied to the number of blocks the transaction should be
 * mined within.
 */
public enum MinerFee {
    LOWPRIO("Low prio", 20),
    ECONOMIC("Economic", 10),
    NORMAL("Normal", 3),
    PRIORITY("Priority", 1);

    private final String shortString;
    private final int nBlocks;

    MinerFee(String shortString, int nBlocks) {
        this.shortString = shortString;
        this.nBlocks = nBlocks;
    }

    /** The estimated fee per 1000 bytes for this level. */
    public Bitcoins getFeePerKb(FeeEstimation feeEstimation) {
        return feeEstimation.getEstimation(nBlocks);
    }

    public String toShortString() {
        return shortString;
    }
}
