/*
 * Writes an exception with its stack trace to the log.
 */
package com.jalnevo.qmsdk.common.util;

import android.util.Log;

public class DumpExceptionUtil {

    private static final String TAG = "DumpException";

    public static void DumpToLog(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
