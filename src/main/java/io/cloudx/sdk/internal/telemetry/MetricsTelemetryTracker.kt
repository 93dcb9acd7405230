package io.cloudx.sdk.internal.telemetry

/**
 * Returns the config payload that produced this metric, or null when the metric carries none. The
 * auction's payload wins; only MethodLoad falls back to its own configPayload when auction is
 * null.
 */
internal fun TelemetryMetric.originConfigPayload(): String? = when (this) {
    is TelemetryMetric.MethodLoad -> auction?.configPayload ?: configPayload
    is TelemetryMetric.MethodShow -> auction?.configPayload
    is TelemetryMetric.BidRequest -> auction?.configPayload
    is TelemetryMetric.FillDeposited -> auction.configPayload
    is TelemetryMetric.FillAdopted -> auction.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> auction.configPayload
    is TelemetryMetric.AdapterDestroyed -> auction.configPayload
    is TelemetryMetric.AdapterLoad -> auction.configPayload
    is TelemetryMetric.AdapterImpressionBeforeLoad -> auction.configPayload
    is TelemetryMetric.AdapterVisible -> auction?.configPayload
    is TelemetryMetric.AdapterClose -> auction?.configPayload
    is TelemetryMetric.AdapterError -> auction.configPayload
    is TelemetryMetric.AdExpired -> auction?.configPayload
    is TelemetryMetric.ExpiredAdReload -> auction?.configPayload
    is TelemetryMetric.ShowRecovery -> auction?.configPayload
    is TelemetryMetric.ShowStallRecovered -> auction?.configPayload
    is TelemetryMetric.CachedBidReused -> auction?.configPayload
    is TelemetryMetric.CachedBidDropped -> auction?.configPayload
    is TelemetryMetric.AppLifecycleTransition,
    is TelemetryMetric.SdkInit,
    is TelemetryMetric.CreateBanner,
    is TelemetryMetric.CreateMrec,
    is TelemetryMetric.CreateInterstitial,
    is TelemetryMetric.CreateRewarded,
    is TelemetryMetric.CreateAppOpen,
    is TelemetryMetric.CreateNative,
    is TelemetryMetric.BannerRefresh,
    is TelemetryMetric.MethodArbiter,
    is TelemetryMetric.LoadToBid,
    is TelemetryMetric.BidToAuction,
    is TelemetryMetric.SetHashedUserId,
    is TelemetryMetric.SetUserKeyValues,
    is TelemetryMetric.SetAppKeyValues,
    is TelemetryMetric.SetHasUserConsent,
    is TelemetryMetric.SetDoNotSell,
    is TelemetryMetric.LoadRejectedInflight,
    is TelemetryMetric.LoadServedCached,
    is TelemetryMetric.LoadQueuedWhileShowing,
    is TelemetryMetric.LoadRejectedConcurrency,
    is TelemetryMetric.LoadRejectedAutoRefresh,
    is TelemetryMetric.PreloadStarted,
    is TelemetryMetric.PreloadSkipped,
    is TelemetryMetric.PreloadCommitted,
    is TelemetryMetric.PreloadExpiredUnused,
    is TelemetryMetric.PreloadDisabled,
    is TelemetryMetric.SdkInitRequest,
    is TelemetryMetric.InitHostPinUsed,
    is TelemetryMetric.ArbiterRequest,
    is TelemetryMetric.AdapterInitAll,
    is TelemetryMetric.MediatorInitAll,
    is TelemetryMetric.MediatorInit,
    is TelemetryMetric.AdapterInit,
    is TelemetryMetric.AdapterInitSoftTimeout,
    is TelemetryMetric.BidTokenCollection,
    is TelemetryMetric.TokenStoreHit,
    is TelemetryMetric.TokenStoreMiss,
    is TelemetryMetric.TokenStoreStale,
    is TelemetryMetric.AdapterLoadWaitedOnInit,
    is TelemetryMetric.BidTokenCollectionAll,
    is TelemetryMetric.AdapterDiscoveryFailure,
    is TelemetryMetric.MediatorDiscoveryFailure,
    is TelemetryMetric.MediatorCompatibilityFailure,
    is TelemetryMetric.AdapterCompatibilityFailure,
    is TelemetryMetric.GlobalAdRevenueListenerError,
    is TelemetryMetric.TimeToFirstAd,
    is TelemetryMetric.RendererError,
    is TelemetryMetric.ConfigApplied,
    is TelemetryMetric.ConfigCandidateRejected,
    is TelemetryMetric.ConfigDrift,
    is TelemetryMetric.PublisherOrphaned -> null
}
