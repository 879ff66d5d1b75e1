// Stands in for bitlib's HdKeyNode: an extended HD key carried as its Base58 text (no key maths is done here).
package com.mrd.bitlib.crypto;

import java.io.Serializable;

public class HdKeyNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String base58Key;

    public HdKeyNode(String base58Key) {
        this.base58Key = base58Key;
    }

    @Override
    public String toString() {
        return base58Key;
    }
}
