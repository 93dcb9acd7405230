/*
 * Runs inline CloudX ad scenarios under Robolectric: banner and MREC views that load, count
 * impressions, auto-refresh and are destroyed, and a native ad bound into a layout. Every public
 * job goes through withSdk. It starts an AdServer from the settings file, points the library's
 * init server at it, initializes CloudX on a fresh Activity and runs the job only after
 * onInitialized. The jobs keep listener results in local variables and poll them with waitFor.
 * They move the main looper's clock by hand so that the library's timers, such as viewability
 * checks and refresh, get to fire.
 */
package example

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXResources
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Banner/MREC views with auto-refresh, and native ads bound to a layout. */
object InlineJobs {

    /** banner: `-Dunit` (default `banner`) loads, shows, refreshes after the unit's interval, is destroyed. */
    fun banner() = adView(mrec = false, defaultUnit = "banner")

    /** mrec: as banner, for an MREC unit (default `mrec`). */
    fun mrec() = adView(mrec = true, defaultUnit = "mrec")

    /**
     * Shared body of banner and mrec. The flag picks the factory call and the 320x50 or 300x250 dp
     * size; everything else is the same.
     */
    private fun adView(mrec: Boolean, defaultUnit: String) = withSdk { activity, settings ->
        val unit = arg("unit", defaultUnit)
        // Every onAdLoaded is kept, so loads.size counts the first load plus each refresh; the
        // refresh wait and the final summary both read it.
        val loads = mutableListOf<CloudXAd>()
        var impressions = 0
        // Set on any load failure, and every wait below also ends on it, so a failed load does not
        // sit until the wait's timeout.
        var failure: CloudXError? = null
        val view = if (mrec) CloudX.createMREC(activity, unit) else CloudX.createBanner(activity, unit)
        view.setListener(object : CloudXAdViewListener {
            override fun onAdLoaded(adView: CloudXAd) {
                loads += adView
                say("onAdLoaded #${loads.size}: ${adView.networkName} ${adView.adSize.width}x${adView.adSize.height} revenue=${adView.revenue}")
            }

            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
                failure = error
                say("onAdLoadFailed: $adUnitId ${error.formattedMessage}")
            }

            override fun onAdClicked(cloudXAd: CloudXAd) = say("onAdClicked")
        })
        // Impressions are counted from the revenue callback: each paid report counts as one
        // impression.
        view.setRevenueListener { ad ->
            impressions++
            say("impression (onAdRevenuePaid): ${ad.networkName} revenue=${ad.revenue}")
        }
        // Layout params take pixels, so the dp size is scaled by density; at density 2.0 a banner
        // becomes 640x100 px and an MREC 600x500 px.
        val density = activity.resources.displayMetrics.density
        val (w, h) = if (mrec) 300 to 250 else 320 to 50
        activity.setContentView(FrameLayout(activity).apply {
            addView(view, FrameLayout.LayoutParams((w * density).toInt(), (h * density).toInt()))
        })
        say("CloudX.${if (mrec) "createMREC" else "createBanner"}($unit) attached; auto-refresh on")
        waitFor("the first load") { loads.isNotEmpty() || failure != null }
        // When the first load fails, the job ends here, and withSdk still stops the server.
        if (loads.isEmpty()) return@withSdk
        // The viewability checks poll on the main looper's clock, so it is moved on while waiting.
        repeat(25) { if (impressions == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        if (impressions == 0) say("no impression reported within 5s on screen")
        // Reads the refresh interval from the unit's refreshRateMs in the settings file; a missing
        // unit or field gives 30000 ms, printed as 30s.
        val refreshMs = unitOf(settings, unit)?.optLong("refreshRateMs", 30_000) ?: 30_000
        say("waiting ${refreshMs / 1000}s (the refresh interval)")
        // One full interval of looper time lets the refresh timer fire before the poll for a
        // second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(refreshMs))
        waitFor("the refresh") { loads.size >= 2 || failure != null }
        // Same 5 s budget, this time for the refreshed ad's impression.
        repeat(25) { if (impressions < 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        // The view is destroyed before another full interval is run, so any load that still
        // arrives would show in the final count.
        view.destroy()
        say("destroy(); waiting another interval")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(refreshMs))
        // The real sleep gives background threads time, and the idle that follows delivers
        // whatever they posted to the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        say("loads: ${loads.size} (none after destroy), impressions: $impressions")
    }

    /** native: `-Dunit` (default `native`) loads into a native view; prints the bound texts, the impression and a click. */
    fun native() = withSdk { activity, _ ->
        val unit = arg("unit", "native")
        // Maps the library's native layout ids to the title, body, call to action, icon, media and
        // options slots that the view fills on load.
        val binder = CloudXNativeAdViewBinder.Builder(CloudXResources.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(CloudXResources.id.cloudx_nib_title)
            .setBodyTextViewId(CloudXResources.id.cloudx_nib_body)
            .setCallToActionButtonId(CloudXResources.id.cloudx_nib_cta)
            .setIconImageViewId(CloudXResources.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(CloudXResources.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(CloudXResources.id.cloudx_nib_options)
            .build()
        val adView = CloudXNativeAdView(activity, binder)
        val density = activity.resources.displayMetrics.density
        activity.setContentView(FrameLayout(activity).apply {
            // Sized as an MREC in dp and scaled to pixels, as in adView.
            addView(adView, FrameLayout.LayoutParams((300 * density).toInt(), (250 * density).toInt()))
        })
        var loaded: CloudXAd? = null
        var failure: CloudXError? = null
        var impressions = 0
        var clicks = 0
        val loader = CloudX.createNativeAdLoader(unit)
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
                loaded = ad
                say("onNativeAdLoaded: ${ad.networkName} revenue=${ad.revenue}")
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
                failure = error
                say("onNativeAdLoadFailed: $adUnitId ${error.formattedMessage}")
            }

            override fun onNativeAdClicked(ad: CloudXAd) {
                clicks++
                say("onNativeAdClicked")
            }
        }
        // Each revenue report counts as the native ad's impression, and the impression wait below
        // needs at least one.
        loader.revenueListener = io.cloudx.sdk.CloudXAdRevenueListener { ad ->
            impressions++
            say("impression (onAdRevenuePaid): revenue=${ad.revenue}")
        }
        say("CloudXNativeAdLoader($unit).loadAd(view)")
        loader.loadAd(adView)
        waitFor("the load") { loaded != null || failure != null }
        // Stops on a failed load; otherwise the later waits would have nothing to wait for.
        if (loaded == null) return@withSdk
        // callToActionView is a plain view, and its text is read only when it is a TextView;
        // otherwise null is printed.
        say("bound title='${adView.titleView?.text}' body='${adView.bodyView?.text}' cta='${(adView.callToActionView as? android.widget.TextView)?.text}'")
        waitFor("the impression") { impressions > 0 }
        say("clicking the call to action")
        // The click goes through the view's own click handling, and the wait below checks that it
        // reached onNativeAdClicked.
        adView.callToActionView?.performClick()
        waitFor("the click") { clicks > 0 }
        loader.destroy()
        say("destroy()")
    }

    /** Starts the ad server stand-in, initializes CloudX against it, runs [block], then stops both. */
    private fun withSdk(block: (Activity, JSONObject) -> Unit) {
        // The same file is used twice: the AdServer serves it, and below it is parsed as JSON so
        // that jobs can read per-unit values such as refreshRateMs.
        val settingsFile = File(arg("settings", AdServer.DEFAULT_SETTINGS))
        val server = AdServer(settingsFile).start()
        try {
            server.trustInThisJvm()
            // Set before initialize so that the library fetches its configuration from the local
            // server.
            CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Null while pending, then true or false from the matching callback; the wait ends on
            // either outcome.
            var initialized: Boolean? = null
            CloudX.initialize(activity, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(),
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
            // A failed initialization skips the block, leaving only the printed error, and the
            // finally block still stops the server.
            if (initialized == true) block(activity, JSONObject(settingsFile.readText()))
        } finally {
            server.stop()
        }
    }

    /**
     * Linear search of adUnits by id that returns null when no unit matches. getJSONArray and
     * getString throw if adUnits or a unit's id is absent.
     */
    private fun unitOf(settings: JSONObject, id: String): JSONObject? {
        val units = settings.getJSONArray("adUnits")
        return (0 until units.length()).map { units.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }
}
