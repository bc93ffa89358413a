/*
 * Stand-in for the Facebook SDK: its servers can't be reached here, so initialising does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
