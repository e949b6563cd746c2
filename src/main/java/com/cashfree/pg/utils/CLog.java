/*
 * Forwards debug and error messages to Android's Log under the given tag.
 */
package com.cashfree.pg.utils;

import android.util.Log;

public final class CLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
