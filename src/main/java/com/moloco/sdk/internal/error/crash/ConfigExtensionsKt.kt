/*
 * Reads the ReportingConfig from a ConfigStore2, with DefaultConfigs.defaultConfig as the default,
 * and exposes its collectionEnabled and reportingAllowed flags; each shortcut reads the store
 * again on every call.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.configs.DefaultConfigs
import com.moloco.sdk.internal.configs.ReportingConfig
import com.moloco.sdk.internal.services.config.ConfigStore2

internal fun ConfigStore2.getCrashConfig(): ReportingConfig {
    return getValue(ReportingConfig::class.java, DefaultConfigs.defaultConfig) as ReportingConfig
}

internal fun ConfigStore2.isCrashCollectionEnabled(): Boolean {
    return getCrashConfig().collectionEnabled
}

internal fun ConfigStore2.isCrashReportingAllowed(): Boolean {
    return getCrashConfig().reportingAllowed
}
