package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService

/**
 * Builds the optional services from the config. Each method returns null when its service
 * is not built.
 */
internal interface OptionalServiceBuilder {
    /** Builds the arbiter service. */
    fun arbiter(config: Config): ArbiterService?
    /** Builds the ad-revenue (ILRD) tracker. */
    fun ilrd(config: Config): IlrdTracker?
    /** Builds the Nefta service with its state, request provider and API. */
    suspend fun nefta(config: Config): CXNeftaService?

    object None : OptionalServiceBuilder {
        // A no-op builder: every optional service stays disabled whatever the config says.
        override fun arbiter(config: Config): ArbiterService? = null
        override fun ilrd(config: Config): IlrdTracker? = null
        override suspend fun nefta(config: Config): CXNeftaService? = null
    }
}
