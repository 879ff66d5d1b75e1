package com.zenmebex.dcent.wallet.event;

/**
 * Event occurs when DcentDongle is detached.
 */
public class DcentDongleDetached {
}
