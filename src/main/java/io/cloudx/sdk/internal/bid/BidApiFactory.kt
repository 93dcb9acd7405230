package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker

/**
 * Creates a [BidApi] for ad unit [adUnit].
 *
 * Settings are resolved lazily from the current config; null when the ad unit is no longer present.
 */
internal fun createBidApi(
    context: Context,
    configStore: ConfigStore,
    adUnit: Config.AdUnit,
    eventTelemetryTracker: EventTelemetryTracker,
    configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None
): BidApi =
    BidApi(
        context = context,
        settingsProvider = {
            val config = configStore.current.config
            val resolvedAdUnit = config.adUnits[adUnit.id] ?: return@BidApi null
            BidApiSettings.from(
                config = config,
                adUnit = resolvedAdUnit
            )
        },
        eventTelemetryTracker = eventTelemetryTracker,
        bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context),
        configSignalSink = configSignalSink
    )
