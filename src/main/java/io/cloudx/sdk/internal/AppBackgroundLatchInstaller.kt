package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.common.service.AppBackgroundLatch

// Installs the given AppBackgroundLatch when invoked.
internal class AppBackgroundLatchInstaller(private val latch: AppBackgroundLatch) : () -> Unit {
    /**
     * Each invocation calls install on the same latch instance.
     */
    override fun invoke() {
        latch.install()
    }
}
