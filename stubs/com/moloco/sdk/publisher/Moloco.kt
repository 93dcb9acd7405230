// Stand-in for the Moloco SDK's publisher API (com.moloco.sdk.publisher): the members the CloudX
// Moloco adapter calls. Initialization needs an app key; ads load from the bid response the adapter
// hands in (the ad server's JSON: network, placementId, format; a native ad's texts and image URLs)
// and report to the listeners given.
package com.moloco.sdk.publisher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONObject
import java.util.UUID

/** Who mediates the ads, as the adapter reports it. */
data class MediationInfo(val name: String)

class MolocoInitParams(val appContext: Context, val appKey: String, val mediationInfo: MediationInfo)

class MolocoInitStatus(val initialization: Initialization, val description: String)

enum class Initialization { SUCCESS, FAILURE }

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

fun interface MolocoBidTokenListener {
    fun onBidTokenResult(bidToken: String, errorType: MolocoAdError.ErrorType?)
}

/** The SDK's entry point: start-up, bid tokens and ad creation. */
object Moloco {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun isInitialized(): Boolean = appContext != null

    @JvmStatic
    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener?) {
        // A non-blank key always succeeds here and no request is made, unlike the real SDK, which
        // fetches its configuration over the network when it initializes and so can fail even with
        // a non-blank key.
        val status = if (initParams.appKey.isBlank()) {
            MolocoInitStatus(Initialization.FAILURE, "App key is empty")
        } else {
            appContext = initParams.appContext.applicationContext
            MolocoInitStatus(Initialization.SUCCESS, "Initialized")
        }
        post { listener?.onMolocoInitializationStatus(status) }
    }

    @JvmStatic
    fun getBidToken(context: Context, listener: MolocoBidTokenListener) {
        // The token is a prefixed random UUID made on the device, unlike the real SDK, whose token
        // is produced by the SDK for Moloco's bidding.
        if (isInitialized()) post { listener.onBidTokenResult("moloco:${UUID.randomUUID()}", null) }
        else post { listener.onBidTokenResult("", MolocoAdError.ErrorType.SDK_INIT_ERROR) }
    }

    fun createBanner(mediationInfo: MediationInfo, adUnitId: String, listener: BannerAdShowListener?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        createBannerOf("banner", adUnitId, listener, callback)

    fun createMREC(mediationInfo: MediationInfo, adUnitId: String, listener: BannerAdShowListener?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        createBannerOf("mrec", adUnitId, listener, callback)

    fun createInterstitial(mediationInfo: MediationInfo, adUnitId: String, keywords: String?, createCallback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) {
        post { if (isInitialized()) createCallback(InterstitialAd(adUnitId), null) else createCallback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED) }
    }

    fun createRewardedInterstitial(mediationInfo: MediationInfo, adUnitId: String, keywords: String?, createCallback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) {
        post { if (isInitialized()) createCallback(RewardedInterstitialAd(adUnitId), null) else createCallback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED) }
    }

    /** A native ad for [placementId]; [bidResponseJson] is unused here, the bid comes with [NativeAd.load]. */
    fun createNativeAd(mediationInfo: MediationInfo, placementId: String, bidResponseJson: String?, callback: (NativeAd?, MolocoAdError.AdCreateError?) -> Unit) {
        post {
            val context = appContext
            if (context == null) callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
            else callback(NativeAd(context, placementId), null)
        }
    }

    private fun createBannerOf(format: String, adUnitId: String, listener: BannerAdShowListener?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) {
        post {
            val context = appContext
            if (context == null) callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
            else callback(Banner(context, adUnitId, format).apply { setAdShowListener(listener) }, null)
        }
    }

    internal fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    /** The load error for this bid response, or null when it is a bid for [adUnitId] in [format]. */
    internal fun check(adUnitId: String, bidResponse: String, format: String): MolocoAdError? {
        val markup = try {
            JSONObject(bidResponse)
        } catch (e: Exception) {
            return MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_BID_PARSE_ERROR, "Bid response is not readable: ${e.message}")
        }
        if (markup.optString("placementId") != adUnitId) {
            return MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED, "Bid response is for ad unit '${markup.optString("placementId")}'")
        }
        val served = markup.optString("format")
        if (served.isNotEmpty() && served != format && !(format == "mrec" && served == "banner")) {
            return MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED, "Bid response is a $served ad, not $format")
        }
        return null
    }
}

/** The ad, as listeners receive it. */
class MolocoAd(val networkName: String, val adUnitId: String)

class MolocoAdError(val networkName: String, val adUnitId: String, val errorType: ErrorType, val description: String) {
    enum class ErrorType { UNKNOWN, SDK_INIT_ERROR, AD_LOAD_FAILED, AD_BID_PARSE_ERROR, AD_SHOW_ERROR, AD_SHOW_ERROR_NOT_LOADED, AD_SHOW_ERROR_ALREADY_DISPLAYING }
    enum class AdCreateError(val description: String) {
        SDK_INIT_WAS_NOT_COMPLETED("The SDK is not initialized"),
        AD_UNIT_NOT_FOUND("Ad unit not found"),
    }
}

