/*
 * Exercises the SDK's developer-facing tools under Robolectric. debugger opens the mediation
 * debugger and walks its screens by reading and tapping list rows. unity calls UnityBridge the way
 * the game's C# side would, for banner, interstitial, rewarded, arbiter and revenue. Both jobs
 * start a local AdServer and point the SDK's init at it before anything else, then stop it in
 * finally. Robolectric does not launch activities on startActivity, so each screen the SDK starts
 * is taken from a shadow's started intents and built with open. In unity, every callback appends a
 * line to a shared seen list, and every wait polls that list by prefix.
 */
package example

import adserver.AdServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.jni_bridge.UnityBridge
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The tools: the mediation debugger screens as a host app opens them, and the Unity bridge as the
 * game's C# calls it.
 */
object ToolsJobs {

    private fun startServer(): AdServer {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        say("ad server at ${server.baseUrl}")
        return server
    }

    /** debugger: initialize, open the debugger and print its rows, open one ad unit and test-load it; a PNG of the first screen. */
    fun debugger() {
        val server = startServer()
        try {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Set by the success callback and polled below; a failure calls error(), which throws
            // IllegalStateException with the SDK's message.
            var initialized = false
            CloudX.initialize(host, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(), object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) { say("onInitialized"); initialized = true }
                override fun onInitializationFailed(error: CloudXError) = error("onInitializationFailed: ${error.formattedMessage}")
            })
            waitFor("initialize") { initialized }

            // The return value is printed as is; the screen it starts is read from the host
            // shadow's next started intent.
            say("showMediationDebugger -> ${CloudX.showMediationDebugger(host)}")
            // nextStartedActivity removes the intent it returns, so each started screen is opened
            // once.
            val first = open(shadowOf(host).nextStartedActivity)
            // Rows can fill in after the activity is created, so the screen counts as ready only
            // once an SDK Version row appears.
            waitFor("debugger rows") { rows(first).any { it.startsWith("SDK Version") } }
            printScreen(first)
            // The path is relative to the working directory; screenshot creates target/ if it is
            // missing.
            screenshot(first, File("target/debugger.png"))

            // Each tap starts the next screen, which is again taken from the tapped screen's
            // shadow and built with open.
            click(first) { it.startsWith("View Ad Units") }
            val units = open(shadowOf(first).nextStartedActivity)
            waitFor("ad unit rows") { rows(units).size > 1 }
            printScreen(units)

