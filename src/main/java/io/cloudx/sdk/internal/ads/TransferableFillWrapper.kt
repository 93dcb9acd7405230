package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

/**
 * Defaulted transferable-fill hooks on top of [AdWrapper].
 */
internal interface TransferableFillWrapper : AdWrapper
{
    /** Current consumption state. */
    val isDestroyed: Boolean get() = false

    /**
     * Candidate gate. Defaults to non-transferable.
     */
    val isTransferable: Boolean get() = false

    /** Whether this candidate already fired an impression. */
    val didFireImpression: Boolean
        get() = false

    /** Bid payload; empty by default. */
    val bidPayload: String get() = ""

    /** View context; null by default. */
    val viewContext: Context? get() = null

    /** Resume rendering; no-op by default. */
    fun resumeRendering() = Unit

    /** Suspend rendering; no-op by default. */
    fun suspendRendering() = Unit

    /** Snapshot of the current ad; required for fill inventory. */
    val currentAdSnapshot: CloudXAd get() = throw IllegalStateException("currentAdSnapshot is required for fill inventory")

    /** Destruction hook with a reason; no-op by default. */
    fun trackDestroyed(reason: String) = Unit
}
