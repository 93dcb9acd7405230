/*
 * Listens for AppLovin MAX revenue messages and republishes each one as an IlrdProviderEvent on a
 * shared flow. subscribe() first checks that the AppLovin classes are present, then gets the
 * communicator lazily and registers a single subscriber under the "max_revenue_events" topic. Each
 * incoming message Bundle is mapped by createModel on the coroutine scope and emitted to events.
 * unsubscribe() removes that subscriber and clears it, so a later subscribe() registers a new one.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Applovin ILRD provider implementation.
 *
 * This uses AppLovinCommunicator from the ApplovinSDK to receive these events.
 */
internal class ApplovinIlrd(
    private val context: Context,
    accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {
    companion object {
        /**
         * From SDK version 13.2.0 on, AppLovinCommunicator.getInstance() no longer takes a context.
         */
        private const val SDK_VERSION_13_2 = 13_020_000
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
        private val logger = CXLogger.forComponent("ApplovinIlrd")

        private fun String.startsWithIgnoreCase(prefix: String): Boolean {
            return this.startsWith(prefix, ignoreCase = true)
        }

        internal fun String.toAdType(): AdType? {
            return when {
                // Matches by case-insensitive prefix in this order, so "REWARDED_VIDEO" maps to
                // Rewarded and "interstitial" maps to Interstitial. Unmatched formats are logged
                // and become null.
                startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.AdView.Banner
                startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    logger.w("Unknown AppLovin ad format: $this")
                    null
                }
            }
        }
    }

    val accountNameAsSnakeCase: String by lazy {
        // Example: "MyAccount Name" becomes "My_Account Name", then "My_Account_Name", then
        // "my_account_name".
        accountName.replace("([a-z])([A-Z])".toRegex(), "$1_$2").replace("\\s+".toRegex(), "_").lowercase(Locale.ROOT)
    }

    override val platform = IlrdProvider.Platform.AppLovin

    private val communicator: AppLovinCommunicator by lazy {
        // The overload is chosen by the SDK version found at runtime. Because this is lazy, the
        // first access happens inside subscribe's try block.
        if (AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2) {
            AppLovinCommunicator.getInstance()
        } else {
            AppLovinCommunicator.getInstance(context)
        }
    }
    /**
     * A non-null value means a subscriber is currently registered with the communicator.
     */
    private var _callback: AppLovinCommunicatorSubscriber? = null

    /**
     * This flow has no replay or buffer, so an event emitted while nothing is collecting is lost.
     */
    override val events by lazy {
        _events.asSharedFlow()
    }
    internal val _events = MutableSharedFlow<IlrdProviderEvent>()

    private fun createCallback() = object : AppLovinCommunicatorSubscriber {
        // The snake-case account name serves as the subscriber's identity to the communicator.
        override fun getCommunicatorId() = accountNameAsSnakeCase

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Once the scope is cancelled, incoming messages are dropped instead of launching new
            // coroutines.
            if (!scope.isActive) {
                return
            }
            // emit suspends, so it runs in a coroutine rather than in the SDK's callback.
            scope.launch {
                _events.emit(createModel(message.messageData))
            }
        }
    }

    private fun createModel(data: Bundle): IlrdProviderEvent {
        val rawAdFormat = data.getString("ad_format")
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = if (data.containsKey("revenue")) {
                data.getDouble("revenue")
            } else {
                null
            },
            currencyCode = null,
            precision = data.getString("precision"),
            countryCode = data.getString("country_code"),
            networkName = data.getString("network_name"),
            adUnitId = data.getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id"),
            rawAdFormat = rawAdFormat,
            adFormat = rawAdFormat?.toAdType(),
            creativeId = data.getString("creative_id"),
            networkPlacement = data.getString("network_placement"),
            userSegment = data.getString("user_segment"),
            id = data.getString("id"),
        )
    }

    // Keep it here, NO INLINE
    // Access to these classes (SDKs) verified here and throws if not present.
    @SuppressLint("all")
    private fun verifyClassesAvailable() {
        AppLovinSdk.VERSION
        AppLovinCommunicator.g
        AppLovinCommunicatorMessage.b
    }

    override fun subscribe(): CXResult<Unit> {
        val appLovinCommunicator = try {
            // Running this before touching the communicator turns a missing AppLovin SDK into a
            // caught Throwable and a Failure result.
            verifyClassesAvailable()
            communicator
        } catch (e: Throwable) {
            // Returns from subscribe() directly, so nothing is registered when the SDK is
            // unavailable.
            return CXResult.Failure(e.toCloudXError())
        }
        if (_callback == null) {
            // Ensure we are only registering once
            createCallback().also {
                _callback = it
                // Don't handle when error in subscribe
                appLovinCommunicator.subscribe(it, MAX_REVENUE_EVENTS)
            }
        }
        // Also returned when a subscriber was already registered.
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            val cb = _callback
            if (cb != null) {
                // If this throws, the catch returns a Failure and _callback keeps its value, so
                // the subscriber is still treated as registered.
                communicator.unsubscribe(cb, MAX_REVENUE_EVENTS)
            }
            // Cleared even when nothing was registered, so calling this repeatedly just succeeds.
            _callback = null
            Unit.toSuccess()
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }
}
