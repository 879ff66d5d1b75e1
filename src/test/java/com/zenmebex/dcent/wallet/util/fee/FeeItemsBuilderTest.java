/*
 * Feeds FeeItemsBuilder a fee estimation of four rates and checks the items it lists for a
 * 226-byte transaction. The items are ordered by rising rate, the estimate's own rate is in the
 * list, and each item's fee is priced from its rate.
 */
package com.zenmebex.dcent.wallet.util.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallelin.wapi.api.lib.FeeEstimation;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FeeItemsBuilderTest {

    @Test
    public void listsEstimateWithNeighbourRates() {
        FeeEstimation estimation = estimation(100000L, 50000L, 20000L, 10000L);
        List<FeeItem> normal = FeeItemsBuilder.getFeeItemList(estimation, MinerFee.NORMAL, 226);

        assertEquals(5, normal.size());
        // Under NORMAL the chosen rate is 50000, the value stored under key 3, with two lower and
        // two higher rates around it.
        assertEquals(50000L, normal.get(2).feePerKb);
        // 50000 sat per 1000 bytes for 226 bytes.
        assertEquals(11300L, normal.get(2).btc.getLongValue());
        for (int i = 0; i < normal.size(); i++) {
            assertEquals(MinerFee.NORMAL, normal.get(i).minerFee);
            if (i > 0) {
                assertTrue(normal.get(i).feePerKb > normal.get(i - 1).feePerKb);
            }
        }

        // At the floor of the ladder there are no lower rates, so the estimate comes first.
        List<FeeItem> lowest = FeeItemsBuilder.getFeeItemList(estimation(100000L, 50000L, 20000L, FeeItemsBuilder.MIN_FEE_PER_KB),
                MinerFee.LOWPRIO, 226);
        assertEquals(3, lowest.size());
        assertEquals(FeeItemsBuilder.MIN_FEE_PER_KB, lowest.get(0).feePerKb);
    }

    /**
     * Keys 1, 3, 10 and 20 map to the given rates, and the TreeMap keeps them in ascending key
     * order.
     */
    private static FeeEstimation estimation(long in1, long in3, long in10, long in20) {
        Map<Integer, Long> fees = new TreeMap<>();
        fees.put(1, in1);
        fees.put(3, in3);
        fees.put(10, in10);
        fees.put(20, in20);
        return new FeeEstimation(fees, 0);
    }
}
