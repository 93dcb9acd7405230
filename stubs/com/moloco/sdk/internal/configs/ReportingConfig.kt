// Stand-in for the Moloco SDK's crash reporting config and operational metrics config.
package com.moloco.sdk.internal.configs

data class ReportingConfig(
    val enabled: Boolean = false,
    val endpoint: String = "",
    val collectionEnabled: Boolean = false,
    val reportingAllowed: Boolean = false,
    val dsn: String? = null,
    val minSdkVersion: Int = 28,
    val environment: String? = null,
)

data class OperationalMetricsConfig(val url: String, val pollingIntervalSeconds: Int)
