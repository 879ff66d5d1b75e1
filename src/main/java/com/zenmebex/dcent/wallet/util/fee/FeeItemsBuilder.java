package com.zenmebex.dcent.wallet.util.fee;

import com.zenmebex.dcent.wallet.MbwManager;
import com.gallelin.wapi.api.lib.FeeEstimation;
import com.megiontechnologies.Bitcoins;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Builds the fee choices around each level's estimate. All levels share one ascending ladder of
 * fee rates: from the minimum relay rate up to the low-priority estimate exponentially, between
 * consecutive level estimates linearly, and above the priority estimate cubically up to twice
 * that estimate. A level's list is its estimate with up to two ladder rates on each side, so the
 * middle item of a full list is the estimate itself.
 */
public class FeeItemsBuilder {
    /** The lowest rate offered, in satoshis per 1000 bytes. */
    static final long MIN_FEE_PER_KB = 1000;
    /** Ladder steps between two neighbouring level estimates and above the priority estimate. */
    private static final int STEPS = 4;
    /** Ladder rates offered on each side of a level's estimate. */
    private static final int NEIGHBOURS = 2;

    private final MbwManager mbwManager;

    public FeeItemsBuilder(MbwManager mbwManager) {
        this.mbwManager = mbwManager;
    }

    /**
     * The choices for one level, ascending, priced for a transaction of the given size.
     */
    public List<FeeItem> getFeeItemList(MinerFee minerFee, int txSizeBytes) {
        return getFeeItemList(mbwManager.getWalletManager(false).getLastFeeEstimations(), minerFee, txSizeBytes);
    }

    static List<FeeItem> getFeeItemList(FeeEstimation estimation, MinerFee minerFee, int txSizeBytes) {
        MinerFee[] levels = MinerFee.values();
        long[] estimates = new long[levels.length];
        for (int i = 0; i < levels.length; i++) {
            estimates[i] = levels[i].getFeePerKb(estimation).getLongValue();
        }

        TreeSet<Long> ladder = new TreeSet<>();
        addPositions(ladder, new ExponentialLowPrioAlgorithm(MIN_FEE_PER_KB, estimates[0]));
        for (int i = 0; i + 1 < estimates.length; i++) {
            addPositions(ladder, new LinearAlgorithm(estimates[i], 0, estimates[i + 1], STEPS));
        }
        long top = estimates[estimates.length - 1];
        addPositions(ladder, new CubicAlgorithm(top, 0, 2 * top, STEPS));
        for (long estimate : estimates) {
            ladder.add(estimate);
        }

        List<Long> rates = new ArrayList<>(ladder);
        int center = rates.indexOf(estimates[minerFee.ordinal()]);
        int from = Math.max(0, center - NEIGHBOURS);
        int to = Math.min(rates.size() - 1, center + NEIGHBOURS);

        List<FeeItem> items = new ArrayList<>();
        for (long feePerKb : rates.subList(from, to + 1)) {
            // Rounded up, as the transaction builder charges it.
            long fee = (feePerKb * txSizeBytes + 999) / 1000;
            items.add(new FeeItem(feePerKb, Bitcoins.valueOf(fee), minerFee));
        }
        return items;
    }

    private static void addPositions(TreeSet<Long> ladder, FeeItemsAlgorithm algorithm) {
        for (int position = algorithm.getMinPosition(); position <= algorithm.getMaxPosition(); position++) {
            long value = algorithm.computeValue(position);
            if (value >= MIN_FEE_PER_KB) {
                ladder.add(value);
            }
        }
    }
}
