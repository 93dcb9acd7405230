package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import tracking.ExposureState
import tracking.ImpressionEvents

/**
 * Exposes impression and viewability state for one tracked view; destroy comes from
 * CloudXDestroyable.
 */
internal interface ViewabilityTracker : CloudXDestroyable {
    val onScreenImpression: ImpressionEvents
    val viewableImpression: ImpressionEvents
    val isViewable: ExposureState
    val exposure: ExposureState
}
