// Stands in for bitlib's OutPoint: a reference to output `index` of transaction `hash`.
package com.mrd.bitlib.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.util.Sha256Hash;

import java.io.Serializable;

public class OutPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Sha256Hash hash;
    public final int index;

    @JsonCreator
    public OutPoint(@JsonProperty("hash") Sha256Hash hash, @JsonProperty("index") int index) {
        this.hash = hash;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OutPoint && index == ((OutPoint) o).index && hash.equals(((OutPoint) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode() * 31 + index;
    }

    @Override
    public String toString() {
        return hash + ":" + index;
    }
}
