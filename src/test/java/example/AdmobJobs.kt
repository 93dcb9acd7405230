/*
 * Test helpers and command-line jobs for the game's AdMob code. CustomEventHost takes the SDK's
 * part toward a mediation custom event. It creates the class by reflection and initializes it with
 * a MediationConfiguration that holds the unit under the custom-event key. It then loads through
 * the format's method with a load callback that hands back that format's ad callback, and shows
 * whatever loaded. Every callback is both appended to a list and printed, so one run gives a trace
 * and a list that tests can compare. wrapperJob does the same for the wrappers, idling the main
 * looper between steps because the SDK answers there.
 */
package example

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import belvirex.pop.bubblegames.customads.InterstitialListener_Admob
import belvirex.pop.bubblegames.customads.Interstitial_Admob
import belvirex.pop.bubblegames.customads.Rewardad_Admob
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The game's AdMob custom events, as the AdMob SDK hosts them, and its AdMob wrappers. */

/** Runs what the SDKs have posted to the main looper (loads and shows answer there). */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * setup takes the activity through create, start and resume, so ads are hosted by a resumed
 * activity.
 */
fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * The AdMob SDK's part as host of a custom event from a mediation group: it makes the class by
 * name, initializes it with the group's configuration, loads with the server parameter and then
 * shows the ad (or takes the banner view). Every callback the custom event makes is kept in
 * [events] and printed.
 */
class CustomEventHost(private val activity: Activity) {
    val events = mutableListOf<String>()
    // Only a successful load assigns this, and load clears it first, so after a load it holds that
    // load's ad or null.
    var loaded: Any? = null
        private set

    private fun on(event: String) {
        events += event
        say(event)
    }

    private val interstitialCallback = object : MediationInterstitialAdCallback {
        override fun onAdOpened() = on("onAdOpened")
        override fun onAdClosed() = on("onAdClosed")
        override fun onAdFailedToShow(adError: AdError) = on("onAdFailedToShow: ${adError.message}")
        override fun reportAdClicked() = on("reportAdClicked")
        override fun reportAdImpression() = on("reportAdImpression")
    }

    private val rewardedCallback = object : MediationRewardedAdCallback {
        override fun onAdOpened() = on("onAdOpened")
        override fun onAdClosed() = on("onAdClosed")
        override fun onAdFailedToShow(adError: AdError) = on("onAdFailedToShow: ${adError.message}")
        override fun onUserEarnedReward(rewardItem: RewardItem) = on("onUserEarnedReward: $rewardItem")
        override fun onVideoStart() = on("onVideoStart")
        override fun onVideoComplete() = on("onVideoComplete")
        override fun reportAdClicked() = on("reportAdClicked")
        override fun reportAdImpression() = on("reportAdImpression")
    }

    private val bannerCallback = object : MediationBannerAdCallback {
        override fun onAdOpened() = on("onAdOpened")
        override fun onAdClosed() = on("onAdClosed")
        override fun reportAdClicked() = on("reportAdClicked")
        override fun reportAdImpression() = on("reportAdImpression")
    }

    // A is the ad type and C the ad callback type; onSuccess returns the format's callback, which
    // is how later show events reach this host.
    private fun <A, C> loadCallback(callback: C) = object : MediationAdLoadCallback<A, C> {
        override fun onSuccess(mediationAd: A): C {
            on("onSuccess")
            loaded = mediationAd
            return callback
        }

        override fun onFailure(adError: AdError) = on("onFailure: ${adError.code} ${adError.message}")
    }

    // The first matching type decides, checked in the order interstitial, rewarded, banner;
    // anything else throws IllegalStateException through error.
    fun formatOf(adapter: Adapter): AdFormat = when (adapter) {
        is MediationInterstitialAd -> AdFormat.INTERSTITIAL
        is MediationRewardedAd -> AdFormat.REWARDED
        is MediationBannerAd -> AdFormat.BANNER
        else -> error("${adapter.javaClass.simpleName} serves no format this host knows")
    }

    // "parameter" is the Bundle key under which mediation hands a custom event its server
    // parameter; the same bundle goes to initialize and load.
    private fun params(unit: String) = Bundle().apply { putString("parameter", unit) }

