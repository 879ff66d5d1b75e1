package com.zenmebex.dcent.wallet.util.fee;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of computed fee levels:
 * - roughly exponential (each level is greater than the previous one)
 * - first fee is minimal fee
 * - last fee is the maximal fee
 * - nice to use round numbers
 */
public class RoundNumberAffineExponentialFeeItemsAlgorithm implements FeeItemsAlgorithm {

    private final int minPosition;
    private final int maxPosition;
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Long> items = new HashMap<>();

    /**
     * Create fee levels. Fee min and max are respected, intermediate values grow by roughly
     * the given ratio inside each decade and are rounded to "human-readable" values.
     * First fee is exactly minFee, and last fee is exactly maxFee.
     * Thus, the number of fee levels can be either high or low, depending on minFee,
     * maxFee and ratio, but it produces "nice" values.
     *
     * @param minFee of the whole range, min fee of first generated item
     * @param maxFee of the whole range, max fee of last generated item
     * @param ratio  fixed ratio between each generated item
     */
    public RoundNumberAffineExponentialFeeItemsAlgorithm(long minFee, int minPosition, long maxFee, double ratio) {
        this.minPosition = minPosition;
        // Number. Power of ten of the first digit of the minFee
        int minDecadeNum = (int) Math.pow(10, Math.floor(Math.log10(minFee)));
        // Number. Power of ten of the first digit of the maxFee
        int maxDecadeNum = (int) Math.pow(10, Math.floor(Math.log10(maxFee)));
        // Number. How many times we can fit ratio inside a 1 digit decade.
        int decadeSubdivisionHalf = (int) Math.ceil(Math.log(10) / Math.log(ratio));
        // Number. Real ratio to keep rounded values inside a 1 digit decade.
        double realRatio = Math.exp(Math.log(10) / decadeSubdivisionHalf);
        // Number. Initial position
        int position = this.minPosition + 1;
        // Number. Previously added item (initialized at min fee)
        long lastItem = minFee;

        items.put(this.minPosition, minFee);

        // Iteration over each "10" decade.
        for (int decadeNum = minDecadeNum; decadeNum <= maxDecadeNum; decadeNum *= 10) {
            // Iteration over each subdivision of the decade.
            for (int decadeSubdivisionIt = 0; decadeSubdivisionIt <= decadeSubdivisionHalf; decadeSubdivisionIt++) {
                // Multiplier of the decade, rounded to one decimal to get a nice number.
                double roundMultiple = Math.pow(realRatio, decadeSubdivisionIt);
                long roundedItem = Math.round((long) (roundMultiple * decadeNum) * 10.0 / decadeNum) * decadeNum / 10L;

                if (roundedItem >= maxFee) {
                    break;
                }

                if (roundedItem > lastItem) {
                    items.put(position, roundedItem);
                    position++;
                    lastItem = roundedItem;
                }
            }
        }

        items.put(position, maxFee);
        this.maxPosition = position;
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
        if (position < this.minPosition || position > this.maxPosition) {
            throw new IllegalArgumentException();
        }

        return items.get(position);
    }

}
