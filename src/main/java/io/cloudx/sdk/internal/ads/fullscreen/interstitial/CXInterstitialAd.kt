package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXInterstitialAd(
    private val adUnitId: String,
) : CloudXInterstitialAd {
    private val logger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXInterstitialAd")
    /**
     * Extras are read through snapshot() at request time, so values set before the manager exists
     * still reach later bid requests.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    private var interstitialManager: CloudXInterstitialAd? = null
    private var adUnitError: CloudXError? = null

    @Volatile
    private var isDestroyed = false

    /**
     * Suspends until the SDK reports Initialized, then builds the manager or records the ad unit
     * error. Exactly one of interstitialManager or adUnitError gets set, and neither is set if
     * destroy() cancels this job first.
     */
    private val initJob = scope.launch {
        val state = CXSdk.instance.initState.first { it is InitializationState.Initialized }
        val sdkContext = (state as InitializationState.Initialized).sdkContext

        when (val result = sdkContext.config.validateInterstitialAdUnit(adUnitId)) {
            is CXResult.Success -> {
                val adUnit = result.value
                interstitialManager = sdkContext.interstitialManagerFactory
                    .createInterstitialManager(adUnit, pubBidRequestExtras::snapshot)
                    .apply {
                        // Listeners assigned before init finished exist only in this wrapper, so
                        // they are copied onto the new manager here. Later changes go through the
                        // setters below.
                        listener = this@CXInterstitialAd.listener
                        revenueListener = this@CXInterstitialAd.revenueListener
                        expirationListener = this@CXInterstitialAd.expirationListener
                    }
            }
            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        // A second destroy() returns here, so the manager is destroyed at most once.
        if (guardDestroyed(isDestroyed, logger, "destroy")) return

        isDestroyed = true
        initJob.cancel()
        // Cancelling the scope also drops any callbacks and queued loads that are still pending,
        // so none fire after destroy.
        scope.cancel()
        listener = null
        revenueListener = null
        expirationListener = null

        interstitialManager?.destroy()
        interstitialManager = null
    }

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            // Forwarded only when the manager exists. Otherwise the value is applied when initJob
            // creates it.
            interstitialManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            interstitialManager?.revenueListener = value
        }

    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            interstitialManager?.expirationListener = value
        }

    /**
     * Reports false until initialization has produced a manager, and after destroy.
     */
    override val isAdReady: Boolean get() = interstitialManager?.isAdReady == true

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // An invalid ad unit fails every load without retrying. The callback is launched on the
        // main scope instead of being invoked inline, so it never re-enters the caller.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        interstitialManager?.let { mgr ->
            mgr.load()
            return
        }

        // When no initialization has even started, the load fails right away rather than being
        // queued.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError().let { error ->
                logger.e(error.formattedMessage)
                scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            }
            return
        }

        // Initialization is still in progress: defer the load until the manager is available.
        scope.launch {
            // Used when load() runs before init has finished. The wait, the timeout and the
            // manager lookup all happen after the launch, so a manager or error that appears later
            // is still picked up.
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                job = initJob,
                timeoutMillis = CXSdk.instance.queuedLoadTimeoutMs(adUnitId),
                load = { interstitialManager },
                loadError = { adUnitError },
                shouldStop = { isDestroyed },
                onSuccess = { it.load() },
                onError = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onFallback = {
                    CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "InterstitialManager unavailable after initialization"
                    ).let { error ->
                        logger.e(error.formattedMessage)
                        listener?.onAdLoadFailed(adUnitId, error)
                    }
                },
                logger = logger,
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.INTERSTITIAL
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error,
                )
            }
            return
        }

        interstitialManager?.let { mgr ->
            mgr.show(activity, placement, customData)
        } ?: run {
            // No manager here means either initialization is unfinished or validation failed. The
            // second case was already handled above, so once Initialized this can only be
            // AD_NOT_READY.
            val error = if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
                CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            } else {
                CloudXErrorCode.AD_NOT_READY.toCloudXError()
            }
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error,
                )
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }
}