/** Loading an ad from a bid response. */
interface AdLoad {
    fun isLoaded(): Boolean
    fun load(bidResponse: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

/** A banner or MREC view: shows once it is attached to a window; a click on it reports a click. */
class Banner internal constructor(context: Context, private val adUnitId: String, private val format: String) : FrameLayout(context), AdLoad {
    private var loaded = false
    private var destroyed = false
    private var showListener: BannerAdShowListener? = null
    private val ad = MolocoAd("Moloco", adUnitId)

    init {
        setOnClickListener { showListener?.onAdClicked(ad) }
    }

    fun setAdShowListener(listener: BannerAdShowListener?) { showListener = listener }

    override fun isLoaded(): Boolean = loaded

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        val error = Moloco.check(adUnitId, bidResponse, format)
        Moloco.post {
            if (destroyed) return@post
            if (error != null) listener?.onAdLoadFailed(error) else {
                loaded = true
                listener?.onAdLoadSuccess(ad)
                if (isAttachedToWindow) showListener?.onAdShowSuccess(ad)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !destroyed) showListener?.onAdShowSuccess(ad)
    }

    fun destroy() {
        destroyed = true
        showListener = null
    }
}

/** A full-screen ad: shown once; it displays, then hides. */
open class InterstitialAd internal constructor(private val adUnitId: String, private val format: String = "interstitial") : AdLoad {
    private var loaded = false
    private var shown = false
    private var destroyed = false
    private val ad = MolocoAd("Moloco", adUnitId)

    override fun isLoaded(): Boolean = loaded && !shown && !destroyed

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        val error = Moloco.check(adUnitId, bidResponse, format)
        Moloco.post {
            if (destroyed) return@post
            if (error != null) listener?.onAdLoadFailed(error) else {
                loaded = true
                listener?.onAdLoadSuccess(ad)
            }
        }
    }

    /**
     * Nothing is displayed: success and hidden fire back to back in one main-thread post, whereas
     * the real SDK presents the ad full screen and reports it hidden only after the user closes
     * it.
     */
    fun show(adShowListener: InterstitialAdShowListener?) = showWith(adShowListener) {
        adShowListener?.onAdShowSuccess(ad)
        adShowListener?.onAdHidden(ad)
    }

    protected fun showWith(adShowListener: AdShowListener?, play: (MolocoAd) -> Unit) {
        if (!isLoaded()) {
            val type = if (shown) MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING else MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED
            Moloco.post { adShowListener?.onAdShowFailed(MolocoAdError("Moloco", adUnitId, type, "Ad is not ready to show")) }
            return
        }
        shown = true
        Moloco.post { play(ad) }
    }

    fun destroy() { destroyed = true }
}

/** A rewarded ad: shown once; it displays, plays the video to its end, grants the reward, then hides. */
class RewardedInterstitialAd internal constructor(adUnitId: String) : InterstitialAd(adUnitId, "rewarded") {
    /**
     * The reward is granted without any video playing, whereas in the real SDK these callbacks
     * follow the actual playback and the user closing the ad.
     */
    fun show(adShowListener: RewardedInterstitialAdShowListener?) = showWith(adShowListener) { ad ->
        adShowListener?.onAdShowSuccess(ad)
        adShowListener?.onRewardedVideoStarted(ad)
        adShowListener?.onRewardedVideoCompleted(ad)
        adShowListener?.onUserRewarded(ad)
        adShowListener?.onAdHidden(ad)
    }
}

/** A native ad: its assets come from the bid response; the app reports impression and clicks. */
class NativeAd internal constructor(private val context: Context, private val adUnitId: String) : AdLoad {
    /** The ad's texts, image URIs and a media view (a solid placeholder). */
    class Assets(
        val title: String?,
        val description: String?,
        val sponsorText: String?,
        val callToActionText: String?,
        val rating: Float?,
        val iconUri: Uri?,
        val mainImageUri: Uri?,
        val mediaView: View?,
    )

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }

    private var destroyed = false
    private var impressionHandled = false
    private var interactionListener: InteractionListener? = null

    var assets: Assets? = null
        private set

    fun setInteractionListener(listener: InteractionListener?) { interactionListener = listener }

    override fun isLoaded(): Boolean = assets != null && !destroyed

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        val error = Moloco.check(adUnitId, bidResponse, "native")
        Moloco.post {
            if (destroyed) return@post
            if (error != null) return@post listener?.onAdLoadFailed(error) ?: Unit
            val markup = JSONObject(bidResponse)
            fun text(key: String) = markup.optString(key).takeIf { it.isNotEmpty() }
            // The media view is a solid-colour placeholder, unlike the real SDK, whose media view
            // shows the ad's image or video.
            assets = Assets(
                title = text("title"),
                description = text("body"),
                sponsorText = text("advertiser"),
                callToActionText = text("callToAction"),
                rating = if (markup.has("rating")) markup.getDouble("rating").toFloat() else null,
                iconUri = text("iconUrl")?.let(Uri::parse),
                mainImageUri = text("imageUrl")?.let(Uri::parse),
                mediaView = ImageView(context).apply { setImageDrawable(ColorDrawable(Color.rgb(0x15, 0x65, 0xC0))) },
            )
            listener?.onAdLoadSuccess(MolocoAd("Moloco", adUnitId))
        }
    }

    /** Records the impression once. */
    fun handleImpression() {
        if (impressionHandled || !isLoaded()) return
        impressionHandled = true
        interactionListener?.onImpressionHandled()
    }

    fun handleGeneralAdClick() {
        if (isLoaded()) interactionListener?.onGeneralClickHandled()
    }

    fun destroy() {
        destroyed = true
        interactionListener = null
    }
}
