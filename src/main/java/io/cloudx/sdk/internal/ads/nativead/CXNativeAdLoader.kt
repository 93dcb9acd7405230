/*
 * Loads and renders native ads for one ad unit by forwarding publisher calls to a native manager
 * that exists only after SDK initialization. On construction, a coroutine on a main-thread scope
 * waits for the Initialized state and validates the ad unit. On success it builds the manager with
 * providers that read this loader's placement, custom data and extras at request time; on failure
 * it stores the validation error. Each load then either reports that stored error, forwards to the
 * manager, fails with NOT_INITIALIZED, or is queued until initialization resolves. Listeners are
 * mirrored onto the manager whenever one exists, and destroy() tears down the manager and cancels
 * the scope.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXNativeAdLoader(
    private val adUnitId: String,
) : CloudXNativeAdLoader {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
    /**
     * Failure callbacks and the queued load are launched on this scope, so they run asynchronously
     * on the main thread and are dropped once destroy() cancels it.
     */
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")

    /**
     * The queued load polls this through shouldStop. Once it is true, guardDestroyed rejects every
     * public call.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * Set only by initJob after successful validation and cleared by destroy(). While it and
     * adUnitError are both null, initialization has not resolved.
     */
    private var nativeManager: NativeManager? = null
    private var adUnitError: CloudXError? = null

    private var customData: String? = null

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    /**
     * Publisher bid request extras; the native manager reads them through
     * [PubBidRequestExtras.snapshot].
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    // Adapter-specific local extras, handed to the native manager via buildAdapterLocalExtras().
    private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

    /**
     * Works on a copy so that the toggles never write into the user's map. For example, if the
     * user set "video_start_unmuted" to false and isStartVideoUnmuted is true, the result holds
     * true. If the toggle is false, the user's false is kept.
     */
    internal fun buildAdapterLocalExtras(): Map<String, Any> {
        val extras = HashMap(adapterLocalExtras)
        // Toggle properties override user-set extras with the same key.
        if (isVideoFullScreenDisabled) extras[KEY_VIDEO_FULLSCREEN_DISABLED] = true
        if (isStartVideoUnmuted) extras[KEY_START_VIDEO_UNMUTED] = true
        if (isVideoMediaControlsHidden) extras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] = true
        return extras
    }

    /**
     * A null value removes the key, so passing null clears an earlier setting rather than storing
     * null.
     */
    override fun setLocalExtraParameter(key: String, value: Any?) {
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        if (value == null) {
            adapterLocalExtras.remove(key)
        } else {
            adapterLocalExtras[key] = value
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }
    /** Optional placement string passed to the native manager. */
    private var placement: String? = null

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    private var _nativeAdListener: CloudXNativeAdListener? = null
    override var nativeAdListener: CloudXNativeAdListener?
        get() = _nativeAdListener
        set(value) {
            _nativeAdListener = value
            // If the manager does not exist yet, initJob copies the stored value over when it
            // creates one.
            nativeManager?.nativeAdListener = value
        }

    private var _revenueListener: CloudXAdRevenueListener? = null
    override var revenueListener: CloudXAdRevenueListener?
        get() = _revenueListener
        set(value) {
            _revenueListener = value
            nativeManager?.revenueListener = value
        }

    /**
     * Waits for the SDK to reach the Initialized state, then validates the ad unit and
     * creates the native manager (or records the validation error).
     */
    private val initJob: Job = scope.launch {
        val state = CXSdk.instance.initState
        // first suspends until the predicate matches, so the cast cannot fail. If initialization
        // never completes, the coroutine stays suspended until destroy() cancels it.
        val initialized = state.first { it is InitializationState.Initialized } as InitializationState.Initialized
        val sdkContext = initialized.sdkContext
        when (val result = sdkContext.config.validateNativeAdUnit(adUnitId)) {
            is CXResult.Success -> {
                val unit = result.value
                // The providers are lambdas rather than values, so placement, custom data and
                // extras set after this point are still seen on every request.
                val manager = sdkContext.nativeManagerFactory.createNativeManager(
                    adUnit = unit,
                    placementProvider = { placement },
                    customDataProvider = { customData },
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    adapterLocalExtrasProvider = { buildAdapterLocalExtras() },
                )
                // Propagate listeners set before the manager existed.
                manager.nativeAdListener = nativeAdListener
                manager.revenueListener = revenueListener
                // This is assigned only after the listeners are wired, so loadInternal never
                // forwards to a manager that lacks them.
                nativeManager = manager
            }
            is CXResult.Failure -> {
                val error = result.error
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    override fun loadAd() {
        logger.i("loadAd()")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = null)
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = adView)
    }

    private fun loadInternal(adView: CloudXNativeAdView?) {
        // The stored validation error is checked first, so an invalid ad unit fails every load
        // even after the SDK is initialized.
        val error = adUnitError
        if (error != null) {
            // The callback is launched rather than called directly, so the publisher never
            // receives it inside its own loadAd() call.
            scope.launch {
                _nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
            return
        }

        val manager = nativeManager
        if (manager != null) {
            manager.load(adView)
            return
        }

        // SDK not initialized: fail immediately.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val err = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(err.formattedMessage)
            scope.launch {
                _nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
            }
            return
        }

        // Initialization pending: queue the load until the SDK is initialized or the timeout
        // expires, so the publisher is eventually notified rather than silently dropped.
        scope.launch {
            val initState = CXSdk.instance.initState
            // The timeout is looked up per ad unit from the SDK instance.
            val timeoutMs = CXSdk.instance.queuedLoadTimeoutMs(adUnitId)
            // The lambdas read nativeManager, adUnitError and isDestroyed when they are invoked,
            // so they see whatever initJob or destroy() has stored by then rather than the values
            // at queue time.
            resolveQueuedLoad(
                initState = initState,
                job = initJob,
                timeoutMillis = timeoutMs,
                load = { nativeManager },
                loadError = { adUnitError },
                shouldStop = { isDestroyed },
                onSuccess = { it.load(adView) },
                onError = { err ->
                    _nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
                },
                onFallback = {
                    val err = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("NativeManager unavailable after initialization")
                    logger.e(err.formattedMessage)
                    _nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
                },
                logger = logger,
            )
        }
    }

    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (guardDestroyed(isDestroyed, logger, "render")) return
        val manager = nativeManager
        if (manager != null) {
            // render() before load() or SDK init shouldn't silently no-op — route an
            // AD_NOT_READY failure so the publisher sees why.
            manager.render(adView, ad)
        } else {
            // Unlike load failures, this one is delivered synchronously on the caller's thread,
            // and it uses the load-failed callback.
            val err = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called before ad loaded or SDK initialized")
            logger.e(err.formattedMessage)
            _nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
        }
    }

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) return
        val manager = nativeManager
        if (manager != null) {
            // Only the given ad is released; the loader and its manager stay usable for further
            // loads.
            manager.destroyAd(ad)
        } else {
            logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Idempotent: isDestroyed is never reset, so guardDestroyed rejects any later call.
        isDestroyed = true
        // Going through the property setters also clears the listeners on the manager before it is
        // destroyed, so it cannot call back into the publisher.
        nativeAdListener = null
        revenueListener = null
        // nativeManager may be null if destroy() is called before init completes.
        nativeManager?.destroy()
        nativeManager = null
        // Cancelling initJob stops a manager from being created after destroy(). Cancelling the
        // scope drops pending failure callbacks and queued loads.
        initJob.cancel()
        scope.cancel()
    }

    // Toggle properties for native video ad behavior.
    @Volatile override var isStartVideoUnmuted: Boolean = false
    /**
     * These are volatile because they are read whenever the manager asks for adapter extras, not
     * at the moment they are set.
     */
    @Volatile override var isVideoFullScreenDisabled: Boolean = false
    @Volatile override var isVideoMediaControlsHidden: Boolean = false

    companion object {
        /**
         * buildAdapterLocalExtras writes these keys, each with the value true, only while the
         * matching toggle is on.
         */
        internal const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        internal const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        internal const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }
}
