/*
 * Exposes the SDK to Unity as a flat set of static entry points, each forwarding its arguments to
 * JniBridge and returning that call's result. Calls that need a screen read
 * UnityPlayer.currentActivity at the moment of the call, because the getter has no backing field,
 * so a recreated Unity activity is picked up without being cached. Every ad format is addressed by
 * an ad unit id string, and the per-unit setters for custom data, placement and extra parameters
 * use the same key as that unit's create, load, show and destroy calls. Only reportRevenueData
 * adds logging, and only showMediationDebugger handles a missing activity itself.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import androidx.annotation.Keep
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger

@Keep
object UnityBridge {
    /**
     * Used only by reportRevenueData in this object.
     */
    private val logger = CXLogger.forComponent("UnityBridge")

    // Platform type on purpose: may be null, checked only where a non-null Activity is required
    private val activity
        get() = UnityPlayer.currentActivity

    // region: Configuration

    @JvmStatic fun setDoNotSellState(state: Int) = JniBridge.setDoNotSellState(state)
    /**
     * The state Ints pass through unchanged, so their meaning is whatever JniBridge gives them.
     */
    @JvmStatic fun setHasUserConsentState(state: Int) = JniBridge.setHasUserConsentState(state)
    @JvmStatic fun setAppKeyValue(key: String, value: String) = JniBridge.setAppKeyValue(key, value)
    @JvmStatic fun setUserKeyValue(key: String, value: String) = JniBridge.setUserKeyValue(key, value)
    @JvmStatic fun clearAllKeyValues() = JniBridge.clearAllKeyValues()
    @JvmStatic fun setHashedUserId(hashedUserId: String) = JniBridge.setHashedUserId(hashedUserId)
    /**
     * The level arrives as a name string and is passed on unparsed, which keeps this JNI signature
     * to plain strings.
     */
    @JvmStatic fun setMinLogLevel(logLevelName: String) = JniBridge.setMinLogLevel(logLevelName)

    // endregion: Configuration

    // region: SDK Lifecycle

    @JvmStatic
    fun initialize(appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) =
        JniBridge.initialize(activity, appKey, pluginVersion, listener)

    /**
     * isInitialized and version are Kotlin properties on JniBridge, wrapped as methods here so
     * Unity can call them like every other entry point.
     */
    @JvmStatic fun isInitialized(): Boolean = JniBridge.isInitialized
    @JvmStatic fun getVersion(): String = JniBridge.version
    /**
     * Logs the raw JSON before the call and JniBridge's Boolean after it, at info level, so a
     * false result can be matched to the payload that caused it. The result is returned unchanged.
     */
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        val result = JniBridge.reportRevenueData(revenueDataJson)
        logger.i("reportRevenueData: JniBridge returned $result")
        return result
    }

    /**
     * Resolves the current activity once and hands it to the internal overload.
     */
    @JvmStatic fun showMediationDebugger(): Boolean = showMediationDebugger(activity)

    /**
     * Returns false without calling JniBridge when the activity is null, for example before Unity
     * has a current activity. Otherwise it returns JniBridge's result. Being internal, it stays
     * off the Unity-facing surface while module code can still pass an activity directly.
     */
    internal fun showMediationDebugger(activity: Activity?): Boolean {
        return if (activity != null) {
            JniBridge.showMediationDebugger(activity)
        } else {
            false
        }
    }

    /**
     * The bids travel as one JSON string, alongside a single listener.
     */
    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) =
        JniBridge.arbiter(bidsJson, listener)

    // endregion: SDK Lifecycle

    // region: Banner Ad

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) =
        JniBridge.setBannerCustomData(adUnitId, customData)

    /**
     * The json argument is nullable, so Unity can pass null for a key; JniBridge decides what null
     * means.
     */
    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setBannerExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) =
        JniBridge.setBannerPlacement(adUnitId, placement)

    /**
     * The position string and a possibly null activity are forwarded as is, with no null check in
     * this object.
     */
    @JvmStatic
    fun createHorizontalBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.createHorizontalBanner(activity, adUnitId, position, listener, revenueListener)

    /**
     * After creation, these calls need only the ad unit id and never touch the activity.
     */
    @JvmStatic fun loadBanner(adUnitId: String) = JniBridge.loadBanner(adUnitId)
    @JvmStatic fun showBanner(adUnitId: String) = JniBridge.showBanner(adUnitId)
    @JvmStatic fun hideBanner(adUnitId: String) = JniBridge.hideBanner(adUnitId)
    @JvmStatic fun destroyBanner(adUnitId: String) = JniBridge.destroyBanner(adUnitId)
    @JvmStatic fun startBannerAutoRefresh(adUnitId: String) = JniBridge.startBannerAutoRefresh(adUnitId)
    @JvmStatic fun stopBannerAutoRefresh(adUnitId: String) = JniBridge.stopBannerAutoRefresh(adUnitId)

    // endregion: Banner Ad

    // region: MREC Ad

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) =
        JniBridge.setMrecCustomData(adUnitId, customData)

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setMrecExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) =
        JniBridge.setMrecPlacement(adUnitId, placement)

    /**
     * Mirrors createHorizontalBanner, with the same listener pair and the same activity handling.
     */
    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.createMrec(activity, adUnitId, position, listener, revenueListener)

    @JvmStatic fun loadMrec(adUnitId: String) = JniBridge.loadMrec(adUnitId)
    @JvmStatic fun showMrec(adUnitId: String) = JniBridge.showMrec(adUnitId)
    @JvmStatic fun hideMrec(adUnitId: String) = JniBridge.hideMrec(adUnitId)
    @JvmStatic fun destroyMrec(adUnitId: String) = JniBridge.destroyMrec(adUnitId)
    @JvmStatic fun startMrecAutoRefresh(adUnitId: String) = JniBridge.startMrecAutoRefresh(adUnitId)
    @JvmStatic fun stopMrecAutoRefresh(adUnitId: String) = JniBridge.stopMrecAutoRefresh(adUnitId)

    // endregion: MREC Ad

    // region: Vertical Banner Ad

    @JvmStatic
    fun createVerticalBanner(
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.createVerticalBanner(
        activity,
        adUnitId,
        verticalPosition,
        listener,
        revenueListener
    )

    // endregion: Vertical Banner Ad

    // region: Interstitial Ad

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setInterstitialExtraParameterJson(adUnitId, key, json)

    /**
     * The activity is the one current at load time, which can differ from the one read later in
     * showInterstitial.
     */
    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.loadInterstitial(activity, adUnitId, listener, revenueListener)

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean =
        JniBridge.isInterstitialReady(adUnitId)

    /**
     * Unity passes customData before placement, but JniBridge takes placement first, and this swap
     * maps them correctly. Both are String?, so reordering either list would still compile and
     * silently mix the values up.
     */
    @JvmStatic
    fun showInterstitial(adUnitId: String, customData: String?, placement: String?) =
        JniBridge.showInterstitial(activity, adUnitId, placement, customData)

    @JvmStatic fun destroyInterstitial(adUnitId: String) = JniBridge.destroyInterstitial(adUnitId)
    /**
     * Takes no ad unit id, unlike destroyInterstitial.
     */
    @JvmStatic fun destroyAllInterstitials() = JniBridge.destroyAllInterstitials()

    // endregion: Interstitial Ad

    // region: Rewarded Ad

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setRewardedExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.loadRewarded(activity, adUnitId, listener, revenueListener)

    @JvmStatic fun isRewardedReady(adUnitId: String): Boolean = JniBridge.isRewardedReady(adUnitId)

    /**
     * The same customData and placement swap as in showInterstitial.
     */
    @JvmStatic
    fun showRewarded(adUnitId: String, customData: String?, placement: String?) =
        JniBridge.showRewarded(activity, adUnitId, placement, customData)

    @JvmStatic fun destroyRewarded(adUnitId: String) = JniBridge.destroyRewarded(adUnitId)
    @JvmStatic fun destroyAllRewarded() = JniBridge.destroyAllRewarded()

    // endregion: Rewarded Ad

    // region: App Open Ad

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setAppOpenExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun loadAppOpen(
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.loadAppOpen(activity, adUnitId, listener, revenueListener)

    @JvmStatic fun isAppOpenReady(adUnitId: String): Boolean = JniBridge.isAppOpenReady(adUnitId)

    /**
     * The same customData and placement swap as in showInterstitial.
     */
    @JvmStatic
    fun showAppOpen(adUnitId: String, customData: String?, placement: String?) =
        JniBridge.showAppOpen(activity, adUnitId, placement, customData)

    @JvmStatic fun destroyAppOpen(adUnitId: String) = JniBridge.destroyAppOpen(adUnitId)
    @JvmStatic fun destroyAllAppOpens() = JniBridge.destroyAllAppOpens()

    // endregion: App Open Ad
}
