/*
 * Labels a launch as coming from either a prefetch or a refill.
 */
package io.cloudx.sdk.internal.bid

internal enum class LaunchOrigin {
    PREFETCH, REFILL
}
