/*
 * Exposes the CloudX SDK to native callers as static methods. Most calls are queued as coroutines
 * on a main-thread scope, so the caller returns before the SDK is reached. The readiness checks,
 * version, isInitialized, showMediationDebugger and reportRevenueData run on the calling thread
 * and return at once. Banners and MRECs go to two ad view managers keyed by ad unit ID, while
 * interstitial, app open and rewarded ads are kept in synchronized maps keyed by ad unit ID.
 * Extras set for a fullscreen unit before its first load wait in pending maps until load creates
 * the ad, and a show, ready check or per-unit destroy finds an ad only after a load for that unit
 * has run.
 */
package io.cloudx.sdk.jni_bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser
import java.util.Collections
import kotlinx.coroutines.Dispatchers

/**
 * Launches block in this scope and drops the returned Job, so the call's value is Unit.
 */
private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
) {
    launch(context = context, start = start, block = block)
}

/**
 * JNI bridge exposing CloudX SDK functionality to native code.
 */
@Keep
object JniBridge {

    // region Scope / Logger

    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    private val logger = CXLogger.forComponent("JniBridge")

    // endregion

    // region Helpers

    private inline fun applyExtraParameterJson(
        name: String,
        key: String,
        json: String?,
        crossinline apply: (Any?) -> Unit,
    ) {
        // A null json skips decoding and hands null straight to apply.
        if (json == null) {
            apply(null)
            return
        }

        // Only a decoded Value reaches apply. On Invalid, apply is never invoked, so the target
        // keeps whatever it held for that key and only a warning is logged.
        when (val decoded = ExtraParameterJson.decode(json)) {
            is ExtraParameterJson.Result.Value -> apply(decoded.value)

            ExtraParameterJson.Result.Invalid -> logger.w("$name: ignoring malformed JSON for key=$key")
        }
    }

    // endregion

    // region Fullscreen Ad Management

    // Fullscreen ads tracked by ad unit ID. Extra parameters set before an ad exists are kept
    // in the pending maps and applied to the ad when it is created.
    internal val interstitials = Collections.synchronizedMap(LinkedHashMap<String, CloudXInterstitialAd>())
    internal val appOpens = Collections.synchronizedMap(LinkedHashMap<String, CloudXAppOpenAd>())
    internal val rewardedAds = Collections.synchronizedMap(LinkedHashMap<String, CloudXRewardedAd>())

    /**
     * Each pending map goes from ad unit ID to that unit's key-to-value extras. An entry lasts
     * only until the unit's ad is created or destroyed, or until its last key is cleared.
     */
    internal val pendingInterstitialExtraParameters = Collections.synchronizedMap(LinkedHashMap<String, MutableMap<String, Any?>>())
    internal val pendingAppOpenExtraParameters = Collections.synchronizedMap(LinkedHashMap<String, MutableMap<String, Any?>>())
    internal val pendingRewardedExtraParameters = Collections.synchronizedMap(LinkedHashMap<String, MutableMap<String, Any?>>())

