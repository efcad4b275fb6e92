package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's start-up call (the crash-reporting SDK is not served by any registry).
 * It does nothing; no report is ever sent.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
