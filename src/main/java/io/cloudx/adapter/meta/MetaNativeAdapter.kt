package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any>,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    companion object {
        /** Local-extras flag. When `true`, the ad type is taken from the server extras
         *  (native banner or native) instead of being classified from the bid payload. */
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

        /** Preloaded icon size in dp; scaled by the display density before being passed to Meta. */
        private const val PRELOADED_ICON_SIZE_DP = 40

        // Local-extras keys for the native video options.
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }

    private var closedFired = false
    @Volatile private var nativeAdBase: NativeAdBase? = null

    /**
     * Classifies a Meta bid payload by calling the FAN SDK directly. `NativeAdBase.fromBidPayload` returns
     * a correctly-typed `NativeAd`/`NativeBannerAd`, or null. Both a null result and a thrown exception
     * are logged and lead to the default `NativeAd` fallback.
     */
    private fun classifyBid(metaPlacementId: String): NativeAdBase? {
        return try {
            // A null result and a thrown exception both lead the caller to a plain NativeAd, so
            // classification never aborts the load.
            val resolved = NativeAdBase.fromBidPayload(context, metaPlacementId, adm)
            if (resolved == null) {
                logger.e("Meta returned no ad for bid payload of $metaPlacementId; using NativeAd")
            }
            resolved
        } catch (e: Exception) {
            // Log at error and return null so the caller falls back to a plain NativeAd.
            logger.e("Meta could not classify bid payload for $metaPlacementId; using NativeAd", e)
            null
        }
    }

    private fun createAdListener(metaPlacementId: String): NativeAdListener {
        val adapter = this
        return object : NativeAdListener {
            override fun onAdLoaded(ad: Ad?) {
                logger.d("Native ad loaded for Meta placement: $metaPlacementId")
                // Wrap the raw FAN ad into the `CloudXNativeAd` handed to the listener.
                // Parent validity is computed at invoke time.
                val resolvedAd = nativeAdBase ?: run {
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL
                            .toCloudXError("Native ad reference lost after load")
                    )
                    return
                }
                // The ad may already be invalidated by Meta; report it as expired instead of
                // handing back an ad that cannot be shown.
                if (resolvedAd.isAdInvalidated) {
                    listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError())
                    return
                }
                // NativeBannerAd has no media content — skip MediaView construction.
                // NativeAd video ads get a MediaView for video playback.
                val mediaView = if (resolvedAd is NativeBannerAd) null
                else MediaView(context).apply {
                    setListener(createMediaViewListener(metaPlacementId))
                }
                val adChoicesView = AdOptionsView(context, resolvedAd, null)
                // Report the AdChoices opt-out as a close; the flag ensures it is reported only once.
                adChoicesView.setOnAdClosedListener {
                    // AdChoices may fire the close listener more than once; closedFired keeps
                    // onAdClosed to a single report per adapter instance.
                    if (adapter.closedFired) return@setOnAdClosedListener
                    adapter.closedFired = true
                    logger.i("User completed AdChoices opt-out (reported/hid the ad)")
                    listener?.onAdClosed()
                }
                val cloudXAd = MetaCloudXNativeAd(
                    resolvedAd,
                    mediaView,
                    adChoicesView,
                    logger,
                    { nativeAdBase === resolvedAd },
                )
                listener?.onNativeAdLoaded(cloudXAd)
            }

            override fun onError(ad: Ad?, error: AdError?) {
                logger.e("Native ad error for Meta placement ${metaPlacementId}: ${error?.errorMessage} (${error?.errorCode})")
                // error may be null; it is still converted and forwarded so the listener always
                // hears about a failed load.
                listener?.onAdError(error.toCloudXError())
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Native ad clicked for Meta placement: $metaPlacementId")
                listener?.onAdClicked()
            }

            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Native ad impression for Meta placement: $metaPlacementId")
                listener?.onAdImpression()
            }

            override fun onMediaDownloaded(ad: Ad?) {
                logger.d("Native ad media downloaded for Meta placement: $metaPlacementId")
            }
        }
    }

    /** MediaViewListener for NativeAd video ads that get a MediaView. */
    private fun createMediaViewListener(placementId: String): MediaViewListener {
        return object : MediaViewListener {
            override fun onVolumeChange(mediaView: MediaView?, volume: Float) {
                logger.d("MediaView volume change for $placementId: $volume")
            }

            override fun onPause(mediaView: MediaView?) {
                logger.d("MediaView video pause for $placementId")
            }

            override fun onPlay(mediaView: MediaView?) {
                logger.d("MediaView video play for $placementId")
            }

            override fun onComplete(mediaView: MediaView?) {
                logger.d("MediaView video complete for $placementId")
            }

            override fun onEnterFullscreen(mediaView: MediaView?) {
                logger.d("MediaView enter fullscreen for $placementId")
            }

            override fun onExitFullscreen(mediaView: MediaView?) {
                logger.d("MediaView exit fullscreen for $placementId")
            }

            override fun onFullscreenBackground(mediaView: MediaView?) {
                logger.d("MediaView fullscreen background for $placementId")
            }

            override fun onFullscreenForeground(mediaView: MediaView?) {
                logger.d("MediaView fullscreen foreground for $placementId")
            }
        }
    }

    private fun createNativeAdBase(metaPlacementId: String): NativeAdBase {
        // Only a Boolean true enables this path; a missing key or any other value (including the
        // string "true") falls through to bid classification.
        val isNativeInAdView = localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true

        return if (isNativeInAdView) {
            // The server extras decide between a native banner and a native ad.
            if (isMetaNativeBanner(serverExtras)) {
                NativeBannerAd(context, metaPlacementId)
            } else {
                NativeAd(context, metaPlacementId, buildNativeOptions())
            }
        } else {
            // Classify the bid payload to pick NativeBannerAd or NativeAd.
            val detected = classifyBid(metaPlacementId)
            // A NativeBannerAd takes no NativeOptions, so the classified instance is loaded
            // directly.
            if (detected is NativeBannerAd) {
                logger.d("Meta bid payload is a Native Banner; loading NativeBannerAd for $metaPlacementId")
                detected
            } else if (detected is NativeAd) {
                // The classified instance only tells the type; destroy it and create a new
                // NativeAd that carries the publisher's NativeOptions.
                logger.d("Meta bid payload is a Native ad; loading NativeAd for $metaPlacementId")
                // Only the type of the classified instance is used; it is destroyed so the extra
                // FAN object does not stay alive next to the one actually loaded.
                detected.destroy()
                NativeAd(context, metaPlacementId, buildNativeOptions())
            } else {
                // `classifyBid` returned null — fall back to a plain NativeAd.
                NativeAd(context, metaPlacementId, buildNativeOptions())
            }
        }
    }

    /**
     * Builds the FAN [NativeAd.NativeOptions] from the local-extras map:
     *   - `video_disable_fullscreen`  → [NativeAd.NativeOptions.setDisableFullScreen]
     *   - `video_start_unmuted`       → [NativeAd.NativeOptions.setUnMuteVolume]
     *   - `video_hide_media_controls` → [NativeAd.NativeOptions.setHideMediaControls]
     *
     * Only options explicitly set to `true` are applied; the rest keep the FAN defaults.
     * Not used for the NativeBannerAd path.
     */
    internal fun buildNativeOptions(): NativeAd.NativeOptions {
        val fanOptions = NativeAd.NativeOptions()
        // The as? cast makes a non-Boolean value count as absent instead of throwing.
        if ((localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] as? Boolean) == true) {
            fanOptions.setDisableFullScreen(true)
            logger.d("NativeOptions: disableFullScreen = true")
        }
        if ((localExtras[KEY_START_VIDEO_UNMUTED] as? Boolean) == true) {
            fanOptions.setUnMuteVolume(true)
            logger.d("NativeOptions: unMuteVolume = true")
        }
        if ((localExtras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] as? Boolean) == true) {
            fanOptions.setHideMediaControls(true)
            logger.d("NativeOptions: hideMediaControls = true")
        }
        return fanOptions
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val metaPlacementId = getMetaPlacementId(serverExtras)

        // Without a placement ID no FAN ad can be built, so the load fails immediately with an
        // invalid-server-extras error and nativeAdBase stays unset.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Meta placement: $metaPlacementId")

        val nativeAdInstance = createNativeAdBase(metaPlacementId)
        // Stored before loadAd so onAdLoaded can read it back; the field is volatile because FAN
        // callbacks may arrive on a different thread from load().
        nativeAdBase = nativeAdInstance

        // Example: 40 dp at density 2.75 gives 110.0, so the icon is preloaded at 110 x 110 px;
        // toInt truncates any fraction.
        val iconSizePx = (PRELOADED_ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()
        val infoBuilder = nativeAdInstance.buildLoadAdConfig()
            .withAdListener(createAdListener(metaPlacementId))
            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
            .withPreloadedIconView(iconSizePx, iconSizePx)
            .withBid(adm)
        nativeAdInstance.loadAd(infoBuilder.build())
    }

    override fun destroy() {
        val metaPlacementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying native ad for Meta placement: $metaPlacementId")
        // Detach the registered views before destroying the ad.
        nativeAdBase?.unregisterView()
        nativeAdBase?.destroy()
        // Clearing the field also makes any wrapped ad's validity check return false and makes a
        // late onAdLoaded report no fill.
        nativeAdBase = null
        // Dropping the listener silences every callback that Meta may still deliver after destroy.
        listener = null
    }
}
