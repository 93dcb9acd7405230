/*
 * Exercises CloudX's VAST video path end to end under Robolectric: interstitial and rewarded ads
 * through VastAdActivity, and an MREC whose video starts on its on-screen impression. withLibrary
 * starts the AdServer, initializes CloudX on a host Activity, and hands the job the server, the
 * host and the unit. Once a video page has started, play drives VideoPageEngine for the unit's
 * video length while draining the main looper. printTracking then reads the tracker requests the
 * server received. Load and display results come from listener flags that are polled with waitFor.
 */
package example

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.renderer.vast.VideoPageEngine
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * VAST video through the library's own renderer. The ad-server stand-in serves the VAST
 * document (inline, or a wrapper pointing at a second URL of its own) and the media file; the
 * [VideoPageEngine] plays the video page's part, as the WebView's engine would.
 */
object VastJobs {

    /** vast-interstitial: load, show in VastAdActivity, the video played to its end, the trackers fired, close. */
    fun interstitial() = fullscreen(rewarded = false, defaultUnit = "vast-interstitial")

    /** vast-rewarded: the same for a rewarded ad served through a VAST wrapper, with the reward. */
    fun rewarded() = fullscreen(rewarded = true, defaultUnit = "vast-rewarded")

    /** vast-banner: an MREC whose bid is VAST video: load, the on-screen impression starts the video, played to its end. */
    fun banner() {
        // vast-mrec is only the default; -Dunit overrides it inside withLibrary.
        withLibrary("vast-mrec") { server, host, unit ->
            val adView = CloudX.createMREC(host, unit)
            var loaded = false
            var failed = false
            adView.setListener(object : CloudXAdViewListener {
                override fun onAdLoaded(adView: CloudXAd) { say("onAdLoaded: ${adView.networkName} revenue ${adView.revenue}"); loaded = true }
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { say("onAdLoadFailed: ${error.formattedMessage}"); failed = true }
                override fun onAdClicked(cloudXAd: CloudXAd) = say("onAdClicked")
            })
            // 900x750 px keeps the 300x250 MREC ratio at three times the size; addContentView adds
            // it beside the host's existing content.
            host.addContentView(adView, ViewGroup.LayoutParams(900, 750))
            say("load $unit")
            adView.load()
            waitFor("banner load", 60_000) { loaded || failed }
            if (loaded) {
                // The library measures the banner's exposure every 200 ms of main-looper time.
                waitFor("the on-screen impression to start the video", 30_000) {
                    // Each poll moves the clock 200 ms, so the 30000 ms budget leaves room for the
                    // exposure checks until a video page starts, and play then takes the last
                    // started page.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
                    VideoPageEngine.startedVideoPages().isNotEmpty()
                }
                play(server, unit)
                printTracking(server)
            }
            // Runs whether the load succeeded or failed.
            adView.destroy()
            say("destroyed")
        }
    }

