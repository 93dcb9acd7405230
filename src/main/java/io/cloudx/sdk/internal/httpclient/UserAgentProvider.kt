package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides the device's HONEST browser user-agent string, falling back to a synthetic
 * one if [android.webkit.WebSettings.getDefaultUserAgent] is unavailable.
 */
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val store: UserAgentStore = SharedPreferencesUserAgentStore(context)
) {

    private val logger: CloudXLogger = CXLogger.forComponent("UserAgentProvider")

    /** UA from this process's [android.webkit.WebSettings.getDefaultUserAgent], lazily cached. */
    private val webViewUserAgent: String? by lazy {
        // Any exception from WebView lookup is logged and mapped to null, so callers fall back to
        // the synthetic UA instead of failing.
        try {
            WebSettings.getDefaultUserAgent(context)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent", e)
            null
        }
    }

    /** Synthetic Chrome-like UA, used only when WebView's real UA is unavailable. */
    private fun buildFallbackUserAgent(): String {
        val info = deviceInfoProvider.getDeviceInfo()
        // Blank device fields get placeholder values so the UA never contains an empty "Android ;"
        // segment.
        val osVersion = info.osVersion.takeIf { it.isNotBlank() } ?: "10"
        val deviceModel = info.model.takeIf { it.isNotBlank() } ?: "Android"
        // Tablets omit "Mobile ", matching how tablet browsers report themselves.
        val mobileSuffix = if (info.isTablet) "" else "Mobile "
        return "Mozilla/5.0 (Linux; Android $osVersion; $deviceModel) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 $mobileSuffix" +
            "Safari/537.36"
    }

    private val lock = Any()

    /** UA seeded from the disk cache, then replaced by the fresh WebView UA in [warmUp]. */
    @Volatile
    private var warmedUserAgent: String? = null

    /** Guards one-shot [seedFromCache]. */
    private var seedAttempted = false

    /** Set once [warmUp] has resolved the WebView UA in this process. */
    @Volatile
    private var resolvedInProcess = false

    fun seedFromCache() {
        synchronized(lock) {
            // Runs at most once per instance; later calls, including those from warmUp, return
            // immediately.
            if (seedAttempted) return
            seedAttempted = true
            // A value already published by warmUp is never overwritten by the older disk copy.
            if (warmedUserAgent != null) return
            // Read failures and blank stored values both leave the field null.
            warmedUserAgent = runCatching { store.read() }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

    /** Publishes the WebView UA and updates the disk cache when it changed. */
    fun warmUp() {
        // Fast early-return (still-fresh success in this process).
        if (resolvedInProcess) return
        // Seeds first so a cold-first-run still has a value if resolution fails.
        seedFromCache()
        // When WebView gives no UA, the seeded cache value stays published and resolvedInProcess
        // stays false, so a later warmUp retries.
        val fresh = webViewUserAgent ?: return

        // Publish the fresh value; persist it only if it changed.
        val changed = synchronized(lock) {
            // Compared against the current value, which may be the disk seed, so an unchanged UA
            // skips the write.
            val didChange = warmedUserAgent != fresh
            warmedUserAgent = fresh
            resolvedInProcess = true
            didChange
        }
        // The disk write runs outside the lock, so a slow store does not block readers or other
        // warmUp callers.
        if (changed) {
            runCatching { store.write(fresh) }
                .onFailure { logger.w("Could not persist the WebView user agent", it) }
        }
    }

    /** Warmed (WebView-accurate) value if available, else the synthetic fallback. */
    fun userAgentOrFallback(): String = warmedUserAgent ?: buildFallbackUserAgent()

    /** Warmed or seeded value only, or null if none is available yet. */
    fun userAgentOrNull(): String? = warmedUserAgent

    /** The requests' `User-Agent` value: honest browser UA, with synthetic fallback if WebView's UA is unavailable. */
    internal val userAgent: String by lazy {
        // Unlike userAgentOrFallback, this ignores the disk seed and is fixed at first access for
        // the instance's lifetime.
        webViewUserAgent ?: buildFallbackUserAgent()
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(context, DeviceInfoProvider.instance(context))
        }

        fun instance(context: Context): UserAgentProvider = singleton[context]
    }
}
