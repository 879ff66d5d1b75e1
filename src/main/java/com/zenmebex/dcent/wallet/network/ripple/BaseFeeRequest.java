/*
 * Request type that declares no fields or methods.
 */
package com.zenmebex.dcent.wallet.network.ripple;

public class BaseFeeRequest {
    private static final long serialVersionUID = 1L;
}
