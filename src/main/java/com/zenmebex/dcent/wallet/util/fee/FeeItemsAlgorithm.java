/*
 * Contract that maps each integer position in a min–max range to a fee value.
 */
package com.zenmebex.dcent.wallet.util.fee;

public interface FeeItemsAlgorithm {

    int getMinPosition();
    int getMaxPosition();
    long computeValue(int position);

}
