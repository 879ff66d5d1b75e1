/*
 * Seven named transaction states, with no order or transitions defined.
 */
package com.zenmebex.dcent.wallet;

public enum TransactionStatus {
    READY,
    CONFIRMED,
    BROADCASTING,
    COMPLETED,
    QUEUED,
    ADDADDRESS,
    QUEUEDADDRESS;
}
