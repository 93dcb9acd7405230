/*
 * Command-line jobs that run the CloudX fullscreen ads against a local AdServer. withSdk starts
 * the server, trusts it in this JVM, points the SDK's init request at its config URL and
 * initializes. It waits for either callback and runs the job only on success. Each job creates its
 * ad and sets a listener that forwards the fullscreen callbacks to an Events object, which prints
 * them and raises progress flags. play polls those flags through waitFor as it loads, shows,
 * builds the started ad screen under Robolectric, moves the clock, presses back and destroys.
 */
package example

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Interstitial, rewarded (with the reward) and app-open ads, loaded and shown. */
object FullscreenJobs {

    /** interstitial: `-Dunit` (default `interstitial`) loads, shows, is closed; or prints the load failure. */
    fun interstitial() = withSdk { host ->
        val unit = arg("unit", "interstitial")
        val events = Events()
        val ad = CloudX.createInterstitial(host, unit)
        // The by clause forwards every fullscreen callback to events; the interstitial listener
        // adds nothing of its own.
        ad.listener = object : CloudXInterstitialListener, CloudXFullscreenAdListener by events {}
        play("createInterstitial", unit, ad, host, events)
    }

    /** rewarded: `-Dunit` (default `rewarded`) as interstitial, printing the reward too. */
    fun rewarded() = withSdk { host ->
        val unit = arg("unit", "rewarded")
        val events = Events()
        val ad = CloudX.createRewarded(host, unit)
        // Only onUserRewarded is overridden; every other callback still goes to events, so play's
        // waits work the same.
        ad.listener = object : CloudXRewardedListener, CloudXFullscreenAdListener by events {
            override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) =
                say("onUserRewarded: ${reward.amount} ${reward.label}")
        }
        play("createRewarded", unit, ad, host, events)
    }

    /** appopen: `-Dunit` (default `appopen`) as interstitial, for an app-open unit. */
    fun appOpen() = withSdk { host ->
        val unit = arg("unit", "appopen")
        val events = Events()
        val ad = CloudX.createAppOpen(host, unit)
        ad.listener = object : CloudXAppOpenListener, CloudXFullscreenAdListener by events {}
        play("createAppOpen", unit, ad, host, events)
    }

    /** Prints every callback and remembers how far the ad got. */
    private class Events : CloudXFullscreenAdListener {
        var loaded = false
        var failed = false
        var displayed = false
        var ended = false

        override fun onAdLoaded(cloudXAd: CloudXAd) {
            loaded = true
            say("onAdLoaded: ${cloudXAd.networkName} revenue=${cloudXAd.revenue}")
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            failed = true
            say("onAdLoadFailed: $adUnitId ${cloudXError.formattedMessage}")
        }

        override fun onAdDisplayed(cloudXAd: CloudXAd) {
            displayed = true
            say("onAdDisplayed: placement=${cloudXAd.placement}")
        }

        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
            // A failed display counts as an end, so the waits for the screen and the close stop
            // instead of running on.
            ended = true
            say("onAdDisplayFailed: ${cloudXError.formattedMessage}")
        }

        override fun onAdHidden(cloudXAd: CloudXAd) {
            ended = true
            say("onAdHidden")
        }

        override fun onAdClicked(cloudXAd: CloudXAd) = say("onAdClicked")
    }

    private fun play(create: String, unit: String, ad: CloudXFullscreenAd<*>, host: Activity, events: Events) {
        ad.revenueListener = io.cloudx.sdk.CloudXAdRevenueListener { say("onAdRevenuePaid (impression): revenue=${it.revenue}") }
        ad.expirationListener = io.cloudx.sdk.CloudXAdExpirationListener { say("onAdExpired") }
        say("CloudX.$create($unit).load()")
        ad.load()
        // Either outcome ends the wait; after a failed load the ad is destroyed and nothing is
        // shown.
        waitFor("the load") { events.loaded || events.failed }
        if (!events.loaded) return ad.destroy()
        say("isAdReady: ${ad.isAdReady}")
        say("show(activity, placement=home)")
        ad.show(host, "home")
        // peek leaves the intent in place, and nextStartedActivity below takes it; no intent means
        // the show ended without opening a screen.
        waitFor("the ad screen") { shadowOf(host).peekNextStartedActivity() != null || events.ended }
        val intent = shadowOf(host).nextStartedActivity
        if (intent != null) {
            // Builds the activity class named in the intent and passes it that intent, so the
            // screen gets the extras the SDK put there.
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            say("ad screen: ${intent.component!!.shortClassName}")
            waitFor("the display") { events.displayed || events.ended }
            // The close button appears after the creative's close delay (rewarded: once rewarded).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            @Suppress("DEPRECATION")
            screen.get().onBackPressed()
            waitFor("the close") { events.ended }
            // Takes the ad screen through the rest of its lifecycle before readiness is checked
            // again.
            screen.pause().stop().destroy()
        }
        say("isAdReady after the show: ${ad.isAdReady}")
        ad.destroy()
    }

    private fun withSdk(block: (Activity) -> Unit) {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        try {
            server.trustInThisJvm()
            CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            // null means no answer yet, true success and false failure; the wait ends on either
            // answer.
            var initialized: Boolean? = null
            CloudX.initialize(host, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(),
                object : CloudXInitializationListener {
                    override fun onInitialized(configuration: CloudXSdkConfiguration) {
                        initialized = true
                    }

                    override fun onInitializationFailed(error: CloudXError) {
                        say("onInitializationFailed: ${error.formattedMessage}")
                        initialized = false
                    }
                })
            waitFor("initialize", 60_000) { initialized != null }
            // A failed initialize skips the job, and the finally block stops the server in every
            // case.
            if (initialized == true) block(host)
        } finally {
            server.stop()
        }
    }
}
