package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * Ripple amounts are counted in drops.
 */
public final class ExactRippleValue {
    public static final BigDecimal DROPS_PER_XRP_BD = BigDecimal.valueOf(1000000);

    /** the reserve an XRP account must always keep, 20 XRP */
    public static final BigDecimal BASE_RESERVE_DROPS_BD = BigDecimal.valueOf(20000000);

    private ExactRippleValue() {
    }
}
