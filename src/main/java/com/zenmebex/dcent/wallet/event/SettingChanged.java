/*
 * Marker type with no fields; its explicit constructor does nothing.
 */
package com.zenmebex.dcent.wallet.event;

public class SettingChanged {
   public SettingChanged() {
    }
}
