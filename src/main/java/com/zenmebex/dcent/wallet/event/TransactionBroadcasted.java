package com.zenmebex.dcent.wallet.event;

/**
 * Event sent when a transaction has been broadcasted
 */
public class TransactionBroadcasted {
}
