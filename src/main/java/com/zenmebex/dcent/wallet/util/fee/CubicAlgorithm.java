/*
 * Maps positions to values on a cubic curve, slope·p³ + intercept, fitted through (minPosition,
 * minValue) and (maxPosition, maxValue); positions outside that range are extrapolated.
 */
package com.zenmebex.dcent.wallet.util.fee;

public class CubicAlgorithm implements FeeItemsAlgorithm {

    private int minPosition;
    private int maxPosition;
    private float intercept;
    private float slope;

    public CubicAlgorithm(long minValue, int minPosition, long maxValue, int maxPosition) {
        this.minPosition = minPosition;
        this.maxPosition = maxPosition;
        // Example: value 10 at position 1 and 270 at position 3 give slope 260/(27-1)=10 and
        // intercept 0, so position 2 yields 80.
        slope = (maxValue - minValue) * 1.f / (pow3(maxPosition) - pow3(minPosition));
        intercept = minValue - (pow3(minPosition)) * slope;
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
        // The cast truncates the float result toward zero.
        return (long) (pow3(position) * slope + intercept);
    }

    public static int pow3(int v) {
        return v * v * v;
    }

}
