/*
 * Marks full-screen ad wrappers whose events are app-open wrapper events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
