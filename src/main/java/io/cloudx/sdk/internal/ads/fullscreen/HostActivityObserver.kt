package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

/**
 * Watches the **host activity** (the publisher's Activity), NOT the ad window.
 */
internal interface HostActivityObserver {
    /**
     * Subscribes to the activity's lifecycle until the returned handle is closed.
     * [onAdActivityLeftForeground] fires when the ad activity leaves the foreground;
     * [onAdActivityReturnedToForeground] fires when it returns and defaults to a no-op.
     */
    fun watch(
        activity: Activity,
        onAdActivityLeftForeground: () -> Unit,
        onAdActivityReturnedToForeground: () -> Unit = {},
    ): AutoCloseable
}
