/*
 * Writes info and warning logs under the single tag RMLog, so all of them can be filtered
 * together.
 */
package com.revmob.internal;

import android.util.Log;

public class RMLog {

    private static final String TAG = "RMLog";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
