package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Passes the stop-check of the shared AutoRefreshRequests to the manager, so the manager and this
 * launcher read the same latest request.
 */
internal fun AdViewManagerFactory.createForAdView(
    autoRefreshRequests: AutoRefreshRequests,
    context: Context,
    adUnit: Config.AdUnit.AdView,
    adType: AdType,
    adViewContainer: CXAdViewContainer,
    bannerVisibility: O_2,
    placementProvider: () -> String?,
    customDataProvider: () -> String?,
    pubBidRequestExtrasProvider: () -> Map<String, Any>,
    adaptiveRequestProvider: () -> AdaptiveBannerRequest?,
    autoRefreshEnabled: Boolean,
): AdViewManager =
    createAdViewManager(
        context,
        adUnit,
        adType,
        adViewContainer,
        bannerVisibility,
        placementProvider,
        customDataProvider,
        pubBidRequestExtrasProvider,
        adaptiveRequestProvider,
        autoRefreshEnabled,
        autoRefreshRequests::latestIsStop,
    )

/**
 * Each call records a new request. The refresh change only runs after init finishes, and only if
 * no newer request came in meanwhile.
 */
internal fun CoroutineScope.launchAutoRefreshAfterInit(
    initJob: Job,
    requests: AutoRefreshRequests,
    start: Boolean,
    managerProvider: () -> AdViewManager?,
) = requests.submit(start) { requestId ->
    launch {
        // The manager may not exist until init is done, so this waits for init before looking it
        // up.
        initJob.join()
        // A newer request superseded this one while init was running.
        if (!requests.isLatest(requestId)) return@launch
        // A null manager means the request is dropped without error.
        managerProvider()?.let { if (start) it.startAutoRefresh() else it.stopAutoRefresh() }
    }
}
