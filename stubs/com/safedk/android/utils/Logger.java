// Stand-in for SafeDK's Logger: SafeDK's build-time instrumentation is not used here; the lines
// its calls were meant to log are written to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