    private fun fullscreen(rewarded: Boolean, defaultUnit: String) {
        withLibrary(defaultUnit) { server, host, unit ->
            var loaded = false
            var failed = false
            var displayed = false
            var hidden = false
            // One object implements both listener types, so the same flags serve either kind of
            // ad.
            val callbacks = object : CloudXRewardedListener, CloudXInterstitialListener {
                override fun onAdLoaded(cloudXAd: CloudXAd) { say("onAdLoaded: ${cloudXAd.networkName} revenue ${cloudXAd.revenue}"); loaded = true }
                override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { say("onAdLoadFailed: ${cloudXError.formattedMessage}"); failed = true }
                override fun onAdDisplayed(cloudXAd: CloudXAd) { say("onAdDisplayed"); displayed = true }
                // A display failure also sets hidden, so the close wait does not block.
                override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { say("onAdDisplayFailed: ${cloudXError.formattedMessage}"); hidden = true }
                override fun onAdHidden(cloudXAd: CloudXAd) { say("onAdHidden"); hidden = true }
                override fun onAdClicked(cloudXAd: CloudXAd) = say("onAdClicked")
                override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) = say("onUserRewarded: ${reward.amount} ${reward.label}")
            }
            // Typed as CloudXFullscreenAd<*> so that load, isAdReady, show and destroy are called
            // the same way for both kinds.
            val ad: CloudXFullscreenAd<*> = if (rewarded) {
                CloudX.createRewarded(host, unit).also { it.listener = callbacks }
            } else {
                CloudX.createInterstitial(host, unit).also { it.listener = callbacks }
            }
            say("load $unit")
            ad.load()
            waitFor("load", 60_000) { loaded || failed }
            if (!loaded) {
                // The listener gets the renderer's generic load error; the VAST error code is in the library's log.
                ShadowLog.getLogsForTag("CloudX").filter { it.type == Log.ERROR }.forEach { say("library log: ${it.msg}") }
                return@withLibrary
            }
            say("isAdReady: ${ad.isAdReady}; show")
            ad.show(host)
            // Peeking leaves the intent in place for nextStartedActivity on the next line to
            // consume.
            waitFor("VastAdActivity to start", 15_000) { shadowOf(host).peekNextStartedActivity() != null }
            // The job builds and sets up the activity from that intent, doing the system's part.
            val screen = Robolectric.buildActivity(VastAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            say("shown in ${screen.get().javaClass.simpleName}")
            waitFor("onAdDisplayed", 15_000) { displayed }
            play(server, unit)
            printTracking(server)
            say("close (back)")
            // Back closes the ad, and the wait below expects onAdHidden.
            @Suppress("DEPRECATION")
            screen.get().onBackPressed()
            waitFor("onAdHidden", 15_000) { hidden }
            // The screen's lifecycle ends before the ad itself is destroyed.
            screen.pause().stop().destroy()
            ad.destroy()
        }
    }

    /** Starts the ad server and the library, with the host Activity; runs [block] with -Dunit or [defaultUnit]. */
    private fun withLibrary(defaultUnit: String, block: (AdServer, Activity, String) -> Unit) {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        try {
            server.trustInThisJvm()
            // Only errors are logged, and the load-failure path reads them back from ShadowLog
            // under the CloudX tag.
            CloudX.setMinLogLevel(CloudXLogLevel.ERROR)
            CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
            say("ad server at ${server.baseUrl}")
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            var initialized = false
            CloudX.initialize(host, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(), object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) { say("onInitialized"); initialized = true }
                // A failed initialization throws IllegalStateException from inside the callback
                // instead of setting a flag.
                override fun onInitializationFailed(error: CloudXError) = error("onInitializationFailed: ${error.formattedMessage}")
            })
            waitFor("initialize", 60_000) { initialized }
            block(server, host, arg("unit", defaultUnit))
        } finally {
            server.stop()
        }
    }

    /** Plays the started video page to its end, as long as the ad unit's video (settings `videoSeconds`, 15 by default). */
    private fun play(server: AdServer, unit: String) {
        // The settings file is read again here; a unit missing from adUnits, or without
        // videoSeconds, plays for 15 s.
        val settings = JSONObject(File(arg("settings", AdServer.DEFAULT_SETTINGS)).readText()).getJSONArray("adUnits")
        val seconds = (0 until settings.length()).map { settings.getJSONObject(it) }
            .firstOrNull { it.getString("id") == unit }?.optInt("videoSeconds", 15) ?: 15
        // last() throws NoSuchElementException when no page has started; otherwise the most
        // recently started page is the one played.
        val page = VideoPageEngine.startedVideoPages().last()
        say("the video plays ($seconds s)")
        // The lambda idles the main looper, so the library's callbacks triggered by playback run
        // as the video goes on.
        VideoPageEngine.play(page, seconds) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The VAST trackers the ad server received, in order (they are sent in the background). */
    private fun printTracking(server: AdServer) {
        val wanted = setOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        // runCatching swallows the wait's failure, so even with missing trackers the events that
        // did arrive are still printed.
        runCatching { waitFor("tracking", 10_000) { events(server).containsAll(wanted) } }
        say("tracking events received: ${events(server)}")
    }

    /**
     * Tracker requests without an event parameter are dropped; the rest keep their received order,
     * duplicates included.
     */
    private fun events(server: AdServer): List<String> = server.received(AdServer.TRACK).mapNotNull { it.param("event") }
}
