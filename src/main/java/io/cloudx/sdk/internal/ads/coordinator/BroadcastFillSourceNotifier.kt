package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

/**
 * Notifier that broadcasts the `fillSource` of each successful load while the debug flag is enabled.
 *
 * [isEnabled] is checked on every notify; when it returns false the notifier returns before
 * building or sending anything.
 *
 * Intent shape:
 *   action: io.cloudx.sdk.debug.FILL_SOURCE
 *   package: the host app's package
 *   extras: adUnitId (String), auctionId (String), fillSource (String)
 *
 * Failures thrown by [broadcastSender] are swallowed.
 */
internal class BroadcastFillSourceNotifier(
    private val context: Context,
    private val isEnabled: () -> Boolean = ::readFillSourceDebugFlag,
    private val intentFactory: (action: String) -> Intent = { action -> Intent(action) },
    private val broadcastSender: (Intent) -> Unit = { context.sendBroadcast(it) },
) : FillSourceNotifier {

    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) {
        // Checked before the intent is built, so a disabled flag costs nothing per load.
        if (!isEnabled()) return
        val intent = intentFactory(ACTION).apply {
            // Restricting the broadcast to the host package keeps other apps from receiving it.
            setPackage(context.packageName)
            putExtra(EXTRA_AD_UNIT_ID, adUnitId)
            putExtra(EXTRA_AUCTION_ID, auctionId)
            putExtra(EXTRA_FILL_SOURCE, fillSource)
        }
        // A send failure is dropped so the debug broadcast can never fail a successful load.
        runCatching {
            broadcastSender(intent)
        }
    }

    private companion object {
        const val ACTION = "io.cloudx.sdk.debug.FILL_SOURCE"
        const val EXTRA_AD_UNIT_ID = "adUnitId"
        const val EXTRA_AUCTION_ID = "auctionId"
        const val EXTRA_FILL_SOURCE = "fillSource"
    }
}
