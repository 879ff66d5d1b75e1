/*
 * Fieldless marker type whose instances carry no data beyond their class.
 */
package com.zenmebex.dcent.wallet.event;

public class SyncFailed {
}
