/*
 * Fieldless marker type; instances carry no data beyond their class.
 */
package com.zenmebex.dcent.wallet.event;

public class AccountAdded {
}