    /**
     * Drains and applies the unit's pending extras on the new ad before storing it, so later
     * extra-parameter calls find the ad in the map and write to it directly. Example: pending {"a"
     * to 1} for unit U becomes setExtraParameter("a", 1) on the new ad, and U is left with no
     * pending entry.
     */
    private fun createAndStoreInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        val ad = CloudX.createInterstitial(context, adUnitId)
        pendingInterstitialExtraParameters
            .remove(adUnitId)
            ?.forEach { (key, value) -> ad.setExtraParameter(key, value) }
        interstitials[adUnitId] = ad
        return ad
    }

    /**
     * Same steps as createAndStoreInterstitial, using the app open maps.
     */
    private fun createAndStoreAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        logger.i("createAndStoreAppOpen(adUnitId=$adUnitId)")
        val ad = CloudX.createAppOpen(context, adUnitId)
        pendingAppOpenExtraParameters
            .remove(adUnitId)
            ?.forEach { (key, value) -> ad.setExtraParameter(key, value) }
        appOpens[adUnitId] = ad
        return ad
    }

    /**
     * Same steps as createAndStoreInterstitial, using the rewarded maps.
     */
    private fun createAndStoreRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        val ad = CloudX.createRewarded(context, adUnitId)
        pendingRewardedExtraParameters
            .remove(adUnitId)
            ?.forEach { (key, value) -> ad.setExtraParameter(key, value) }
        rewardedAds[adUnitId] = ad
        return ad
    }

    // endregion

    // region SDK Initialization

    @JvmStatic
    fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener
    ) {
        // The configuration is built inside the queued coroutine, and the plugin version is set
        // only when one is passed. This method returns before the coroutine runs, so anything the
        // native side learns about the result must come through listener.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")
            val configBuilder = CloudXInitializationConfiguration.builder(appKey)

            pluginVersion?.let { configBuilder.setPluginVersion(it) }

            val config = configBuilder.build()
            CloudX.initialize(context, config, listener)
        }
    }

    @JvmStatic
    val version: String get() = CloudX.getVersion()

    /**
     * Evaluated on the calling thread at each access, so the queued initialize call may not have
     * run yet when this is read.
     */
    @JvmStatic
    val isInitialized: Boolean get() = CloudX.isInitialized()

    /**
     * Runs directly on the calling thread rather than through the scope.
     */
    @JvmStatic
    fun showMediationDebugger(context: Context) = CloudX.showMediationDebugger(context)

    // endregion

    // region Privacy

    // Maps -1 / 0 / 1 to null / false / true; any other value is logged and treated as null.
    internal fun toPrivacyFlag(methodName: String, decoded: Int): Boolean? =
        when (decoded) {
            1 -> true
            0 -> false
            -1 -> null
            else -> {
                // Example: 2 logs an error and the setter receives null, the same result as -1.
                logger.e("$methodName: Invalid privacy state: $decoded")
                null
            }
        }

    /**
     * The Int goes through toPrivacyFlag, so -1 passes null to the SDK and 1 passes true.
     */
    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.launch {
            val doNotSell = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$doNotSell)")
            CloudX.setDoNotSell(doNotSell)
        }
    }

    /**
     * Uses the same mapping as setDoNotSellState; for example, 0 reaches CloudX.setHasUserConsent
     * as false.
     */
    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.launch {
            val hasUserConsent = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$hasUserConsent)")
            CloudX.setHasUserConsent(hasUserConsent)
        }
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    /**
     * Key and value are forwarded unchanged, and both appear in the info log.
     */
    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    // endregion

    // region Log Level

    /**
     * Sets the minimum log level for CloudX SDK operations.
     * @param logLevelName Name of the log level, matched case-insensitively.
     */
    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            // An unknown name finds no entry, logs an error and makes no SDK call, so the current
            // minimum level stays in place.
            val level = CloudXLogLevel.entries.firstOrNull { it.name.equals(logLevelName, ignoreCase = true) }
            if (level != null) {
                CloudX.setMinLogLevel(level)
            } else {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
            }
        }
    }

    // endregion

    // region Banner

    private val bannerManager by lazy { JniAdViewManager(isMrec = false) }

    /**
     * Creates a horizontal banner ad view.
     *
     * @param activity The host activity.
     * @param adUnitId The ad unit ID.
     * @param position The position name.
     * @param listener AdView listener.
     * @param revenueListener Revenue listener.
     */
    @JvmStatic
    fun createHorizontalBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // The position string is forwarded unparsed. The banner manager is built on first use, and
        // the later banner calls reach this view by adUnitId alone.
        scope.launch {
            logger.i("createHorizontalBanner(adUnitId=$adUnitId, position=$position)")
            bannerManager.createHorizontalAdView(
                activity,
                adUnitId,
                position,
                listener,
                revenueListener,
            )
        }
    }

    /**
     * Creates a vertical banner ad view.
     *
     * @param activity The host activity.
     * @param adUnitId The ad unit ID.
     * @param verticalPosition The vertical position name.
     * @param listener AdView listener.
     * @param revenueListener Revenue listener.
     */
    @JvmStatic
    fun createVerticalBanner(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Uses the same bannerManager as createHorizontalBanner, so the load, show, hide, destroy
        // and refresh calls below serve both banner kinds.
        scope.launch {
            logger.i("createVerticalBanner(adUnitId=$adUnitId, verticalPosition=$verticalPosition)")
            bannerManager.createVerticalAdView(
                activity,
                adUnitId,
                verticalPosition,
                listener,
                revenueListener,
            )
        }
    }

    /**
     * Like the banner calls after it, this only forwards adUnitId to the manager inside a queued
     * coroutine, so nothing is returned to the caller.
     */
    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            bannerManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    // Banner extras: custom data, placement, extra parameters.
    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    // Decodes the JSON value and forwards it to the banner manager; a null json clears the key,
    // malformed JSON is logged and ignored.
    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                bannerManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            // Unlike the fullscreen setters, banner extras have no pending map here: every decoded
            // value goes to the manager whether or not the view exists yet.
            when (val decoded = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = decoded.value
                    bannerManager.setExtraParameter(adUnitId, key, value)
                }
                ExtraParameterJson.Result.Invalid ->
                    logger.w("setBannerExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    // endregion

    // region Inline / MREC

    // MREC operations mirror the banner ones against a separate manager.
    @JvmStatic
    fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // MREC views are created only in the horizontal form, through the manager built with
        // isMrec = true; the position is forwarded unparsed.
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            mrecManager.createHorizontalAdView(
                activity,
                adUnitId,
                position,
                listener,
                revenueListener,
            )
        }
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    // MREC extras: custom data, placement, extra parameters.
    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    /**
     * Decodes the value the same way as setBannerExtraParameterJson, but sends it to mrecManager.
     */
    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                mrecManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            when (val decoded = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = decoded.value
                    mrecManager.setExtraParameter(adUnitId, key, value)
                }
                ExtraParameterJson.Result.Invalid ->
                    logger.w("setMrecExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    // endregion

    // region Interstitials / App Open / Rewarded

    @JvmStatic
    fun loadInterstitial(context: Context, adUnitId: String, listener: CloudXInterstitialListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // Reuses the unit's tracked ad or creates one, which also applies any pending extras.
            // On every load the listeners are replaced, so the latest pair passed in is the one
            // set on the ad.
            val ad = interstitials[adUnitId] ?: createAndStoreInterstitial(context, adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            // Both listeners are assigned before load() so they are already in place when the load
            // starts.
            ad.load()
        }
    }

    /**
     * Runs on the calling thread without the scope, so it sees the map as it is right now. A
     * loadInterstitial that is still queued has not yet created the ad, and this returns false.
     */
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        val ad = interstitials[adUnitId]
        if (ad == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady
    }

    @JvmStatic
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // Showing never creates an ad; without an earlier load for this unit, the call logs a
            // warning and does nothing.
            val ad = interstitials[adUnitId]
            if (ad == null) {
                logger.w("showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. Ensure loadInterstitial completes successfully before calling showInterstitial.")
                return@launch
            }
            ad.show(activity = activity, placement = placement, customData = customData)
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Pending extras are dropped first, so a later load for the unit starts with none. The
            // warning is logged only when remove finds no tracked ad.
            pendingInterstitialExtraParameters.remove(adUnitId)
            interstitials.remove(adUnitId)?.destroy() ?: logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
        }
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")
            // Destroys every tracked ad before clearing the map, then discards all pending extras,
            // including those of units never loaded.
            interstitials.values.forEach { it.destroy() }
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }

    @JvmStatic
    fun loadAppOpen(context: Context, adUnitId: String, listener: CloudXAppOpenListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadAppOpen(adUnitId=$adUnitId)")
            // Same flow as loadInterstitial: reuse or create, replace both listeners, then load.
            val ad = appOpens[adUnitId] ?: createAndStoreAppOpen(context, adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load() // Call CloudX load method
        }
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        logger.i("isAppOpenReady(adUnitId=$adUnitId)")
        // Reads the map on the calling thread, so it returns false until a queued loadAppOpen for
        // this unit has run.
        val ad = appOpens[adUnitId]
        if (ad == null) {
            logger.w("isAppOpenReady called but no tracked app open ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady
    }

    @JvmStatic
    fun showAppOpen(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showAppOpen(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // No ad is created here; a unit that was never loaded only gets a warning.
            val ad = appOpens[adUnitId]
            if (ad == null) {
                logger.w("showAppOpen failed: no tracked app open ad exists for adUnitId=$adUnitId. Ensure loadAppOpen completes successfully before calling showAppOpen.")
                return@launch
            }
            ad.show(activity = activity, placement = placement, customData = customData)
        }
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        scope.launch {
            logger.i("destroyAppOpen(adUnitId=$adUnitId)")
            // Same steps as destroyInterstitial, over appOpens and the app open pending map.
            pendingAppOpenExtraParameters.remove(adUnitId)
            appOpens.remove(adUnitId)?.destroy() ?: logger.w("destroyAppOpen called but no tracked app open ad exists for adUnitId: $adUnitId")
        }
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        scope.launch {
            logger.i("destroyAllAppOpens()")
            // Destroys all tracked app open ads, then clears both the ad map and the pending
            // extras.
            appOpens.values.forEach { it.destroy() }
            appOpens.clear()
            pendingAppOpenExtraParameters.clear()
        }
    }

    @JvmStatic
    fun loadRewarded(context: Context, adUnitId: String, listener: CloudXRewardedListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // Same flow as loadInterstitial, over rewardedAds and the rewarded pending map.
            val ad = rewardedAds[adUnitId] ?: createAndStoreRewarded(context, adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        // Reads the map on the calling thread, so it returns false until a queued loadRewarded for
        // this unit has run.
        val ad = rewardedAds[adUnitId]
        if (ad == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady
    }

    @JvmStatic
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // No ad is created here; a unit that was never loaded only gets a warning.
            val ad = rewardedAds[adUnitId]
            if (ad == null) {
                logger.w("showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. Ensure loadRewarded completes successfully before calling showRewarded.")
                return@launch
            }
            ad.show(activity = activity, placement = placement, customData = customData)
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // Same steps as destroyInterstitial, over rewardedAds and the rewarded pending map.
            pendingRewardedExtraParameters.remove(adUnitId)
            rewardedAds.remove(adUnitId)?.destroy() ?: logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
        }
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")
            // Destroys all tracked rewarded ads, then clears both the ad map and the pending
            // extras.
            rewardedAds.values.forEach { it.destroy() }
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }

    // region set*ExtraParameterJson
    // A tracked ad receives the value directly. Otherwise the value is kept in the pending map
    // for the ad unit and applied when the ad is created; a null value removes the key and
    // drops the ad unit's pending map once it is empty. Malformed JSON is logged and ignored.
    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                val ad = interstitials[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    // Removes the key and then drops the unit's map if that left it empty. For
                    // example, a pending map holding only "a" loses its whole entry once "a" is
                    // cleared.
                    pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                    val p = pendingInterstitialExtraParameters[adUnitId]
                    if (p != null && p.isEmpty()) {
                        pendingInterstitialExtraParameters.remove(adUnitId)
                    }
                }
            } else {
                // The lambda runs only for a decoded Value. The ad is looked up inside the
                // coroutine, so an ad created by an earlier queued load receives the value
                // directly.
                applyExtraParameterJson("setInterstitialExtraParameterJson", key, json) { value ->
                    val ad = interstitials[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        // getOrPut creates the unit's map with its first pending value, and a
                        // repeated key overwrites the earlier value.
                        pendingInterstitialExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                        val p = pendingInterstitialExtraParameters[adUnitId]
                        if (p != null && p.isEmpty()) {
                            pendingInterstitialExtraParameters.remove(adUnitId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same branches as setInterstitialExtraParameterJson, over appOpens and the app open pending
     * map.
     */
    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setAppOpenExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                val ad = appOpens[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                    val p = pendingAppOpenExtraParameters[adUnitId]
                    if (p != null && p.isEmpty()) {
                        pendingAppOpenExtraParameters.remove(adUnitId)
                    }
                }
            } else {
                applyExtraParameterJson("setAppOpenExtraParameterJson", key, json) { value ->
                    val ad = appOpens[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingAppOpenExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                        val p = pendingAppOpenExtraParameters[adUnitId]
                        if (p != null && p.isEmpty()) {
                            pendingAppOpenExtraParameters.remove(adUnitId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same branches as setInterstitialExtraParameterJson, over rewardedAds and the rewarded
     * pending map.
     */
    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                val ad = rewardedAds[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    pendingRewardedExtraParameters[adUnitId]?.remove(key)
                    val p = pendingRewardedExtraParameters[adUnitId]
                    if (p != null && p.isEmpty()) {
                        pendingRewardedExtraParameters.remove(adUnitId)
                    }
                }
            } else {
                applyExtraParameterJson("setRewardedExtraParameterJson", key, json) { value ->
                    val ad = rewardedAds[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingRewardedExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingRewardedExtraParameters[adUnitId]?.remove(key)
                        val p = pendingRewardedExtraParameters[adUnitId]
                        if (p != null && p.isEmpty()) {
                            pendingRewardedExtraParameters.remove(adUnitId)
                        }
                    }
                }
            }
        }
    }

    // endregion

    // endregion

    // region Multi-format arbiter + reporting
    private val mrecManager by lazy { JniAdViewManager(isMrec = true) }

    /**
     * Fallback passed to the listener when no bids parse or the SDK call throws; it carries no bid
     * ID, platform NONE and no extras.
     */
    private val NONE_ARBITER_RESULT = object : CloudXArbiterResult {
        override val bidId = null
        override val id = ""
        override val platform = CloudXArbiterPlatform.NONE
        override val platformName = CloudXArbiterPlatform.NONE.name
        override val extras: Map<String, String> = emptyMap()
    }

    /**
     * Runs the bid arbiter on a JSON-encoded list of bids. If no valid bids are parsed or
     * the SDK call fails, [listener] receives a NONE result.
     */
    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        scope.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")
            val bids = ArbiterBidJsonParser.parse(bidsJson)
            // An empty bid list completes the listener at once and never calls CloudX.arbiter.
            if (bids.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }
            // runCatching covers only exceptions thrown while building the configuration or inside
            // the CloudX.arbiter call itself. A result the SDK delivers later goes to listener
            // without passing back through this code.
            runCatching {
                CloudX.arbiter(
                    CloudXArbiterConfiguration.builder(bids).build(),
                    listener,
                )
            }.onFailure { throwable ->
                logger.e("arbiter: SDK call failed: ${throwable.message}")
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    /**
     * Forwards JSON-encoded revenue data to the SDK.
     * Returns whether the SDK accepted the report; false if the JSON cannot be parsed
     * or the SDK call fails.
     */
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        // Runs on the calling thread so it can return a value; a null from the parser returns
        // false without calling the SDK.
        val data = RevenueDataJsonParser.parse(revenueDataJson) ?: return false
        // Only Exception is caught, and the SDK's Boolean is passed through unchanged.
        return try {
            val accepted = CloudX.reportRevenueData(data)
            logger.i("reportRevenueData: native SDK returned $accepted")
            accepted
        } catch (cause: Exception) {
            logger.e("reportRevenueData: SDK call failed: ${cause.message}")
            false
        }
    }

    // endregion
}
