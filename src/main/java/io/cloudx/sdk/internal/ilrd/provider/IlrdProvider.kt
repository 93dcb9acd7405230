package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

/**
 * Source of per-impression ad-revenue (ILRD) events. Each provider maps its own SDK object
 * directly into the single [IlrdProviderEvent] type.
 */
internal interface IlrdProvider {
    /**
     * Each provider reports one platform. The LevelPlay provider writes its own name into events,
     * while the publisher-reported events carry the platform named in the data they are given.
     */
    enum class Platform { AppLovin, LevelPlay, PublisherReported }

    /** The originating mediation platform. */
    val platform: Platform

    /** Hot stream of normalized ILRD events. */
    val events: SharedFlow<IlrdProviderEvent>

    /** Registers the platform callback. Idempotent. Fails gracefully if the SDK is absent. */
    fun subscribe(): CXResult<Unit>

    /** Removes the platform callback and releases resources. Idempotent. */
    fun unsubscribe(): CXResult<Unit>
}
