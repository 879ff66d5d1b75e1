/*
 * Holds a Guava Optional address, which may be absent, fixed at construction.
 */
package com.zenmebex.dcent.wallet.event;

import com.google.common.base.Optional;
import com.mrd.bitlib.model.Address;

public class ReceivingAddressChanged {

    public final Optional<Address> address;

    public ReceivingAddressChanged(Optional<Address> address) {
        this.address = address;
    }

}
