package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.util.ThreadUtils

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Native ad built by the SDK's own renderer from AdMarkup assets, presented through the public
 * [CloudXNativeAd] contract.
 *
 * **Assets.** [title], [body], [advertiser], [callToAction], [starRating] and [icon] come from the
 * AdMarkup assets. [mainImage] and [optionsView] are `null`, [mediaContentAspectRatio] is `0f`,
 * and [isVideoContent] and [isExpired] are `false`.
 *
 * **Media.** When media is not skipped and the assets' main image URL is an allowed image URL, the
 * [mediaView] is created through `createMediaView`; a disallowed URL is logged and tracked as
 * `renderer_native_image_rejected` instead.
 *
 * **Click model.** A click listener is attached to each clickable view; a click opens the assets'
 * `link.url` via [externalLinkHandler] when its scheme is allowed and always records one click.
 *
 * **Impression.** Fired from the [ViewabilityTracker] created in [prepareForInteraction], and only
 * while the container is still bound to this ad; otherwise the event is dropped.
 */
internal class CloudXRendererNativeAd(
    context: Context,
    /** The AdMarkup assets (title/body/icon/link). */
    private val assets: NativeAdmAssets,
    /** The CTA / `link.url` sink. */
    private val externalLinkHandler: ExternalLinkHandler,
    private val onImpression: () -> Unit,
    private val onClicked: () -> Unit,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
    /**
     * `true` to withhold the [mediaView]: the main image URL is then neither checked nor rendered.
     */
    private val skipMedia: Boolean = false,
    /**
     * Factory for the main-image media view. Its last argument is wired to
     * [releaseMediaAfterRendererGone] so the WebView is released when its renderer is gone.
     */
    createMediaView: (Context, String, () -> Unit) -> View = { ctx, url, onRendererGone ->
        NativeMediaWebView(ctx, url, onRendererGone)
    },
    private val createViewabilityTracker: (View, CoroutineScope) -> ViewabilityTracker = { view, scope ->
        io.cloudx.sdk.internal.common.createViewabilityTracker(view, scope)
    },
) : CloudXNativeAd {

    override val title: String? = assets.title
    override val body: String? = assets.body
    override val advertiser: String? = assets.advertiser
    override val callToAction: String? = assets.callToAction

    /** Rating from the AdMarkup assets; `null` when the AdMarkup carries none. */
    override val starRating: Double? = assets.starRating

    /**
     * Icon as a url-only [CloudXNativeAdImage] (`asset.icon.url`). `null` when the icon url is
     * absent/blank.
     */
    override val icon: CloudXNativeAdImage? = assets.iconUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }

    /** Not provided by this renderer. */
    override val mainImage: CloudXNativeAdImage? = null

    /** No options view and no expiration. */
    override val optionsView: View? = null
    override val isExpired: Boolean = false

    /** Not provided by this renderer: always `0f`. */
    override val mediaContentAspectRatio: Float = 0f

    /** Always `false`. */
    override val isVideoContent: Boolean = false

    private val scope = ThreadUtils.createMainScope("CloudXRendererNativeAd")
    private var installedClickableViews: List<WeakReference<View>> = emptyList()
    private var installedMediaView: View? = if (skipMedia) {
        null
    } else {
        // Blank URLs are treated as absent and produce no rejection log or telemetry; only a
        // non-blank URL that fails the image policy is reported.
        val mainImagePolicyUrl = assets.mainImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            RendererClickUrlPolicy
                .toImageUrl(url)
                ?: run {
                    logger.w("Native ad main image URL (${url.toLogUrlSummary()}) is not an allowed scheme — not rendering media view")
                    rendererTelemetry.track("renderer_native_image_rejected", "disallowed_scheme")
                    null
                }
        }
        // A media view is created only for a URL that passed the image policy.
        mainImagePolicyUrl?.let { validMainImageUrl ->
            createMediaView(context, validMainImageUrl, ::releaseMediaAfterRendererGone)
        }
    }

    /** The main-image media view, or `null` when absent, rejected or released. */
    override val mediaView: View?
        get() = installedMediaView

    // Read by the impression job and by prepareForInteraction on each rebinding.
    @Volatile
    private var impressionFired: Boolean = false

    private var impressionJob: Job? = null
    private var boundContainer: WeakReference<CloudXNativeAdView>? = null
    private var clickListener: View.OnClickListener? = null
    private var viewabilityTracker: ViewabilityTracker? = null
    private var viewableFired: Boolean = false

    // Safe to call repeatedly; both fields end up null.
    private fun destroyViewabilityTracker() {
        // Cancel the trigger waiter before releasing the tracker.
        impressionJob?.cancel()
        impressionJob = null
        viewabilityTracker?.destroy()
        viewabilityTracker = null
    }

    private fun ensureClickListener(): View.OnClickListener {
        clickListener?.let { return it }
        // The same listener instance is reused across every binding of this ad.
        return View.OnClickListener { handleClick() }.also { clickListener = it }
    }

    private fun handleClick() {
        // Clicks arriving after destroy are ignored, so no navigation and no onClicked are
        // reported for a destroyed ad.
        if (!scope.isActive) return
        // Destination is ALWAYS the AdMarkup `link.url`. If it is missing or has a disallowed
        // scheme, nothing is opened but the click is still recorded.
        val linkUrl = assets.linkUrl
        // A blank or disallowed link yields null here, and only the warning is logged.
        val safeUrl = linkUrl?.let { RendererClickUrlPolicy.toExternalUrl(it) }
        if (safeUrl == null) {
            if (linkUrl != null && linkUrl.isNotBlank()) {
                logger.w("Native ad clicked but link.url (${linkUrl.toLogUrlSummary()}) is not an allowed scheme — not navigating")
            } else {
                logger.w("Native ad clicked but link.url is missing — not navigating")
            }
        } else {
            externalLinkHandler(safeUrl)
                .onFailure {
                    logger.e("Failed to open native ad click URL (${safeUrl.toLogUrlSummary()})", it)
                }
        }
        // Recorded whether or not a URL was opened or opening failed.
        onClicked()
    }

    /**
     * Whether [container] still shows this ad. A container that is not a [CloudXNativeAdView]
     * always counts as bound.
     */
    private fun isStillBoundTo(container: ViewGroup): Boolean =
        (container as? CloudXNativeAdView)?.renderedNativeAd === this || container !is CloudXNativeAdView

    /**
     * Clears this ad's binding from [container] only if it still shows this ad: removes the
     * installed click listeners, clears the occupant reference, and hides the container's media
     * group unless the installed media view is parented in it.
     */
    private fun releaseContainerBinding(container: CloudXNativeAdView?) {
        if (container == null) return
        // Another ad now occupies this container; touching its listeners or occupant reference
        // would break that ad's binding.
        if (container.renderedNativeAd !== this) return
        // The views are held weakly, so those already collected are skipped.
        installedClickableViews.forEach { it.get()?.setOnClickListener(null) }
        container.renderedNativeAd = null
        val mediaGroup = container.mediaContentViewGroup ?: return
        // The media group stays visible only when this ad's media view is still its child;
        // otherwise it is hidden, so an empty media slot is never left showing.
        if (installedMediaView?.parent !== mediaGroup) {
            mediaGroup.visibility = View.GONE
        }
    }

    /**
     * Invoked when the main-image [WebView]'s renderer is gone. Reports the failure, removes and
     * destroys the WebView, and hides the media group of a container still bound to this ad.
     */
    internal fun releaseMediaAfterRendererGone() {
        // Already released or destroyed: nothing to do.
        val mediaView = installedMediaView ?: return
        logger.w("Native ad media WebView renderer is gone; releasing the media view")
        rendererTelemetry.emitRendererFailure(
            RendererError.RenderProcessGone("NativeMediaWebView").toCloudXError(),
            "renderer_render_failed", "post_load_failure",
        )
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        (mediaView as? WebView)?.destroy()
        installedMediaView = null
        // A container that was released or collected keeps whatever visibility it already had.
        val container = boundContainer?.get() ?: return
        if (container.renderedNativeAd === this) {
            container.mediaContentViewGroup?.visibility = View.GONE
        }
    }

    /**
     * Cancels the scope and the viewability tracking, removes the media view from its parent and
     * destroys it, releases the bound container and clears the click listeners.
     */
    fun destroy() {
        // Cancelled first so a pending impression job cannot fire onImpression while teardown
        // runs, and later prepareForInteraction and click calls are rejected.
        scope.cancel()
        destroyViewabilityTracker()

        installedMediaView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            (view as? WebView)?.destroy()
        }
        installedMediaView = null
        // Clear only a container this ad still occupies.
        releaseContainerBinding(boundContainer?.get())
        boundContainer = null
        installedClickableViews = emptyList()
        clickListener = null
    }

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Once the scope is cancelled, reject every binding.
        if (!scope.isActive) {
            logger.w("prepareForInteraction called after destroy — ignoring")
            return false
        }
        val eventContainer = container as? CloudXNativeAdView
        // Binding to a different container first releases the previous one.
        val previousContainer = boundContainer?.get()
        // Rebinding to the same container must not release it, or the click listeners just being
        // installed would be cleared.
        if (previousContainer != null && previousContainer !== eventContainer) {
            releaseContainerBinding(previousContainer)
        }
        // A container that is not a CloudXNativeAdView is not remembered, so destroy cannot
        // release it and isStillBoundTo always treats it as bound.
        boundContainer = eventContainer?.let { WeakReference(it) }
        installedClickableViews = clickableViews.map(::WeakReference)
        val listener = ensureClickListener()
        clickableViews.forEach { it.setOnClickListener(listener) }
        // Both events already fired: only the click listeners needed rebinding, so no new tracker
        // is created and no further impression or viewable event can be sent.
        if (impressionFired && viewableFired) return true
        // Release any previous tracker before creating the next one.
        destroyViewabilityTracker()
        val eventTracker = createViewabilityTracker(container, scope)
        viewabilityTracker = eventTracker
        impressionJob = scope.launch {
            if (!impressionFired) {
                eventTracker.onScreenImpression.first()
                // Re-checked after the suspension, because another binding's job may have fired
                // the impression while this one was waiting.
                if (!impressionFired) {
                    // The container may have been handed to another ad while waiting; an
                    // impression for a container now showing a different ad is dropped, and this
                    // job ends without waiting for the viewable event.
                    if (!isStillBoundTo(container)) {
                        logger.d("Skipping impression — container no longer bound to this ad")
                        return@launch
                    }
                    impressionFired = true
                    onImpression() // single app-visible impression
                }
            }
            eventTracker.viewableImpression.first()
            // The viewable event fires at most once across rebinds and, like the impression, only
            // while the container still shows this ad.
            if (!viewableFired && isStillBoundTo(container)) {
                viewableFired = true
                rendererTelemetry.track("renderer_viewable_impression")
            }
        }
        return true
    }
}
