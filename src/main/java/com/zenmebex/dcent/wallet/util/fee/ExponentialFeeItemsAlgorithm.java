/*
 * Maps positions to values on a geometric curve that starts at minValue at minPosition and
 * multiplies by a fixed step for each position, so maxPosition reaches maxValue up to rounding.
 */
package com.zenmebex.dcent.wallet.util.fee;

public class ExponentialFeeItemsAlgorithm implements FeeItemsAlgorithm {

    private int mMinPosition;
    private int mMaxPosition;

    private long mMinValue;
    private double mStepWidth;

    public ExponentialFeeItemsAlgorithm(long minValue, int minPosition, long maxValue, int maxPosition) {
        mMinPosition = minPosition;
        mMaxPosition = maxPosition;
        mMinValue = minValue;
        // The step is the (maxPosition - minPosition)-th root of maxValue/minValue; for example,
        // 100 to 1600 over four positions gives step 2.
        mStepWidth = Math.exp(Math.log((double) maxValue / minValue) / (maxPosition - minPosition));
    }

    @Override
    public int getMinPosition() {
        return mMinPosition;
    }

    @Override
    public int getMaxPosition() {
        return mMaxPosition;
    }

    @Override
    public long computeValue(int position) {
        /*
         * value(pos) = [min] * [step] ^ (pos - minPos)
         */
        return Math.round(mMinValue * Math.pow(mStepWidth, (position - mMinPosition)));
    }

}
