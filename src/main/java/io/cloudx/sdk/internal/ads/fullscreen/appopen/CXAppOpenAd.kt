/*
 * CXAppOpenAd is the public app open ad handle. On a main scope it waits for SDK initialization,
 * validates its ad unit and, on success, builds an AppOpenManager that load and show forward to.
 * The listener setters store each value and also push it to the manager if one exists, and initJob
 * copies the stored values when it builds the manager, so listeners set before or after init both
 * reach it. Before the manager exists, show reports an error, while load either fails or queues
 * through resolveQueuedLoad until init settles.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAppOpenAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXAppOpenAd(private val adUnitId: String) : CloudXAppOpenAd {
    private val logger = CXLogger.forAdUnit("CXAppOpenAd", adUnitId)

    private val scope = ThreadUtils.createMainScope("CXAppOpenAd")
    private val pubBidRequestExtras = PubBidRequestExtras()
    private var appOpenManager: AppOpenManager? = null
    /**
     * Set only when validation fails; from then on load and show report this error instead of
     * doing work.
     */
    private var adUnitError: CloudXError? = null

    /**
     * Volatile so the queued load's shouldStop check sees a write made by destroy, even from
     * another thread.
     */
    @Volatile
    private var isDestroyed = false


    // Waits for SDK initialization, then validates the ad unit and builds its manager
    private val initJob = scope.launch {
        // first suspends until an Initialized state is emitted, or returns at once if it already
        // holds; the predicate makes the cast below safe.
        val sdkState = CXSdk.instance.initState.first { it is InitializationState.Initialized }
        val sdkContext = (sdkState as InitializationState.Initialized).sdkContext
        when (val result = sdkContext.config.validateAppOpenAdUnit(adUnitId)) {
            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }

            is CXResult.Success -> {
                // Create and configure app open manager using factory
                val adUnit = result.value
                val appOpenManager = sdkContext.appOpenManagerFactory.createAppOpenManager(
                    adUnit = adUnit,
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                )
                // Copies listeners set before the manager existed; later assignments reach it
                // through the setters.
                appOpenManager.listener = listener
                appOpenManager.revenueListener = revenueListener
                appOpenManager.expirationListener = expirationListener

                this@CXAppOpenAd.appOpenManager = appOpenManager
            }
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        isDestroyed = true
        // Cancelled before the manager is cleaned up, so initJob cannot attach a new manager after
        // the cleanup below.
        initJob.cancel()
        scope.cancel()
        listener = null
        revenueListener = null
        expirationListener = null
        appOpenManager?.destroy()
        appOpenManager = null
    }

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            appOpenManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            appOpenManager?.revenueListener = value
        }

    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            appOpenManager?.expirationListener = value
        }

    /**
     * Stays false until initJob has built a manager, and again after destroy clears it.
     */
    override val isAdReady: Boolean
        get() = appOpenManager?.isAdReady ?: false

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // Errors go out through scope.launch, so the callback arrives after load has returned
        // rather than inside it.
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        appOpenManager?.let {
            it.load()
            return
        }

        // Only the Uninitialized state fails at once; a state that is still initializing falls
        // through to the queued path.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        // The lambdas give resolveQueuedLoad the manager once built, the validation error, and a
        // stop check for destroy, with a per-ad-unit timeout; onFallback covers init finishing
        // with neither a manager nor an error.
        scope.launch {
            val initState = CXSdk.instance.initState
            resolveQueuedLoad(
                initState = initState,
                job = initJob,
                timeoutMillis = CXSdk.instance.queuedLoadTimeoutMs(adUnitId),
                load = { appOpenManager },
                loadError = { adUnitError },
                shouldStop = { isDestroyed },
                onSuccess = { it.load() },
                onError = { error: CloudXError -> listener?.onAdLoadFailed(adUnitId, error) },
                onFallback = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                            "AppOpenManager unavailable after initialization",
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        // The manager was given pubBidRequestExtras::snapshot as a provider, so it reads these
        // values when it calls the provider rather than getting a copy at construction.
        pubBidRequestExtras.set(key, value)
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.APP_OPEN
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error)
            }
            return
        }

        appOpenManager?.let {
            it.show(activity, placement, customData)
            return
        }

        // show never queues: while init is still running this gives NOT_INITIALIZED, and once init
        // is done with no manager assigned it gives AD_NOT_READY.
        val error = if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        } else {
            CloudXErrorCode.AD_NOT_READY.toCloudXError()
        }
        logger.e(error.formattedMessage)
        scope.launch {
            listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error)
        }
    }
}
