/*
 * Request body of queryTransactionInventory: a version number, the addresses, each written by
 * WapiClient's mapper as its string form, and a cap on how many ids come back.
 */
package com.gallelin.wapi.api.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.model.Address;

import java.util.List;

public class QueryTransactionInventoryRequest {
    public final int version;
    /**
     * An address that cannot be parsed when read back fails the whole body rather than becoming
     * null.
     */
    public final List<Address> addresses;
    /** at most this many ids are returned */
    public final int limit;

    @JsonCreator
    public QueryTransactionInventoryRequest(@JsonProperty("version") int version,
                                            @JsonProperty("addresses") List<Address> addresses,
                                            @JsonProperty("limit") int limit) {
        this.version = version;
        this.addresses = addresses;
        this.limit = limit;
    }
}
