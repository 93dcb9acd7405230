/*
 * Provides the banner/MREC view together with two helpers: one that builds its manager and one
 * that defers auto-refresh toggles until initialization ends. Construction starts initJob, which
 * waits for the SDK to report Initialized, validates the ad unit and either creates the manager or
 * stores the validation error. load() then reports that stored error, delegates to the manager,
 * fails if the SDK never started initializing, or queues until init finishes. autoRefreshRequests
 * is shared by the toggle helper and the factory, so the manager's starting refresh state matches
 * the most recent start or stop call. View visibility callbacks feed shownInWindow, which is
 * handed to the manager as bannerVisibility.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAdViewAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

/**
 * autoRefreshStoppedAtStart is passed as a lambda, so it is evaluated whenever the manager calls
 * it. For example, if stopAutoRefresh() was the last call made before init finished,
 * latestIsStop() makes the manager begin stopped even though auto-refresh is enabled.
 */
internal fun AdViewManagerFactory.createForAdView(
    autoRefreshRequests: AutoRefreshRequests,
    context: Context,
    adUnit: Config.AdUnit.AdView,
    adType: AdType,
    adViewContainer: CXAdViewContainer,
    bannerVisibility: StateFlow<Boolean>,
    placementProvider: () -> String?,
    customDataProvider: () -> String?,
    pubBidRequestExtrasProvider: () -> Map<String, Any>,
    adaptiveRequestProvider: () -> AdaptiveBannerRequest?,
    autoRefreshEnabled: Boolean,
): AdViewManager =
    createAdViewManager(
        context = context,
        adUnit = adUnit,
        adType = adType,
        adViewContainer = adViewContainer,
        bannerVisibility = bannerVisibility,
        placementProvider = placementProvider,
        customDataProvider = customDataProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        adaptiveRequestProvider = adaptiveRequestProvider,
        autoRefreshStoppedAtStart = { !autoRefreshEnabled || autoRefreshRequests.latestIsStop() },
    )

/**
 * Each call submits its request and gets an id. The coroutine then waits for init and applies the
 * request only if no newer one arrived. For example, calling start and then stop during init
 * leaves both waiting; afterwards only the stop is applied.
 */
internal fun CoroutineScope.launchAutoRefreshAfterInit(
    initJob: Job,
    requests: AutoRefreshRequests,
    start: Boolean,
    managerProvider: () -> AdViewManager?,
) = requests.submit(start) { requestId ->
    launch {
        // join() returns once initJob completes, whether it created a manager, hit a validation
        // failure or was cancelled.
        initJob.join()
        // A newer request superseded this one while init was running.
        if (!requests.isLatest(requestId)) return@launch
        // The manager is null when validation failed, so the request is dropped.
        managerProvider()?.let { if (start) it.startAutoRefresh() else it.stopAutoRefresh() }
    }
}

