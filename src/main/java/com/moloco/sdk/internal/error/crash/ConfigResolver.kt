package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.configs.ReportingConfig

/**
 * Resolves the effective [ReportingConfig] given remote and local overrides.
 *
 * Priority order:
 * 1. If remote config is preferred, use it when it is enabled with a non-blank endpoint,
 *    otherwise return null.
 * 2. If a local endpoint override is supplied, synthesize an enabled config pointing to it.
 * 3. Otherwise fall back to the base endpoint, or return null (crash reporting stays off).
 */
fun resolveConfig(
    preferRemoteConfig: Boolean,
    config: ReportingConfig,
    localEndpoint: String?,
    baseEndpoint: String?,
): ReportingConfig? {
    // When remote config is preferred, local and base endpoints are never consulted, even if the
    // remote config is disabled.
    if (preferRemoteConfig) {
        return if (
            config.enabled &&
            config.endpoint.isNotBlank()
        ) {
            config
        } else {
            null
        }
    }
    // Local endpoint override: synthesize an enabled config for the given endpoint.
    // When [localEndpoint] is null or blank, fall back to [baseEndpoint].
    val explicitLocal = localEndpoint?.takeIf { it.isNotBlank() }
    // Blank overrides count as absent, so a whitespace-only local endpoint falls through to the
    // base endpoint.
    if (explicitLocal != null) {
        return ReportingConfig(
            enabled = true,
            endpoint = explicitLocal,
        )
    }

    val fallbackBase = baseEndpoint?.takeIf { it.isNotBlank() }
    if (fallbackBase != null) {
        return ReportingConfig(
            enabled = true,
            endpoint = fallbackBase,
        )
    }

    // Null means crash reporting stays off; only the remote branch can return a config that is not
    // enabled.
    return null
}
