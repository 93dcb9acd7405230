package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceMemoryInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Shared background dispatch pool for SDK-side warm-up work.
 *
 * Every warm-up runs in the same scope, so a single [cancelPending] cancels everything.
 */
internal object CXDeviceSignalWarmUp {

    private const val WARM_UP_THREADS = 4
    private const val KEEP_ALIVE_SECONDS = 10L

    /**
     * With core equal to max and an unbounded queue, the pool never grows past four threads. Extra
     * launches wait in the queue and are never rejected.
     */
    private val warmUpDispatcher: CoroutineDispatcher = ThreadPoolExecutor(
        WARM_UP_THREADS, // corePoolSize
        WARM_UP_THREADS, // maximumPoolSize: same as core
        KEEP_ALIVE_SECONDS, // keepAliveTime: terminates threads after 10s of inactivity
        TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>(), // Queue for pending tasks (unbounded)
        ThreadFactory { r ->
            Thread(r, "CXSdkWarmUp").apply {
                isDaemon = true // Ensures background threads do not prevent application exit
            }
        }
    ).apply {
        // Without this, the four core threads would never time out, because core and max are
        // equal, and the pool would keep idle threads alive for the life of the process.
        allowCoreThreadTimeOut(true) // Allows core threads to be reclaimed after KEEP_ALIVE_SECONDS
    }.asCoroutineDispatcher()

    private val warmUpScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    fun cancelPending() {
        // Cancels the scope's context, so pending and running warm-ups get cancellation. Later
        // launches on this scope start already cancelled, so execute and the warm methods do
        // nothing after this call.
        warmUpScope.coroutineContext.cancel()
    }

    fun execute(block: () -> Unit) {
        // Exceptions thrown by block are handled by whatever the scope from
        // ThreadUtils.createScope installs, not by the caller.
        warmUpScope.launch { block() }
    }

    /** Resolves the user agent on the warm-up scope. See [UserAgentProvider]. */
    fun resolveUserAgent(appContext: Context) {
        warmUpScope.launch {
            UserAgentProvider.instance(appContext).warmUp()
        }
    }

    /** Foreground phase: warms up WebView info and device memory info. */
    fun warmForeground(appContext: Context) {
        // The two providers are launched separately so that one slow provider does not hold up the
        // other.
        warmUpScope.launch {
            WebViewInfoProvider.instance(appContext).warmUp()
        }

        warmUpScope.launch {
            DeviceMemoryInfoProvider.instance(appContext).warmUp()
        }
    }

    /** Immediate phase: warms up each provider in its own coroutine. */
    fun warmImmediate(appContext: Context) {
        // Only instance() is called here, so any warm-up comes from constructing the provider.
        warmUpScope.launch { ConnectionInfoProvider.instance(appContext) }
        warmUpScope.launch { UserAgentProvider.instance(appContext).seedFromCache() } // populate user-agent info from cache
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }
}
