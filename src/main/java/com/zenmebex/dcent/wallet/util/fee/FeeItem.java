package com.zenmebex.dcent.wallet.util.fee;

import com.megiontechnologies.Bitcoins;

/**
 * One fee choice: its rate in satoshis per 1000 bytes, the fee this rate gives for the estimated
 * transaction size, and the level it is offered for.
 */
public class FeeItem {
    public long feePerKb;
    public Bitcoins btc;
    public MinerFee minerFee;

    public FeeItem(long feePerKb, Bitcoins btc, MinerFee minerFee) {
        this.feePerKb = feePerKb;
        this.btc = btc;
        this.minerFee = minerFee;
    }
}
