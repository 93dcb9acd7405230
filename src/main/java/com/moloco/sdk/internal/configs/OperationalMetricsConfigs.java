/*
 * Exposes one OperationalMetricsConfig created at class initialization; the public field and its
 * getter both return that same shared instance.
 */
package com.moloco.sdk.internal.configs;

public abstract class OperationalMetricsConfigs {
    public static final OperationalMetricsConfig operationalMetricsConfig = new OperationalMetricsConfig("https://operational-metrics.example/v1/sdk/send/metrics/operational", 600);

    public static final OperationalMetricsConfig getOperationalMetricsConfig() {
        return operationalMetricsConfig;
    }
}
