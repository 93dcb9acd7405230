package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes impression and viewability state for one tracked view; destroy comes from
 * CloudXDestroyable.
 */
internal interface ViewabilityTracker : CloudXDestroyable {
    val onScreenImpression: Flow<Unit>
    val viewableImpression: Flow<Unit>
    val isViewable: StateFlow<Boolean>
    val exposure: StateFlow<ViewExposure>
}
