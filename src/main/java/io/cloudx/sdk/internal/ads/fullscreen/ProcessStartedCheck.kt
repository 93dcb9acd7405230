/*
 * Wraps isProcessStarted as a reusable no-argument Boolean function object.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.common.service.isProcessStarted

private object ProcessStartedCheck : () -> Boolean {
    override fun invoke(): Boolean = isProcessStarted()
}
