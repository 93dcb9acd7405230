// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// activation state only, kept in this process.
package com.iab.omid.library.cloudxio;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
