/*
 * Fieldless marker type; only the class itself carries any meaning.
 */
package com.zenmebex.dcent.wallet.event;

public class SyncStarted {
}
