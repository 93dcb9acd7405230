/*
 * Wraps a Mintegral splash handler as a CloudX app open ad. `load` checks the server extras and
 * the bid token, creates a handler without an activity, and preloads by token on the main thread.
 * `show` adds a full-screen overlay to the caller's activity and plays the preloaded ad into it.
 * Two inner listener classes forward Mintegral's load and show callbacks to the CloudX listener.
 * `destroy` sets the shared `isDestroyed` flag first, so every queued main-thread block and every
 * later callback returns without acting. `load` must come before `show`, which needs the handler
 * and IDs that `load` stores.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

/**
 * Mintegral app open adapter.
 *
 * [destroy] tears down the preload handler and its listeners.
 */
class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    private val createSplashHandler: (activity: Activity?, placementId: String, unitId: String) -> MBSplashHandler =
        { activity, placementId, unitId ->
            if (activity != null) MBSplashHandler(activity, placementId, unitId)
            else MBSplashHandler(placementId, unitId)
        },
    private val createOverlayContainer: (Activity) -> ViewGroup = { activity ->
        RelativeLayout(activity).also {
            // `addContentView` layers the layout above the activity's existing content, so the ad
            // covers the whole window; `removeContainer` detaches it later.
            activity.addContentView(it, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    },
) : CloudXAppOpenAdapter() {
    // Volatile because `destroy` may run on a different thread than the posted main-thread blocks
    // and the Mintegral callbacks that read it.
    @Volatile private var isDestroyed = false

    // Stored only after `load` passes every check; `show` refuses to run while either is null.
    private var placementId: String? = null
    private var unitId: String? = null

    // Created by `load` and reused by `show`, so the ad shown is the one that was preloaded.
    private var preloadHandler: MBSplashHandler? = null
    private var container: ViewGroup? = null

    private fun removeContainer() {
        (container?.parent as? android.view.ViewGroup)?.removeView(container)
        container = null
    }

    private val mainHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    private fun runOnMain(block: () -> Unit) {
        // Runs the block inline on the main thread; otherwise it posts the block, so it may run
        // after the caller has returned.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) block()
        else mainHandler.post(block)
    }

    /** Detach listeners so a torn-down handler can't fire [MintegralAppOpenAdapter]'s callbacks. */
    private fun MBSplashHandler.teardown() {
        setSplashLoadListener(null)
        setSplashShowListener(null)
        onDestroy()
    }

    override fun destroy() {
        logger.d("Destroying app open ad")
        // Set before anything else, so blocks already posted by `load` or `show`, and late
        // callbacks, see it and return.
        isDestroyed = true
        // View removal goes through the main thread, while handler teardown runs on the calling
        // thread.
        runOnMain { removeContainer() }
        preloadHandler?.teardown()
        preloadHandler = null
        listener = null
    }

    // Before any load, `preloadHandler` is null, so this returns false.
    override fun isAdReady(): Boolean =
        !isDestroyed && preloadHandler?.isReady(adm) == true

    override fun load(params: CloudXAdapterLoadParams) {
        // Each failed check reports exactly one error and returns before any field is written, so
        // a rejected load leaves earlier state untouched.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }
        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }
        // Preloading and showing are both keyed on `adm`, so an empty token is reported as invalid
        // server extras.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        this.placementId = placementId
        this.unitId = unitId
        logger.d("Loading app open ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Passing a null activity makes the default factory use the constructor that takes only
        // the two IDs.
        val handler = createSplashHandler(null, placementId, unitId).also { preloadHandler = it }
        // The load listener is attached before the preload is queued, so the load result has a
        // receiver.
        handler.setSplashLoadListener(SplashLoadListener(placementId))
        runOnMain {
            if (!isDestroyed) {
                // The `isDestroyed` check covers a `destroy` that lands between `load` returning
                // and this posted block running.
                handler.preLoadByToken(adm)
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val handler = preloadHandler
        val placementId = placementId
        val unitId = unitId
        // Copying the fields into locals lets the null checks hold for the posted block. Readiness
        // is checked again against the same `adm` token.
        if (handler == null || placementId == null || unitId == null || !handler.isReady(adm)) {
            logger.w("App open ad is not loaded or ready to play")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        // Build the overlay container and show the ad on the main thread.
        val activity = params.activity
        // Creating the container and showing the ad both happen on the main thread. The show
        // listener is attached just before `show`, so its callbacks reach this adapter.
        runOnMain {
            if (isDestroyed) return@runOnMain
            val container = createOverlayContainer(activity).also { this.container = it }
            handler.setSplashShowListener(SplashShowListener(placementId))
            logger.d("Showing app open ad for Mintegral")
            handler.show(container, adm)
        }
    }

    private inner class SplashLoadListener(private val placementId: String) : MBSplashLoadListener {
        override fun isSupportZoomOut(ids: MBridgeIds?, isSupportZoomOut: Boolean) {}

        override fun onLoadFailed(ids: MBridgeIds?, message: String?, requestId: Int) {
            if (isDestroyed) return
            logger.e("App open ad failed to load for Mintegral placement $placementId: $message")
            listener?.onAdError(message.toMintegralError())
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, requestId: Int) {
            if (isDestroyed) return
            // The creative ID comes from the stored handler and is passed through
            // `mintegralCreativeIdExtras` as the `onAdLoaded` extras.
            val creativeId = preloadHandler?.creativeIdWithUnitId
            logger.d("App open ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }
    }

    private inner class SplashShowListener(private val placementId: String) : MBSplashShowListener {
        override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {}
        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {}
        override fun onZoomOutPlayStart(ids: MBridgeIds?) {}

        override fun onAdClicked(ids: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onDismiss(ids: MBridgeIds?, type: Int) {
            if (isDestroyed) return
            logger.d("App open ad hidden for Mintegral placement: $placementId")
            // The overlay is removed before `onAdHidden`, so it is already gone when the listener
            // reacts.
            removeContainer()
            listener?.onAdHidden()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            if (isDestroyed) return
            logger.e("App open ad failed to show for Mintegral placement $placementId: $message")
            removeContainer()
            // A null message falls back to a default, e.g. null yields "[Mintegral] Ad display
            // failed".
            listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${message ?: "Ad display failed"}"))
        }

        override fun onShowSuccessed(ids: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad displayed for Mintegral placement: $placementId")
            // A successful show reports displayed and then impression, one after the other.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }
    }
}
