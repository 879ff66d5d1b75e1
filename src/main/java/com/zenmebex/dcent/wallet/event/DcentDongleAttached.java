package com.zenmebex.dcent.wallet.event;

/**
 * Event occurs when DcentDongle is attached.
 */
public class DcentDongleAttached {
}
