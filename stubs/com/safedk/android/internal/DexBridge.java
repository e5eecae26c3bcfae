// Stand-in for SafeDK's DexBridge: SafeDK's build-time instrumentation is not used here, so its
// hook at the start of Application.onCreate has nothing to do.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
    }
}
