/*
 * Turns LevelPlay impression-data callbacks into IlrdProviderEvent values and publishes them on a
 * hot shared flow. subscribe first checks by reflection that the LevelPlay classes can be loaded.
 * It then registers one listener and keeps it in _callback, so calling subscribe again adds
 * nothing; unsubscribe removes that same listener and clears the field. Each callback launches a
 * coroutine on the injected scope that maps the impression data and emits the event: blank strings
 * become null and the ad-format string is mapped to an AdType by prefix. Any Throwable, including
 * a missing class, is returned as a CXResult.Failure instead of being thrown.
 */
package io.cloudx.sdk.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Captures per-impression ad revenue from the LevelPlay (IronSource) SDK via
 * [LevelPlay.addImpressionDataListener].
 */
internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    /**
     * With no replay and no extra buffer, emit waits until every current collector has taken the
     * value, and an event emitted while nothing is collecting is lost.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * Set only by a successful subscribe and cleared by unsubscribe; this exact instance must be
     * passed to removeImpressionDataListener, so it must not be replaced while registered.
     */
    private var _callback: LevelPlayImpressionDataListener? = null

    private fun createCallback(): LevelPlayImpressionDataListener {
        return object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                // Once the scope is cancelled the impression is dropped instead of being launched
                // into a dead scope.
                if (!scope.isActive) {
                    return
                }
                // The emit runs in a coroutine because it can suspend and the SDK callback cannot.
                scope.launch {
                    _events.emit(createModel(impressionData))
                }
            }
        }
    }

    private fun createModel(data: LevelPlayImpressionData): IlrdProviderEvent {
        // Read once so the raw string and the mapped AdType always come from the same value.
        val adFormatRaw = data.adFormat.nullIfBlank()
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = data.revenue,
            currencyCode = null,
            precision = data.precision.nullIfBlank(),
            countryCode = data.country.nullIfBlank(),
            networkName = data.adNetwork.nullIfBlank(),
            adUnitId = data.mediationAdUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.instanceId.nullIfBlank(),
            rawAdFormat = adFormatRaw,
            adFormat = adFormatRaw?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.instanceName.nullIfBlank(),
            userSegment = data.segmentName.nullIfBlank(),
            id = data.auctionId.nullIfBlank(),
        )
    }

    /**
     * Class.forName fails when the LevelPlay SDK is not on the classpath; both subscribe and
     * unsubscribe call this inside their try blocks, so that becomes a Failure result.
     */
    private fun verifyClassesAvailable() {
        Class.forName("com.unity3d.mediation.LevelPlay")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionData")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionDataListener")
    }

    override fun subscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            // Guards against registering a second listener, which would emit every impression
            // twice.
            if (_callback == null) {
                val callback = createCallback()
                _callback = callback
                LevelPlay.addImpressionDataListener(callback)
            }
            Unit.toSuccess()
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }

    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            _callback?.let(LevelPlay::removeImpressionDataListener)
            _callback = null
            Unit.toSuccess()
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("LevelPlayIlrd")

        /**
         * For example, null, "" and "  " all become null, while "US" is kept as is.
         */
        private fun String?.nullIfBlank(): String? = takeIf { it.isNullOrBlank().not() }

        /** Matches ad-format names by case-insensitive prefix. */
        private fun String.startsWithIgnoreCase(prefix: String) = startsWith(prefix, ignoreCase = true)

        /**
         * Checks run top to bottom and the first matching prefix wins: "Interstitial" gives
         * Interstitial, "rewarded_video" gives Rewarded and "MREC" gives MREC, while "video" logs
         * a warning and returns null.
         */
        internal fun String.toAdType(): AdType? {
            return when {
                startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.AdView.Banner
                startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    logger.w("Unknown LevelPlay ad format: $this")
                    null
                }
            }
        }
    }
}
