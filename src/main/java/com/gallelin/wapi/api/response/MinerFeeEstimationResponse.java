/*
 * Jackson-bound reply that carries one FeeEstimation, filled from the "feeEstimation" JSON
 * property through the annotated constructor.
 */
package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gallelin.wapi.api.lib.FeeEstimation;

public class MinerFeeEstimationResponse {
    public final FeeEstimation feeEstimation;

    @JsonCreator
    public MinerFeeEstimationResponse(@JsonProperty("feeEstimation") FeeEstimation feeEstimation) {
        this.feeEstimation = feeEstimation;
    }
}
