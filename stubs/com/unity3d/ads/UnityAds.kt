// Stand-in for the Unity Ads SDK (com.unity3d.ads): the members the CloudX Unity Ads adapter calls.
// Initialization needs a game id; ads load from the bid markup the adapter hands in (the ad server's
// JSON: network, placementId, format) and report to the listener they are given.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.unity3d.services.core.properties.ClientProperties
import org.json.JSONObject
import java.util.UUID

/** The SDK's entry point: initialization, bid tokens and privacy flags. */
object UnityAds {
    @JvmStatic
    @Volatile
    var isInitialized: Boolean = false
        private set

    @Volatile
    internal var gameId: String? = null
    /** The bid id of every bid markup an ad was given to load, in order. */
    internal val loadedBids: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile
    internal var userConsent: Boolean? = null
    @Volatile
    internal var userOptOut: Boolean? = null

    @JvmStatic
    fun getVersion(): String = "4.21.0"

    /** Starts the SDK; the listener gets null on success or the error. */
    @JvmStatic
    fun initialize(config: InitializationConfiguration, listener: (UnityAdsError?) -> Unit) {
        // Only a blank game id is checked, and the SDK is marked ready straight away. The
        // configuration's test mode and mediation info are never read, whereas the Unity Ads SDK
        // serves only test ads when test mode is on.
        if (config.gameId.isBlank()) {
            post { listener(UnityAdsError(52001, "Game id is empty")) }
            return
        }
        gameId = config.gameId
        isInitialized = true
        post { listener(null) }
    }

    /** A bid token for the format; null until the SDK is initialized. */
    @JvmStatic
    fun getToken(config: TokenConfiguration, listener: (String?) -> Unit) {
        val token = if (isInitialized) "unity:${config.adFormat.name.lowercase()}:${UUID.randomUUID()}" else null
        post { listener(token) }
    }

    @JvmStatic
    fun setUserConsent(consent: Boolean) { userConsent = consent }

    @JvmStatic
    fun setUserOptOut(optOut: Boolean) { userOptOut = optOut }

    internal fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    /** The placement the markup names, or the load error. */
    internal fun check(placementId: String, adm: String?, format: String): UnityAdsError? {
        if (!isInitialized) return UnityAdsError(52101, "Unity Ads is not initialized")
        if (ClientProperties.getApplicationContext() == null) return UnityAdsError(52003, "No application context")
        val markup = try {
            JSONObject(adm ?: return UnityAdsError(52104, "No ad markup"))
        } catch (e: Exception) {
            return UnityAdsError(52104, "Ad markup is not readable: ${e.message}")
        }
        if (markup.optString("placementId") != placementId) {
            return UnityAdsError(52100, "No fill: markup is for placement '${markup.optString("placementId")}'")
        }
        val served = markup.optString("format")
        // An app-open request is served with an interstitial: the SDK has no app-open format.
        if (served.isNotEmpty() && served != format && !(format == "banner" && served == "mrec") &&
            !(format == "interstitial" && served == "appopen")) {
            return UnityAdsError(52102, "Markup is a $served ad, not $format")
        }
        loadedBids += markup.optString("bidId")
        return null
    }
}

/** A load or show failure: Unity's numeric [code] and a [message]. */
class UnityAdsError(val code: Int, val message: String)

data class MediationInfo(val mediatorName: String, val mediatorVersion: String, val adapterVersion: String)

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, UNSPECIFIED }

enum class ShowFinishState { COMPLETED, SKIPPED }

class InitializationConfiguration private constructor(val gameId: String, val testMode: Boolean, val mediationInfo: MediationInfo?) {
    class Builder(private val gameId: String) {
        private var testMode = false
        private var mediationInfo: MediationInfo? = null
        fun withTestMode(testMode: Boolean) = apply { this.testMode = testMode }
        fun withMediationInfo(info: MediationInfo) = apply { mediationInfo = info }
        fun build() = InitializationConfiguration(gameId, testMode, mediationInfo)
    }
}

class TokenConfiguration private constructor(val adFormat: AdFormat, val mediationInfo: MediationInfo?) {
    class Builder(private val adFormat: AdFormat) {
        private var mediationInfo: MediationInfo? = null
        fun withMediationInfo(info: MediationInfo) = apply { mediationInfo = info }
        fun build() = TokenConfiguration(adFormat, mediationInfo)
    }
}

class LoadConfiguration private constructor(val placementId: String, val adMarkup: String?, val mediationInfo: MediationInfo?) {
    class Builder(private val placementId: String) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null
        fun withAdMarkup(adm: String) = apply { adMarkup = adm }
        fun withMediationInfo(info: MediationInfo) = apply { mediationInfo = info }
        fun build() = LoadConfiguration(placementId, adMarkup, mediationInfo)
    }
}

class ShowConfiguration private constructor() {
    class Builder {
        fun build() = ShowConfiguration()
    }
}

/** The load outcome: the ad, or the error. */
interface LoadListener<T> {
    fun onAdLoaded(unityAd: T?, error: UnityAdsError?)
}

interface InterstitialShowListener {
    fun onStarted(unityAd: InterstitialAd)
    fun onFailed(unityAd: InterstitialAd, error: UnityAdsError)
    fun onClicked(unityAd: InterstitialAd)
    fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState)
}

