/*
 * Fieldless marker type whose instances hold no state at all.
 */
package com.zenmebex.dcent.wallet.event;

public class SyncStopped {
}
