/*
 * Request body of queryUnspentOutputs: a version number and the addresses whose unspent outputs
 * are wanted, each sent as its string form.
 */
package com.gallelin.wapi.api.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.model.Address;

import java.util.List;

public class QueryUnspentOutputsRequest {
    public final int version;
    public final List<Address> addresses;

    @JsonCreator
    public QueryUnspentOutputsRequest(@JsonProperty("version") int version, @JsonProperty("addresses") List<Address> addresses) {
        this.version = version;
        this.addresses = addresses;
    }
}
