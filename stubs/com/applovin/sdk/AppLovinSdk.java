package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's entry class (the SDK is not served): only the version
 * constants that the CloudX ILRD provider reads to pick the communicator's getInstance form.
 */
public final class AppLovinSdk {
    /**
     * Fixed here; the SDK reports its own build.
     */
    public static final String VERSION = "13.2.0";
    public static final int VERSION_CODE = 13_020_000;

    private AppLovinSdk() {
    }
}
