package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork

/** Ignores no network: returns null for every one. */
internal val adapterBidOutcomeIgnoreByObject: (AdNetwork) -> Nothing? = { _ -> null }