/**
 * The SDK's banner/MREC view. It waits for initialization, then builds its [AdViewManager] and
 * serves as the manager's ad container. The manager's refresh timer runs only while this view is
 * shown in a visible window, so a hidden view or a backgrounded app pauses the refresh.
 */
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
) : CloudXAdView(context), CXAdViewContainer {

    private val logger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")
    /**
     * Filled by setExtraParameter; the manager reads a snapshot through
     * pubBidRequestExtrasProvider.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()
    private val autoRefreshRequests = AutoRefreshRequests()

    // Nullable because the View constructor reports visibility before this field is set.
    private val shownInWindow: MutableStateFlow<Boolean>? = MutableStateFlow(false)

    /**
     * Null until initJob succeeds, and null again after destroy().
     */
    private var manager: AdViewManager? = null
    /**
     * Set only when ad unit validation fails; every later load() reports it.
     */
    private var adUnitError: CloudXError? = null
    private var isDestroyed = false
    private var listener: CloudXAdViewListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null

    override var placement: String? = null
    override var customData: String? = null

    /**
     * Suspends until initState emits Initialized; the first() predicate is what makes the cast
     * below hold.
     */
    private val initJob = scope.launch {
        val state = CXSdk.instance.initState.first { it is InitializationState.Initialized }
        val sdkContext = (state as InitializationState.Initialized).sdkContext
        when (val result = sdkContext.config.validateAdViewAdUnit(adUnitId, adType)) {
            is CXResult.Success -> {
                // The providers read placement and customData when called, so values set after
                // construction still reach later requests.
                manager = sdkContext.adViewManagerFactory.createForAdView(
                    autoRefreshRequests = autoRefreshRequests,
                    context = context,
                    adUnit = result.value,
                    adType = adType,
                    adViewContainer = this@CXAdView,
                    bannerVisibility = shownInWindow!!,
                    placementProvider = { placement },
                    customDataProvider = { customData },
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    adaptiveRequestProvider = { null },
                    autoRefreshEnabled = true,
                ).also {
                    // Copies listeners set before init finished; later setListener calls update
                    // both places.
                    it.listener = listener
                    it.revenueListener = revenueListener
                }
            }
            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    /**
     * Kept here as well so a manager created later picks it up.
     */
    override fun setListener(listener: CloudXAdViewListener?) {
        this.listener = listener
        manager?.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
        manager?.revenueListener = listener
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    /**
     * Checks run in order: destroyed, stored validation error, ready manager, init never started,
     * then a queued wait.
     */
    override fun load() {
        logger.i("load()")
        if (isDestroyed) return
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        manager?.let {
            it.load()
            return
        }
        // Uninitialized means initialization was never started, so waiting would not help; any
        // other state not yet Initialized falls through to the queued path.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // Waits on init with a per-unit timeout. It loads through the manager if one exists,
        // reports the validation error if one was stored, stops if the view was destroyed, and
        // otherwise reports an internal error.
        scope.launch {
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                job = initJob,
                timeoutMillis = CXSdk.instance.queuedLoadTimeoutMs(adUnitId),
                load = { manager },
                loadError = { adUnitError },
                shouldStop = { isDestroyed },
                onSuccess = { it.load() },
                onError = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onFallback = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("AdViewManager unavailable after initialization")
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun startAutoRefresh() {
        if (isDestroyed) return
        scope.launchAutoRefreshAfterInit(initJob, autoRefreshRequests, true) { manager }
    }

    override fun stopAutoRefresh() {
        if (isDestroyed) return
        scope.launchAutoRefreshAfterInit(initJob, autoRefreshRequests, false) { manager }
    }

    /**
     * Repeated calls do nothing. Cancelling initJob first prevents a manager from being created
     * after teardown, and cancelling scope drops queued loads and pending refresh toggles.
     */
    override fun destroy() {
        logger.i("destroy()")
        if (isDestroyed) return
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        listener = null
        revenueListener = null
        manager?.destroy()
        manager = null
        removeAllViews()
    }

    /**
     * The view is detached from any previous parent first, because ViewGroup.addView throws if the
     * child already has a parent.
     */
    override fun onAdd(view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        addView(view, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    override fun onRemove(view: View) {
        removeView(view)
    }

    /** A parent that fixes no size (the Unity bridge's WRAP_CONTENT) gets the format's size in dp. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize respects the parent's limit. For a 300 dp wide format at density 2.0, the
        // desired width is 600 px; an AT_MOST limit of 400 gives 400, and UNSPECIFIED gives 600.
        // The result is then forced to EXACTLY.
        val density = resources.displayMetrics.density
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(resolveSize((adType.size.w * density).roundToInt(), widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(resolveSize((adType.size.h * density).roundToInt(), heightMeasureSpec), MeasureSpec.EXACTLY),
        )
    }

    /**
     * Each of these callbacks recomputes shownInWindow, because any one of them can change whether
     * the ad is on screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateShownInWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateShownInWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateShownInWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateShownInWindow()
    }

    private fun updateShownInWindow() {
        // isShown also requires every ancestor to be VISIBLE. A GONE parent therefore gives false
        // even when this view and its window are visible.
        shownInWindow?.value = isAttachedToWindow && windowVisibility == View.VISIBLE && isShown
    }
}