    // The context defaults to the host activity and the format to the adapter's own, so callers
    // normally pass only the adapter and unit.
    fun initialize(adapter: Adapter, unit: String, context: Context = activity, format: AdFormat = formatOf(adapter)) {
        adapter.initialize(context, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() = on("onInitializationSucceeded")
            override fun onInitializationFailed(error: String) = on("onInitializationFailed: $error")
        }, listOf(MediationConfiguration(format, params(unit))))
    }

    /** Loads with [unit] as the server parameter; a custom event that declines the id answers nothing. */
    fun load(adapter: Adapter, unit: String) {
        loaded = null
        // Counts the events before the load, so a custom event that makes no callback at all is
        // reported once. For example, 2 events before and still 2 after idling adds "no answer to
        // the load".
        val size = events.size
        when (formatOf(adapter)) {
            AdFormat.INTERSTITIAL -> adapter.loadInterstitialAd(
                MediationInterstitialAdConfiguration(activity, params(unit), Bundle()), loadCallback(interstitialCallback))
            AdFormat.REWARDED -> adapter.loadRewardedAd(
                MediationRewardedAdConfiguration(activity, params(unit), Bundle()), loadCallback(rewardedCallback))
            else -> adapter.loadBannerAd(
                MediationBannerAdConfiguration(activity, params(unit), Bundle(), AdSize.BANNER), loadCallback(bannerCallback))
        }
        // Load answers are posted to the main looper, so they have to run before the count is
        // compared.
        idleMain()
        if (events.size == size) on("no answer to the load")
    }

    /** Shows a full-screen ad, or puts the banner's view on screen. */
    fun show(ad: Any) {
        when (ad) {
            is MediationInterstitialAd -> ad.showAd(activity)
            is MediationRewardedAd -> ad.showAd(activity)
            is MediationBannerAd -> {
                val view = ad.view
                activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // The printed child count comes from the banner's view taken as a ViewGroup.
                on("banner view: ${view.javaClass.simpleName} with ${(view as ViewGroup).childCount} child")
            }
        }
        // Runs what the show posted, so open and close callbacks are in events when show returns.
        idleMain()
    }

    /** The whole run for [className] (a simple name in belvirex.pop.bubblegames.customads). */
    fun run(className: String, unit: String): Adapter {
        // Reflection needs a public no-argument constructor, as the SDK needs to create a custom
        // event by name.
        val adapter = Class.forName("belvirex.pop.bubblegames.customads.$className")
            .getDeclaredConstructor().newInstance() as Adapter
        say("custom event $className (${formatOf(adapter)}), server parameter '$unit'")
        initialize(adapter, unit)
        load(adapter, unit)
        // Shows only when the load succeeded; a failed or silent load ends the run after load.
        loaded?.let { show(it) }
        return adapter
    }
}

/** The game's side of its AdMob wrappers: every outcome is kept in [events] and printed. */
class GameAdListener : InterstitialListener_Admob {
    /**
     * Events are recorded in order, each with the error code and message where there is one, so
     * tests compare whole sequences.
     */
    val events = mutableListOf<String>()

    private fun on(event: String) {
        events += event
        say(event)
    }

    override fun onAdLoaded() = on("onAdLoaded")
    override fun onAdFailedToLoad(adError: AdError) = on("onAdFailedToLoad: ${adError.code} ${adError.message}")
    override fun onAdOpened() = on("onAdOpened")
    override fun onAdFailedToShow(adError: AdError) = on("onAdFailedToShow: ${adError.message}")
    override fun onAdClosed() = on("onAdClosed")
    override fun onUserEarnedReward() = on("onUserEarnedReward")
    override fun onPaidEvent(valuePrecisionType: Int, valueMicros: Long, currencyCode: String) =
        on("onPaidEvent: $valuePrecisionType $valueMicros $currencyCode")
}

fun admobCustomEvent() {
    // The class and unit come from arg, defaulting to the interstitial custom event and an empty
    // unit.
    CustomEventHost(newActivity()).run(arg("class", "LDAdmobCustomEventInterstitial_Admob"), arg("unit", ""))
}

/** One wrapper's run: load with the targeting from the command line, report what it holds, show, destroy. */
private fun wrapperJob(
    name: String,
    load: (String, String, String, String) -> Unit,
    info: () -> List<Pair<String, String?>>,
    show: () -> Unit,
    destroy: () -> Unit,
) {
    val unit = arg("unit", "")
    say("$name.loadAd('$unit')")
    // The unit and three targeting strings go to loadAd in this order, each defaulting to empty.
    load(unit, arg("bundleKey", ""), arg("groupKey", ""), arg("groupValue", ""))
    idleMain()
    // Runs after idling, so the getters report the result of the load rather than the state before
    // it.
    info().forEach { (k, v) -> say("$k = $v") }
    say("$name.show()")
    show()
    idleMain()
    // destroy follows the show's posted work, and the last idle runs anything destroy posts.
    destroy()
    idleMain()
}

fun admobInterstitial() {
    val ad = Interstitial_Admob(newActivity(), GameAdListener())
    // The info list reads every source getter after the load; values that are null print as null.
    wrapperJob("Interstitial_Admob", ad::loadAd, {
        listOf(
            "isAdAvailable" to ad.isAdAvailable.toString(), "getAdUnitId" to ad.adUnitId,
            "getAdSourceName" to ad.adSourceName, "getAdSourceId" to ad.adSourceId,
            "getAdSourceInstanceName" to ad.adSourceInstanceName, "getAdSourceInstanceId" to ad.adSourceInstanceId,
            "getMediationAdapterClassName" to ad.mediationAdapterClassName,
        )
    }, ad::show, ad::destroy)
}

fun admobRewarded() {
    val ad = Rewardad_Admob(newActivity(), GameAdListener())
    wrapperJob("Rewardad_Admob", ad::loadAd, {
        listOf(
            "isAdAvailable" to ad.isAdAvailable.toString(), "getAdUnitId" to ad.adUnitId,
            "getAdSourceName" to ad.adSourceName, "getAdSourceId" to ad.adSourceId,
            "getAdSourceInstanceName" to ad.adSourceInstanceName, "getAdSourceInstanceId" to ad.adSourceInstanceId,
            "getMediationAdapterClassName" to ad.mediationAdapterClassName,
        )
    }, ad::show, ad::destroy)
}
