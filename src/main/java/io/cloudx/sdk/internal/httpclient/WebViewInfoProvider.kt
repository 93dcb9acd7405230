/*
 * Caches the current WebView package's version name, found by an injected function; the
 * per-context shared instance reads it through WebViewCompat, and versionOrNull returns null until
 * warmUp first succeeds.
 */
package io.cloudx.sdk.internal.httpclient

import androidx.webkit.WebViewCompat
import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal class WebViewInfoProvider(
    private val resolveVersion: () -> String?
) {

    companion object {
        private val singleton = ContextSingleton { context ->
            WebViewInfoProvider { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }
        }

        fun instance(context: Context): WebViewInfoProvider = singleton[context]
    }

    @Volatile
    private var warmedVersion: String? = null

    fun versionOrNull(): String? = warmedVersion

    fun warmUp() {
        // An exception or a null result leaves the earlier cached version in place.
        runCatching { resolveVersion() }.onSuccess { version ->
            if (version != null) {
                warmedVersion = version
            }
        }
    }
}
