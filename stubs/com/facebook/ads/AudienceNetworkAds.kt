// Stand-in for Meta Audience Network's SDK (com.facebook.ads): the members the CloudX Meta adapter
// calls. Initialization, bidder tokens and settings; full-screen ads load from the bid markup the
// adapter hands in (the ad server's JSON: network, placementId, format) and report to their listener.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

/** The SDK's start-up. */
object AudienceNetworkAds {
    @Volatile
    private var initialized = false

    @JvmStatic
    fun isInitialized(context: Context): Boolean = initialized

    @JvmStatic
    fun buildInitSettings(context: Context): InitSettingsBuilder = InitSettingsBuilder(context)

    class InitResult(val isSuccess: Boolean, val message: String)

    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitSettingsBuilder internal constructor(private val context: Context) {
        private var mediationService: String? = null
        private var listener: InitListener? = null
        fun withMediationService(service: String) = apply { mediationService = service }
        fun withInitListener(listener: InitListener) = apply { this.listener = listener }
        /**
         * Here initialization always succeeds at once and only posts the callback to the main
         * thread. The real SDK starts up asynchronously and can report a failed result.
         */
        fun initialize() {
            initialized = true
            val result = InitResult(true, "Initialized for ${mediationService ?: "no mediation"}")
            post { listener?.onInitialized(result) }
        }
    }

    internal fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    /** The load error for this markup, or null when it is a bid for [placementId] in [format]. */
    internal fun check(placementId: String, bid: String?, format: String): AdError? {
        if (!initialized) return AdError(AdError.INTERNAL_ERROR_CODE, "Audience Network is not initialized")
        val markup = try {
            JSONObject(bid ?: return AdError(AdError.INTERNAL_ERROR_CODE, "No bid payload"))
        } catch (e: Exception) {
            return AdError(AdError.INTERNAL_ERROR_CODE, "Bid payload is not readable: ${e.message}")
        }
        if (markup.optString("placementId") != placementId) {
            return AdError(AdError.NO_FILL_ERROR_CODE, "No fill: bid is for placement '${markup.optString("placementId")}'")
        }
        val served = markup.optString("format")
        if (served.isNotEmpty() && served != format) return AdError(AdError.INTERNAL_ERROR_CODE, "Bid is a $served ad, not $format")
        return null
    }
}

/** Test and privacy settings. */
object AdSettings {
    enum class TestAdType(val adTypeString: String?) { DEFAULT(null), IMG_16_9_LINK("IMG_16_9_LINK"), VID_HD_16_9_46S_LINK("VID_HD_16_9_46S_LINK") }

    @Volatile private var testMode = false
    @Volatile private var debugBuild = false
    @Volatile private var testAdType: TestAdType = TestAdType.DEFAULT
    @Volatile internal var dataProcessingOptions: List<String> = emptyList()

    /**
     * This stub only stores the flag. No load path here reads it, so test mode never changes what
     * loads, unlike the real SDK, which serves test ads in test mode.
     */
    @JvmStatic fun setTestMode(enabled: Boolean) { testMode = enabled }
    @JvmStatic fun isTestMode(context: Context): Boolean = testMode
    @JvmStatic fun setDebugBuild(enabled: Boolean) { debugBuild = enabled }
    @JvmStatic fun getTestAdType(): TestAdType = testAdType
    @JvmStatic fun setTestAdType(type: TestAdType) { testAdType = type }
    @JvmStatic fun setDataProcessingOptions(options: Array<String>) { dataProcessingOptions = options.toList() }
    /**
     * This stub ignores the country and state arguments. The real SDK applies them together with
     * the options.
     */
    @JvmStatic fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) { dataProcessingOptions = options.toList() }
}

/** The token a bid request carries; null until the SDK is initialized. */
object BidderTokenProvider {
    @JvmStatic
    fun getBidderToken(context: Context): String? =
        if (AudienceNetworkAds.isInitialized(context)) "meta:${UUID.randomUUID()}" else null
}

/** An ad object, as listeners receive it. */
interface Ad {
    val placementId: String
    fun destroy()
}

/** A failure: Meta's numeric code and message. */
class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val NETWORK_ERROR_CODE = 1000
        const val NO_FILL_ERROR_CODE = 1001
        const val LOAD_TOO_FREQUENTLY_ERROR_CODE = 1002
        const val INTERNAL_ERROR_CODE = 2001
        const val BROKEN_MEDIA_ERROR_CODE = 2100
        const val SHOW_CALLED_BEFORE_LOAD_ERROR_CODE = 7004
    }
}

interface AdListener {
    fun onError(ad: Ad?, error: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
}

interface RewardedVideoAdListener : AdListener {
    fun onRewardedVideoCompleted()
    fun onRewardedVideoClosed()
}

interface RewardedVideoAdExtendedListener : RewardedVideoAdListener {
    fun onRewardedVideoActivityDestroyed()
}

/** A full-screen ad's load: its listener and the bid payload. */
class LoadAdConfig<L> internal constructor(internal val listener: L?, internal val bid: String?) {
    class Builder<L> internal constructor() {
        private var listener: L? = null
        private var bid: String? = null
        fun withAdListener(listener: L) = apply { this.listener = listener }
        fun withBid(bid: String) = apply { this.bid = bid }
        fun build() = LoadAdConfig(listener, bid)
    }
}

/** Shared load and state of the full-screen ads. */
abstract class FullScreenAd<L : AdListener>(private val format: String) : Ad {
    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set
    protected var listener: L? = null

    fun buildLoadAdConfig(): LoadAdConfig.Builder<L> = LoadAdConfig.Builder()

    fun loadAd(config: LoadAdConfig<L>) {
        listener = config.listener
        val error = AudienceNetworkAds.check(placementId, config.bid, format)
        AudienceNetworkAds.post {
            if (isAdInvalidated) return@post
            if (error != null) listener?.onError(this, error) else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    /** Plays the ad; false when it is not loaded or already used. */
    fun show(): Boolean {
        if (!isAdLoaded || isAdInvalidated) {
            AudienceNetworkAds.post { listener?.onError(this, AdError(AdError.SHOW_CALLED_BEFORE_LOAD_ERROR_CODE, "Ad is not loaded")) }
            return false
        }
        isAdInvalidated = true
        AudienceNetworkAds.post { listener?.let { play(it) } }
        return true
    }

    protected abstract fun play(listener: L)

    override fun destroy() {
        isAdInvalidated = true
        listener = null
    }
}

class InterstitialAd(private val context: Context, override val placementId: String) : FullScreenAd<InterstitialAdListener>("interstitial") {
    /**
     * The whole show runs in one posted block, and no ad activity appears. The real SDK puts a
     * full-screen ad on screen and reports the dismissal only when the user closes it.
     */
    override fun play(listener: InterstitialAdListener) {
        listener.onInterstitialDisplayed(this)
        listener.onLoggingImpression(this)
        listener.onInterstitialDismissed(this)
    }
}

class RewardedVideoAd(private val context: Context, override val placementId: String) : FullScreenAd<RewardedVideoAdListener>("rewarded") {
    /**
     * The reward and the close follow the impression at once, and no video plays. The real SDK
     * calls them only after playback and the user's close.
     */
    override fun play(listener: RewardedVideoAdListener) {
        listener.onLoggingImpression(this)
        listener.onRewardedVideoCompleted()
        listener.onRewardedVideoClosed()
    }
}
