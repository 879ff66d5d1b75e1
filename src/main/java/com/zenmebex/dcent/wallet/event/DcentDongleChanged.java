package com.zenmebex.dcent.wallet.event;

/**
 * Event occurs when DcentDongle is changed.
 */
public class DcentDongleChanged {
}
