package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's start-up call (the crash-reporting SDK is not served by any registry).
 * It only keeps the context; no report is ever sent.
 */
public class Fabric {
    private static Context sContext;

    public static void with(Context context, Object... kits) {
        sContext = context;
    }
}
