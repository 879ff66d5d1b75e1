/*
 * Maps positions to values on a straight line through (minPosition, minValue) and (maxPosition,
 * maxValue), using a float slope and intercept.
 */
package com.zenmebex.dcent.wallet.util.fee;

public class LinearAlgorithm implements FeeItemsAlgorithm {

    private int minPosition;
    private int maxPosition;
    private float intercept;
    private float slope;

    public LinearAlgorithm(long minValue, int minPosition, long maxValue, int maxPosition) {
        this.minPosition = minPosition;
        this.maxPosition = maxPosition;
        // Example: value 10 at position 0 and 50 at position 4 give slope 10 and intercept 10, so
        // position 2 yields 30.
        slope = (float) (maxValue - minValue) / (maxPosition - minPosition);
        intercept = minValue - (minPosition) * slope;
    }

    @Override
    public int getMinPosition() {
        return this.minPosition;
    }

    @Override
    public int getMaxPosition() {
        return this.maxPosition;
    }

    @Override
    public long computeValue(int position) {
        // The cast truncates the float sum toward zero.
        return (long) (slope * position + intercept);
    }

}
