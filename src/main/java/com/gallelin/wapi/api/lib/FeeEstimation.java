package com.gallelin.wapi.api.lib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.megiontechnologies.Bitcoins;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Miner fees in satoshis per 1000 bytes that get a transaction into a block within a number of
 * blocks, as the server estimated them at validFor (ms since 1970).
 */
public class FeeEstimation implements Serializable {
    public final Map<Integer, Long> feeForNBlocks;
    public final long validFor;

    /**
     * Used until a server has given an estimation.
     */
    public static final FeeEstimation DEFAULT;

    static {
        Map<Integer, Long> fees = new TreeMap<>();
        fees.put(1, 100000L);
        fees.put(3, 50000L);
        fees.put(10, 20000L);
        fees.put(20, 10000L);
        DEFAULT = new FeeEstimation(fees, 0);
    }

    @JsonCreator
    public FeeEstimation(@JsonProperty("feeForNBlocks") Map<Integer, Long> feeForNBlocks, @JsonProperty("validFor") long validFor) {
        if (feeForNBlocks == null || feeForNBlocks.isEmpty()) {
            throw new IllegalArgumentException("A fee estimation needs at least one entry");
        }
        this.feeForNBlocks = Collections.unmodifiableMap(new TreeMap<>(feeForNBlocks));
        this.validFor = validFor;
    }

    /**
     * The fee for the largest block target not above nBlocks; below the smallest target, the fee of
     * the smallest. E.g. with targets 1, 3 and 10, asking for 5 blocks gives the fee for 3.
     */
    public Bitcoins getEstimation(int nBlocks) {
        TreeMap<Integer, Long> fees = new TreeMap<>(feeForNBlocks);
        Map.Entry<Integer, Long> entry = fees.floorEntry(nBlocks);
        if (entry == null) {
            entry = fees.firstEntry();
        }
        return Bitcoins.valueOf(entry.getValue());
    }
}