            val unit = arg("unit", "interstitial")
            // Matches the row whose first text is exactly the unit name: with unit interstitial,
            // "interstitial | ..." matches but "interstitial2 | ..." does not.
            click(units) { it.startsWith("$unit | ") }
            val detail = open(shadowOf(units).nextStartedActivity)
            waitFor("ad unit detail") { rows(detail).any { it.startsWith("Load |") } }
            click(detail) { it.startsWith("Load |") }
            // The test load ends in either a Winning Bidder row or a Load Failed row; the longer
            // limit leaves room for the auction round trip.
            waitFor("test load", 30_000) { rows(detail).any { it.startsWith("Winning Bidder") || it.startsWith("Load Failed") } }
            printScreen(detail)
        } finally {
            server.stop()
        }
    }

    /** unity: the game's calls through UnityBridge: initialize, bottom banner and its impression, interstitial, rewarded, arbiter, revenue. */
    fun unity() {
        val server = startServer()
        try {
            // Set as the game's activity; showAndClose reads started screens from it, and finally
            // sets it back to null.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // event prints each callback line and appends it to seen; all the waits below match
            // seen by prefix.
            val seen = mutableListOf<String>()
            fun event(line: String) { say(line); seen += line }
            // One revenue listener shared by the banner, interstitial and rewarded units; each of
            // its lines starts with onAdRevenuePaid, then the ad unit id.
            val revenue = CloudXAdRevenueListener { event("onAdRevenuePaid ${it.adUnitId} ${it.networkName} ${it.revenue}") }

            UnityBridge.initialize(arg("appKey", "example-app-key"), "unity-example", object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) = event("onInitialized")
                override fun onInitializationFailed(error: CloudXError) = event("onInitializationFailed ${error.formattedMessage}")
            })
            // The prefix onInitializ matches both onInitialized and onInitializationFailed, so the
            // wait ends on either outcome and a failure does not throw here.
            waitFor("initialize") { seen.any { it.startsWith("onInitializ") } }
            say("getVersion=${UnityBridge.getVersion()} isInitialized=${UnityBridge.isInitialized()}")

            val banner = arg("banner", "banner")
            UnityBridge.createHorizontalBanner(banner, "BottomCenter", object : CloudXAdViewListener {
                override fun onAdLoaded(adView: CloudXAd) = event("banner onAdLoaded ${adView.networkName} ${adView.revenue}")
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = event("banner onAdLoadFailed ${error.formattedMessage}")
                override fun onAdClicked(cloudXAd: CloudXAd) = event("banner onAdClicked")
            }, revenue)
            UnityBridge.showBanner(banner)
            // The prefix matches both banner onAdLoaded and banner onAdLoadFailed.
            waitFor("banner", 30_000) { seen.any { it.startsWith("banner onAdLoad") } }
            // The impression needs the viewability checks, which poll on the main looper's clock.
            fun bannerImpression() = seen.any { it.startsWith("onAdRevenuePaid $banner ") }
            // Up to 25 steps of 200 ms of main-looper time, 5 s in all, stopping early once the
            // banner's revenue line shows up. The trailing space in the prefix keeps a unit named
            // banner from matching banner2.
            repeat(25) { if (!bannerImpression()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
            // Reported only after a successful load, since a failed load has no impression to wait
            // for.
            if (seen.any { it.startsWith("banner onAdLoaded") } && !bannerImpression()) say("no banner impression within 5s on screen")

            val interstitial = arg("unit", "interstitial")
            // Sets a JSON extra parameter named level on the interstitial unit before it loads.
            UnityBridge.setInterstitialExtraParameterJson(interstitial, "level", """{"value":3}""")
            // fullscreen builds a single listener for both formats, prefixing each line with the
            // format name so the waits can tell interstitial and rewarded lines apart.
            UnityBridge.loadInterstitial(interstitial, fullscreen("interstitial", ::event), revenue)
            waitFor("interstitial load", 30_000) { seen.any { it.startsWith("interstitial onAdLoad") } }
            say("isInterstitialReady=${UnityBridge.isInterstitialReady(interstitial)}")
            // Custom data and placement are passed as the game would; onAdDisplayed prints the
            // placement the ad reports.
            UnityBridge.showInterstitial(interstitial, "example-custom-data", "level-end")
            showAndClose("interstitial", seen)

            val rewarded = arg("rewarded", "rewarded")
            UnityBridge.loadRewarded(rewarded, fullscreen("rewarded", ::event), revenue)
            waitFor("rewarded load", 30_000) { seen.any { it.startsWith("rewarded onAdLoad") } }
            say("isRewardedReady=${UnityBridge.isRewardedReady(rewarded)}")
            // Shown with null custom data and the placement bonus.
            UnityBridge.showRewarded(rewarded, null, "bonus")
            showAndClose("rewarded", seen)

            var arbiterDone = false
            // The bids go in as a JSON array string; the callback sets arbiterDone as well as
            // logging, and the wait polls that flag.
            UnityBridge.arbiter(
                """[{"platform":"CUSTOM","platformName":"example-mediation","networkName":"net-a","revenuePerImpressionUSD":0.0021,"precision":"EXACT"},
                    {"platform":"PUBMATIC","price":0.0034,"partnerName":"net-b"}]""",
            ) { result ->
                event("arbiter onCompleted platform=${result.platformName} id=${result.id} bidId=${result.bidId} extras=${result.extras}")
                arbiterDone = true
            }
            waitFor("arbiter", 30_000) { arbiterDone }

            // The revenue record goes in as a JSON object string, and the call's return value is
            // printed.
            val accepted = UnityBridge.reportRevenueData(
                """{"platform":"AdMob","revenue":0.0042,"adFormat":"INTERSTITIAL","currencyCode":"USD","precision":"exact","networkName":"admob","adUnitId":"ca-app-pub-0000000000000000/0000000000"}""",
            )
            say("reportRevenueData -> $accepted")
        } finally {
            // Cleared before the server stops, so a later job does not see this run's activity.
            UnityPlayer.currentActivity = null
            server.stop()
        }
    }

    /**
     * Implements both listener interfaces, so the same object can be passed to loadInterstitial
     * and loadRewarded.
     */
    private fun fullscreen(name: String, event: (String) -> Unit) = object : CloudXInterstitialListener, CloudXRewardedListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) = event("$name onAdLoaded ${cloudXAd.networkName} ${cloudXAd.revenue}")
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) = event("$name onAdLoadFailed ${cloudXError.formattedMessage}")
        override fun onAdDisplayed(cloudXAd: CloudXAd) = event("$name onAdDisplayed placement=${cloudXAd.placement}")
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = event("$name onAdDisplayFailed ${cloudXError.formattedMessage}")
        override fun onAdHidden(cloudXAd: CloudXAd) = event("$name onAdHidden")
        override fun onAdClicked(cloudXAd: CloudXAd) = event("$name onAdClicked")
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) = event("$name onUserRewarded ${reward.amount} ${reward.label}")
    }

    /** Creates the screen the show started, as the system would, waits for the display, then closes it with back. */
    private fun showAndClose(name: String, seen: List<String>) {
        // The host is the activity the unity job set; checkNotNull fails once it has been cleared.
        val host = checkNotNull(UnityPlayer.currentActivity)
        // Ends once the show has either started a screen or already reported a display or display
        // failure; peek leaves the intent queued for the next line.
        waitFor("$name screen", 30_000) { shadowOf(host).peekNextStartedActivity() != null || seen.any { it.startsWith("$name onAdDisplay") } }
        // When nothing was started, screen stays null and the back presses below do nothing.
        val screen = shadowOf(host).nextStartedActivity?.let(::open)
        say("$name screen: ${screen?.javaClass?.simpleName}")
        // The prefix matches both onAdDisplayed and onAdDisplayFailed.
        waitFor("$name display", 30_000) { seen.any { it.startsWith("$name onAdDisplay") } }
        // The close button shows after the ad's delay: let the clock run a second at a time and press back.
        repeat(120) {
            // Returns as soon as the hidden line is seen; otherwise each pass advances the main
            // looper's clock by one second and presses back, for up to 120 seconds of looper time.
            if (seen.any { it.startsWith("$name onAdHidden") }) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            screen?.onBackPressed()
        }
        // Reached only when 120 passes did not hide the ad; this last wait then fails unless the
        // hidden line arrives in time.
        waitFor("$name hidden") { seen.any { it.startsWith("$name onAdHidden") } }
    }

    /**
     * Builds the activity class named by the intent's component and passes the intent along, so
     * its extras reach the screen; an intent with no component throws at !!.
     */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The debugger's list: one line per row, its texts joined by " | ". */
    private fun rows(screen: Activity): List<String> {
        // Assumes the content view's first child is a LinearLayout whose first child is a
        // ScrollView wrapping the row list; any other layout throws ClassCastException.
        val list = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout)
            .getChildAt(0).let { (it as ScrollView).getChildAt(0) as LinearLayout }
        // One line per child of the list: its texts are collected depth-first, joined with " | ",
        // and newlines are replaced. TextViews "Load" and "a\nb" read "Load | a / b".
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ").replace("\n", " / ") }
    }

    /**
     * TextView is tested first, so a Button contributes its text; views that are neither TextView
     * nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printScreen(screen: Activity) {
        say("== ${screen.title} ==")
        rows(screen).forEach { say("  $it") }
    }

    /** Taps the first row whose line matches. */
    private fun click(screen: Activity, match: (String) -> Boolean) {
        // Same layout path as rows; because rows maps the list's children one to one, a row's
        // index is also its child index here.
        val list = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout)
            .getChildAt(0).let { (it as ScrollView).getChildAt(0) as LinearLayout }
        // indexOfFirst returns -1 when no row matches, and the check turns that into an error.
        val index = rows(screen).indexOfFirst(match)
        check(index >= 0) { "no such row" }
        // rows is read again for the printed line; the click then goes to the row's first child,
        // and the row itself must be a ViewGroup.
        say("tap: ${rows(screen)[index]}")
        ((list.getChildAt(index) as ViewGroup).getChildAt(0)).performClick()
    }

    private fun screenshot(screen: Activity, file: File) {
        val view = screen.window.decorView
        // A view that has not been laid out reports 0, so 1080 by 1920 is used instead.
        val width = view.width.takeIf { it > 0 } ?: 1080
        val height = view.height.takeIf { it > 0 } ?: 1920
        // Measuring and laying out at exact sizes makes the decor view draw at the chosen bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the parent folder if needed; ?. skips this for a bare file name with no parent.
        file.parentFile?.mkdirs()
        // PNG is lossless and ignores the quality argument; use closes the stream after compress.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screenshot ${file.path} (${width}x$height)")
    }
}
