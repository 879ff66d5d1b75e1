package com.zenmebex.dcent.wallet.util.fee;

/**
 * Uses the exponential curve going from minValue at position 1 to 140000 at position 15;
 * the last position is the last one whose next value would still be below the given threshold.
 */
public class ExponentialLowPrioAlgorithm implements FeeItemsAlgorithm {

    private int minPosition = 1;
    private int maxPosition;

    private long minValue;

    private ExponentialFeeItemsAlgorithm algorithm;

    public ExponentialLowPrioAlgorithm(long minValue, long threshold) {
        algorithm = new ExponentialFeeItemsAlgorithm(minValue, 1, 140000, 15);
        maxPosition = minPosition;
        while (algorithm.computeValue(maxPosition + 1) < threshold) {
            maxPosition++;
        }
    }

    @Override
    public int getMinPosition() {
        return minPosition;
    }

    @Override
    public int getMaxPosition() {
        return maxPosition;
    }

    @Override
    public long computeValue(int position) {
        return algorithm.computeValue(position);
    }
}
