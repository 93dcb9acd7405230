/*
 * Exposes one ReportingConfig built at class load; the getter and the public field return the same
 * instance.
 */
package com.moloco.sdk.internal.configs;

public abstract class DefaultConfigs {

    public static final ReportingConfig getDefaultConfig() {
        return defaultConfig;
    }

    public static final ReportingConfig defaultConfig = new ReportingConfig(false, "", false, false, null, 28, null);
}