interface RewardedShowListener {
    fun onStarted(unityAd: RewardedAd)
    fun onFailed(unityAd: RewardedAd, error: UnityAdsError)
    fun onClicked(unityAd: RewardedAd)
    fun onRewarded(rewardedAd: RewardedAd)
    fun onCompleted(unityAd: RewardedAd, state: ShowFinishState)
}

/** A full-screen ad: shown once; playback starts, then completes. */
class InterstitialAd private constructor(val placementId: String) {
    var onAdExpired: (() -> Unit)? = null
    private var shown = false

    fun show(activity: Activity, showConfiguration: ShowConfiguration, showListener: InterstitialShowListener) {
        if (shown || activity.isFinishing) {
            UnityAds.post { showListener.onFailed(this, UnityAdsError(52107, if (shown) "Ad already shown" else "Activity is finishing")) }
            return
        }
        shown = true
        // No ad is displayed here: on the next main-looper turn the listener gets onStarted and
        // then onCompleted with COMPLETED. The Unity Ads SDK instead opens its own full-screen ad
        // and reports completion, or a skip, only when the viewer finishes or leaves it.
        UnityAds.post {
            showListener.onStarted(this)
            showListener.onCompleted(this, ShowFinishState.COMPLETED)
        }
    }

    companion object {
        @JvmStatic
        fun load(configuration: LoadConfiguration, listener: LoadListener<InterstitialAd>) {
            val error = UnityAds.check(configuration.placementId, configuration.adMarkup, "interstitial")
            UnityAds.post { if (error != null) listener.onAdLoaded(null, error) else listener.onAdLoaded(InterstitialAd(configuration.placementId), null) }
        }
    }
}

/** A rewarded ad: shown once; playback starts, grants the reward, then completes. */
class RewardedAd private constructor(val placementId: String) {
    var onAdExpired: (() -> Unit)? = null
    private var shown = false

    fun show(activity: Activity, showConfiguration: ShowConfiguration, showListener: RewardedShowListener) {
        if (shown || activity.isFinishing) {
            UnityAds.post { showListener.onFailed(this, UnityAdsError(52107, if (shown) "Ad already shown" else "Activity is finishing")) }
            return
        }
        shown = true
        // As with the interstitial, nothing is played: start, reward and completion arrive back to
        // back on one main-looper turn. The Unity Ads SDK grants the reward only after the viewer
        // watches the ad through.
        UnityAds.post {
            showListener.onStarted(this)
            showListener.onRewarded(this)
            showListener.onCompleted(this, ShowFinishState.COMPLETED)
        }
    }

    companion object {
        @JvmStatic
        fun load(configuration: LoadConfiguration, listener: LoadListener<RewardedAd>) {
            val error = UnityAds.check(configuration.placementId, configuration.adMarkup, "rewarded")
            UnityAds.post { if (error != null) listener.onAdLoaded(null, error) else listener.onAdLoaded(RewardedAd(configuration.placementId), null) }
        }
    }
}

class BannerSize(val width: Int, val height: Int)

interface BannerShowListener {
    fun onImpression(bannerAd: BannerAd)
    fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError)
    fun onClicked(bannerAd: BannerAd)
}

class BannerConfiguration private constructor(
    val placementId: String,
    val bannerSize: BannerSize,
    val showListener: BannerShowListener,
    val adMarkup: String?,
    val mediationInfo: MediationInfo?,
) {
    class Builder(private val placementId: String, private val bannerSize: BannerSize, private val showListener: BannerShowListener) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null
        fun withAdMarkup(adm: String) = apply { adMarkup = adm }
        fun withMediationInfo(info: MediationInfo) = apply { mediationInfo = info }
        fun build() = BannerConfiguration(placementId, bannerSize, showListener, adMarkup, mediationInfo)
    }
}

/** A banner: its [view] reports the impression once attached to a window; a click reports a click. */
class BannerAd private constructor(val view: View, val placementId: String) {
    var onAdExpired: (() -> Unit)? = null

    companion object {
        @JvmStatic
        fun load(configuration: BannerConfiguration, listener: LoadListener<BannerAd>) {
            val error = UnityAds.check(configuration.placementId, configuration.adMarkup, "banner")
            val context = ClientProperties.getApplicationContext()
            UnityAds.post {
                if (error != null || context == null) {
                    listener.onAdLoaded(null, error ?: UnityAdsError(52003, "No application context"))
                    return@post
                }
                val size = configuration.bannerSize
                val density = context.resources.displayMetrics.density
                // An empty FrameLayout stands in for the banner, sized in pixels from the dp size
                // (320x50 at density 2 gives 640x100). Unlike the Unity Ads SDK, it renders no
                // creative.
                val view = FrameLayout(context)
                view.layoutParams = FrameLayout.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
                val ad = BannerAd(view, configuration.placementId)
                view.setOnClickListener { configuration.showListener.onClicked(ad) }
                view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.removeOnAttachStateChangeListener(this)
                        configuration.showListener.onImpression(ad)
                    }
                    override fun onViewDetachedFromWindow(v: View) {}
                })
                listener.onAdLoaded(ad, null)
            }
        }
    }
}
