/*
 * Fullscreen ad wrapper type whose events are RewardedWrapperEvent values.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
