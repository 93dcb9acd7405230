/*
 * Creates every bid response override loader as a ConfigurableBidResponseOverrideLoader for the
 * given context.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context

internal object BidResponseOverrideLoaderFactory {
    fun create(context: Context): BidResponseOverrideLoader = ConfigurableBidResponseOverrideLoader(context)
}
