@file:JvmName("BidResponseKt")

package io.cloudx.sdk.internal.bid

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Default bid time-to-live.
 */
val DEFAULT_BID_TTL: Duration = 50.minutes
