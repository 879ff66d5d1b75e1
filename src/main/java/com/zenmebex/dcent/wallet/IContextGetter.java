/*
 * Declares one method through which implementers supply an Android application Context.
 */
package com.zenmebex.dcent.wallet;

import android.content.Context;

public interface IContextGetter {
    Context getApplicationContext();
}
