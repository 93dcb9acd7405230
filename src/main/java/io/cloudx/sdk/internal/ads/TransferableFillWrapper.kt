package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

/**
 * Defaulted transferable-fill hooks on top of [AdWrapper].
 */
interface TransferableFillWrapper : AdWrapper
{
    /** Current consumption state. */
    fun isDestroyed(): Boolean = false

    /**
     * Candidate gate. Defaults to non-transferable.
     */
    fun isTransferable(): Boolean = false

    /** Whether this candidate already fired an impression. */
    val didFireImpression: Boolean
        get() = false

    /** Bid payload; empty by default. */
    fun getBidPayload(): String = ""

    /** View context; null by default. */
    fun getViewContext(): Context? = null

    /** Resume rendering; no-op by default. */
    fun resumeRendering() = Unit

    /** Suspend rendering; no-op by default. */
    fun suspendRendering() = Unit

    /** Snapshot of the current ad; required for fill inventory. */
    fun getCurrentAdSnapshot(): CloudXAd = throw IllegalStateException("currentAdSnapshot is required for fill inventory")

    /** Destruction hook with a reason; no-op by default. */
    fun trackDestroyed(reason: String) = Unit
}
