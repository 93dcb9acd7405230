package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/** The error callback every ad-format adapter listener shares; extraInfo is optional. */
interface CloudXAdapterErrorListener {
    /**
     * The null default lets Kotlin callers leave out extraInfo. Java callers must pass it.
     */
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}
