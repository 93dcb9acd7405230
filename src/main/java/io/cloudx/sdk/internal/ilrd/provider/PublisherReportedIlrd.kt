/*
 * Lets the publisher push its own revenue data into the same kind of event stream that the
 * SDK-backed providers use. report maps a CloudXRevenueData to an IlrdProviderEvent marked as
 * publisher-reported. It emits that event from a coroutine on the injected scope, but only while
 * the subscribed flag is set and the scope is active. subscribe only sets the flag. unsubscribe
 * clears the flag and cancels the scope, so report keeps returning false afterwards even if
 * subscribe is called again.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Forwards publisher-reported revenue data into the provider pipeline. */
internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.PublisherReported

    /**
     * The 64-slot buffer lets emit return without waiting for slow collectors; when a 65th pending
     * event arrives, the oldest buffered one is discarded. With no collectors nothing is kept.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * Volatile so that report, called from any thread, sees the latest value written by subscribe
     * or unsubscribe.
     */
    @Volatile
    private var subscribed = false

    /** Reports one impression. Returns true if forwarded downstream. */
    fun report(data: CloudXRevenueData): Boolean {
        // A true result only means the emit was launched; the event can still be lost if the scope
        // is cancelled first or the buffer drops it.
        if (!subscribed || !scope.isActive) return false
        scope.launch { _events.emit(createModel(data)) }
        return true
    }

    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent {
        val adFormatRaw = data.adFormat.nullIfBlank()
        // The platform comes from the publisher's data, not from PublisherReported. Precision is
        // the enum name, and id is always null.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue,
            currencyCode = data.currencyCode.nullIfBlank(),
            precision = data.precision?.name,
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.thirdPartyAdPlacementId.nullIfBlank(),
            rawAdFormat = adFormatRaw,
            adFormat = adFormatRaw?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.networkPlacement.nullIfBlank(),
            userSegment = data.userSegment.nullIfBlank(),
            id = null,
            isPublisherReported = true,
        )
    }

    override fun subscribe(): CXResult<Unit> {
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        // Cancelling the scope cannot be undone, so this instance stops forwarding for good.
        scope.cancel()
        return Unit.toSuccess()
    }

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("PublisherReportedIlrd")

        private fun String?.nullIfBlank(): String? = takeIf { it.isNullOrBlank().not() }

        private fun String.startsWithIgnoreCase(prefix: String) = startsWith(prefix, ignoreCase = true)

        /**
         * Uses the same prefix rules as LevelPlay; for example, "APPOPEN" gives AppOpen and
         * "native_banner" gives Native.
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
                    logger.w("Unknown publisher-reported ad format: $this")
                    null
                }
            }
        }
    }
}
