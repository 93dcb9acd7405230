package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URISyntaxException

/**
 * Opens external links from creatives: inline Google Play links in the Play Store, `intent:`
 * URIs (honoring their `browser_fallback_url` extra when nothing handles them), `market:` URIs
 * as a plain activity, and everything else in Chrome Custom Tabs.
 */
internal class ExternalLinkHandlerImpl(
    private val context: Context,
    /** Hosting activity used to start inline Play links; when absent, [context] is used with NEW_TASK. */
    private val activityProvider: () -> Activity?,
) : ExternalLinkHandler {

    /**
     * When context is an Activity, it becomes the host for inline Play links. Otherwise those
     * links start with NEW_TASK.
     */
    constructor(context: Context) : this(
        context = context,
        activityProvider = { context as? Activity },
    )

    /**
     * Launch failures come back as a failed Result, not as thrown exceptions.
     */
    override operator fun invoke(uri: String): Result<Unit> {
        val url = Uri.parse(uri)
        return when (launchModeForUri(url)) {
            ExternalLaunchMode.GooglePlay -> tryStartGooglePlay(url)
            ExternalLaunchMode.Activity -> tryStartActivity(url)
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(url)
        }
    }

    private fun tryStartGooglePlay(url: Uri): Result<Unit> = runCatching {
        // An activity that is finishing or destroyed counts as absent. The link is then started
        // from context with NEW_TASK.
        val hostActivity = activityProvider()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
        val googlePlayIntent = Intent(Intent.ACTION_VIEW, url).apply {
            // Pinned to the Play Store package. If it is not installed, ActivityNotFoundException
            // leads to Custom Tabs with the same https URL.
            setPackage(GOOGLE_PLAY_PACKAGE)
            if (hostActivity == null) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        if (hostActivity != null) {
            // Started from the live host activity, so NEW_TASK is not added. The request code is
            // 0.
            hostActivity.startActivityForResult(googlePlayIntent, 0)
        } else {
            context.startActivity(googlePlayIntent)
        }
    }.recoverCatching { cause ->
        if (cause !is ActivityNotFoundException) throw cause
        // Only ActivityNotFoundException falls back. Any other failure stays in the Result.
        tryStartCustomTabs(url).getOrThrow()
    }

    private fun tryStartActivity(url: Uri): Result<Unit> = runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, url).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
    }

    private fun tryStartIntentUri(uri: String): Result<Unit> {
        val intent = try {
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                // Clearing component and selector leaves only implicit resolution, so the URI
                // cannot name an explicit target; the browsable category limits it to activities
                // that accept links from a browser.
                component = null
                selector = null
                addCategory(Intent.CATEGORY_BROWSABLE)
                // The URI's own flags are dropped, so it grants no URI permissions. context may
                // not be an Activity, which makes NEW_TASK required.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        } catch (e: URISyntaxException) {
            // A malformed intent URI fails right away, without trying browser_fallback_url.
            return Result.failure(e)
        }

        return runCatching {
            context.startActivity(intent)
        }.recoverCatching { cause ->
            if (cause !is ActivityNotFoundException) throw cause
            // Without a fallback extra, the original ActivityNotFoundException is what the Result
            // reports.
            val fallbackUrl = intent.getStringExtra("browser_fallback_url") ?: throw cause
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(context, Uri.parse(fallbackUrl))
        }
    }

    private fun tryStartCustomTabs(url: Uri): Result<Unit> = runCatching {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, url)
    }

    /**
     * A null scheme, or one other than intent or market, goes to Custom Tabs. Comparison is
     * case-insensitive.
     */
    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode =
        when (scheme?.lowercase()) {
            INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
            MARKET_SCHEME -> ExternalLaunchMode.Activity
            else -> ExternalLaunchMode.CustomTabs
        }

    /**
     * `https://play.google.com/d?...&inline=true` with every required parameter present and
     * non-blank is an inline Google Play link; anything else falls back to plain scheme dispatch.
     */
    internal fun launchModeForUri(uri: Uri): ExternalLaunchMode =
        if (uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("play.google.com", ignoreCase = true) &&
            uri.userInfo == null && (uri.port == -1 || uri.port == 443) &&
            uri.path == "/d" &&
            uri.getQueryParameter("inline") == "true" &&
            listOf("id", "enifd", "lft", "3pAuthCallerId").all { key ->
                !uri.getQueryParameter(key).isNullOrBlank()
            }
        ) {
            // Requires https, host play.google.com, no user info, default port, path "/d",
            // inline=true and all four parameters non-blank.
            ExternalLaunchMode.GooglePlay
        } else {
            // A Play link missing any condition, for example inline=false, is dispatched by
            // scheme, so https opens in Custom Tabs.
            launchModeForScheme(uri.scheme)
        }

    private companion object {
        private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"
        private const val INTENT_SCHEME = "intent"
        private const val MARKET_SCHEME = "market"
    }
}
