/*
 * Loads one Mintegral bidding native ad from a bid token, checks the SDK state and server extras,
 * then builds the CloudX native ad and hands it to the listener. The SDK's load callback hands the
 * icon fetch to a background executor, and the views are built on the main thread. The fields
 * isDestroyed, nativeHandler and loadedAd are read from several threads and set together under
 * stateLock. Callbacks compare the current handler with the one that started the request, so late
 * results are dropped. Whichever of load or destroy sees the destroyed state releases the handler
 * or views it holds.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * The constructor lambdas create the SDK handler, media view, ad-choice view and icon drawable, so
 * callers can pass other functions for those steps. The executor is shut down by destroy, so this
 * adapter owns it even when one is passed in.
 */
internal class MintegralNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val createHandler: (Map<String, Any>, Context) -> MBBidNativeHandler = { props, ctx ->
        MBBidNativeHandler(props, ctx)
    },
    private val createMediaView: (Context, Campaign) -> MBMediaView = { ctx, _ -> MBMediaView(ctx) },
    private val createAdChoice: (Context, Campaign) -> MBAdChoice = { ctx, _ -> MBAdChoice(ctx) },
    private val fetchIcon: (String?, Int) -> Drawable? = { url, timeoutMillis ->
        fetchIconDrawable(context, logger, url, timeoutMillis)
    },
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
) : CloudXNativeAdAdapter() {

    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards the check-then-set of isDestroyed together with nativeHandler or loadedAd; the
    // volatile fields are also read without the lock in callbacks.
    private val stateLock = Any()

    @Volatile
    private var isDestroyed = false

    @Volatile
    private var nativeHandler: MBBidNativeHandler? = null

    @Volatile
    private var loadedAd: MintegralCloudXNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // A cheap early exit only; destroy can still run after it, so the flag is checked again
        // under the lock before the handler is published.
        if (isDestroyed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            return
        }
        // On failure the error goes to the listener and no SDK handler is created.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()

        // Null and empty are both rejected, and the checks run in a fixed order: placement, then
        // ad unit, then adm, so only the first missing value is reported.
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // The server value is in seconds; the default 10 becomes 10000 ms and a server value of 3
        // becomes 3000 ms.
        val imageTimeoutMs =
            TimeUnit.SECONDS.toMillis(
                serverExtras
                    .getInt(KEY_IMAGE_TASK_TIMEOUT_SECONDS, DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS)
                    .toLong(),
            ).toInt()

        // Only the first campaign is used later, so one is requested.
        val nativeProperties = MBBidNativeHandler.getNativeProperties(placementId, adUnitId).also {
            // Request a single campaign with video support.
            it["ad_num"] = 1
            it["videoSupport"] = true
        }

        // Created outside the lock; if destroy has already run, this handler is never published
        // and is released instead.
        val handler = createHandler(nativeProperties, context)
        val canStart = synchronized(stateLock) {
            if (isDestroyed) {
                false
            } else {
                nativeHandler = handler
                true
            }
        }
        if (!canStart) {
            logger.w("Native ad load skipped because adapter was destroyed")
            // Released on the main thread, the same way destroy releases a published handler.
            runOnMain { handler.bidRelease() }
            return
        }
        // The listener is attached only after nativeHandler holds this handler, so the identity
        // check in onAdLoaded matches it.
        handler.setAdListener(createAdListener(handler, placementId, imageTimeoutMs))
        handler.bidLoad(adm)
    }

    override fun destroy() {
        logger.d("Destroying native ad for Mintegral placement: ${serverExtras.getMintegralPlacementId()}")
        val ad: MintegralCloudXNativeAd?
        val handler: MBBidNativeHandler?
        synchronized(stateLock) {
            // The flag is set and both fields are taken in one locked step, so load and the icon
            // task see either the live state or the destroyed one, never a mix.
            isDestroyed = true
            ad = loadedAd
            loadedAd = null
            handler = nativeHandler
            nativeHandler = null
        }
        // With the listener gone, later SDK callbacks reach nothing through the safe calls.
        listener = null
        // Interrupts a running icon task, and any later execute call throws
        // RejectedExecutionException, which onAdLoaded catches.
        imageExecutor.shutdownNow()
        ad?.clearIcon()
        // Teardown runs inline when called on the main thread, otherwise posted: the ad is
        // unregistered and its views destroyed before the handler is released and its listener
        // cleared.
        runOnMain {
            ad?.unregister()
            ad?.destroyViews()
            handler?.bidRelease()
            handler?.setAdListener(null)
        }
    }

    // Captures the handler that started this request, so every callback can tell whether it still
    // belongs to the current load.
    private fun createAdListener(
        handler: MBBidNativeHandler,
        placementId: String,
        imageTimeoutMs: Int
    ): NativeListener.NativeAdListener {
        return object : NativeListener.NativeAdListener {
            override fun onLoggingImpression(adSourceType: Int) {
                logger.d("Native ad impression for Mintegral placement: $placementId")
                listener?.onAdImpression()
            }

            /**
             * Load errors are passed on even after destroy, but by then the listener is null.
             */
            override fun onAdLoadError(message: String) {
                logger.e("Native ad failed to load for Mintegral placement $placementId: $message")
                listener?.onAdError(message.toMintegralError())
            }

            override fun onAdLoaded(campaigns: List<Campaign>?, type: Int) {
                // A handler that is no longer current means destroy ran, so the result is ignored.
                if (isDestroyed || nativeHandler !== handler) {
                    logger.w("Native ad load callback ignored for stale Mintegral placement: $placementId")
                    return
                }
                // A null or empty list becomes a no-fill error; extra campaigns are ignored.
                val campaign = campaigns?.firstOrNull()
                if (campaign == null) {
                    logger.e("Native ad loaded with no campaigns for Mintegral placement: $placementId")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                            "Mintegral returned no native campaigns"
                        )
                    )
                    return
                }

                // The check applies only when the extra is exactly Boolean true; null or any other
                // value skips it. In that mode a campaign without an app name fails with missing
                // assets.
                if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true && campaign.appName.isNullOrEmpty()) {
                    logger.e("Native ad response is missing required assets")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                            "Native ad response is missing required assets"
                        )
                    )
                    return
                }

                logger.d("Native ad loaded for Mintegral placement: $placementId")
                try {
                    // The icon is fetched off the main thread; its result, possibly null, is
                    // posted back to build the views.
                    imageExecutor.execute {
                        val iconDrawable = fetchIcon(campaign.iconUrl, imageTimeoutMs)
                        mainHandler.post {
                            // Checked again because destroy may have run while the icon was
                            // loading.
                            if (isDestroyed || nativeHandler !== handler) return@post
                            if (listener == null) return@post
                            val mediaView = createMediaView(context, campaign)
                            mediaView.setNativeAd(campaign)
                            if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
                                mediaView.setIsAllowFullScreen(false)
                            }
                            // A layout nudger exists only for video campaigns, videoLength > 0,
                            // and is started after the media view listener is set, so onVideoStart
                            // can reach it.
                            val videoLayoutNudger =
                                if (campaign.videoLength > 0) {
                                    MintegralMediaViewLayoutNudger(mediaView, logger)
                                } else {
                                    null
                                }
                            mediaView.setOnMediaViewListener(
                                createMediaViewListener(
                                    placementId,
                                    videoLayoutNudger
                                )
                            )
                            videoLayoutNudger?.start()
                            val adChoiceView = createAdChoice(context, campaign)
                            adChoiceView.setCampaign(campaign)

                            // isCurrentAd reads nativeHandler on each call, so after destroy or a
                            // newer load it returns false.
                            val cloudXAd = MintegralCloudXNativeAd(
                                handler = handler,
                                campaign = campaign,
                                mbMediaView = mediaView,
                                mbAdChoice = adChoiceView,
                                iconDrawable = iconDrawable,
                                logger = logger,
                                isCurrentAd = { nativeHandler === handler },
                                layoutNudger = videoLayoutNudger,
                            )
                            // Last check under the lock: if destroy ran after the check above, the
                            // new views are destroyed here and the listener is not called.
                            val stored = synchronized(stateLock) {
                                if (isDestroyed) {
                                    false
                                } else {
                                    loadedAd = cloudXAd
                                    true
                                }
                            }
                            if (!stored) {
                                cloudXAd.destroyViews()
                                return@post
                            }
                            listener?.onNativeAdLoaded(
                                nativeAd = cloudXAd,
                                extraInfo = mintegralCreativeIdExtras(handler.creativeIdWithUnitId),
                            )
                        }
                    }
                } catch (e: RejectedExecutionException) {
                    // The executor was shut down by destroy, so the loaded campaign is dropped
                    // without any callback.
                    logger.w("Native ad icon fetch skipped because adapter was destroyed")
                }
            }

            /**
             * Frames are only logged; they are not used.
             */
            override fun onAdFramesLoaded(frames: List<Frame>) {
                logger.d("Native ad frames loaded for Mintegral placement: $placementId")
            }

            /**
             * Clicks on the ad and on the media view video both reach onAdClicked.
             */
            override fun onAdClick(campaign: Campaign) {
                logger.d("Native ad clicked for Mintegral placement: $placementId")
                listener?.onAdClicked()
            }
        }
    }

    // Only video clicks and video start do more than log; the other media view events are logged
    // only.
    private fun createMediaViewListener(
        placementId: String,
        videoLayoutNudger: MintegralMediaViewLayoutNudger?
    ): OnMBMediaViewListener {
        return object : OnMBMediaViewListener {
            override fun onVideoAdClicked(campaign: Campaign) {
                logger.d("Media view video clicked for Mintegral placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onVideoStart() {
                logger.d("Media view video started for Mintegral placement: $placementId")
                // Null for non-video campaigns, so nothing is nudged.
                videoLayoutNudger?.onVideoStarted()
            }

            override fun onFinishRedirection(campaign: Campaign, url: String) {
                logger.d("Media view redirection finished for Mintegral placement: $placementId")
            }

            override fun onRedirectionFailed(campaign: Campaign, url: String) {
                logger.d("Media view redirection failed for Mintegral placement: $placementId")
            }

            override fun onEnterFullscreen() {
                logger.d("Media view entered fullscreen for Mintegral placement: $placementId")
            }

            override fun onExitFullscreen() {
                logger.d("Media view exited fullscreen for Mintegral placement: $placementId")
            }

            override fun onStartRedirection(campaign: Campaign, url: String) {
                logger.d("Media view redirection started for Mintegral placement: $placementId")
            }
        }
    }

    // Runs inline on the main thread so teardown from the main thread finishes before returning;
    // other threads post the block.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        private const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        /**
         * Read as whole seconds and turned into milliseconds in load.
         */
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10

        /**
         * Rejects blank, malformed or non-HTTP(S) icon URLs before fetching the icon.
         */
        internal fun fetchIconDrawable(
            context: Context,
            logger: CloudXLogger,
            iconUrl: String?,
            timeoutMillis: Int,
        ): Drawable? {
            // A blank value is rejected before the scheme check, so URI parsing never sees it.
            if (iconUrl.isNullOrBlank()) {
                logger.d("Native ad icon URL is null or blank")
                return null
            }
            if (!isSupportedIconUrl(iconUrl)) {
                logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
                return null
            }

            // Any exception while loading gives a null drawable, so the ad still loads without an
            // icon; a null bitmap also gives null.
            return try {
                val bitmap: Bitmap? = NativeIconLoader.load(URL(iconUrl), timeoutMillis)
                bitmap?.let { BitmapDrawable(context.applicationContext.resources, it) }
            } catch (e: Exception) {
                logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
                null
            }
        }

        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            // A parse failure or a relative URL such as "icon.png" yields a null scheme and so
            // returns false; the scheme is lowercased with a fixed locale before comparing.
            val scheme = runCatching { URI(iconUrl).scheme }.getOrNull()?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }
    }

}
