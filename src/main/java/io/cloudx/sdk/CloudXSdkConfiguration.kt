package io.cloudx.sdk

/** What the SDK was configured with on a successful initialize: the served ad units, by id. */
interface CloudXSdkConfiguration {
    /**
     * Keyed by ad unit id, with one entry per served unit.
     */
    val adUnitConfigurations: Map<String, CloudXAdUnitConfiguration>
}

/** One served ad unit's configuration. */
interface CloudXAdUnitConfiguration {
    val isOrchestratorEnabled: Boolean
}
