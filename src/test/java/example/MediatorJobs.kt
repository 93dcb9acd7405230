/*
 * Exercises CloudX's mediator orchestration for one interstitial unit. It initializes the library
 * against a local AdServer, reads back the load plan the library parsed for the unit, then loads
 * and shows the ad. Besides the listener callbacks, it reports what the library posted to the
 * orchestration start, mediator-attempt and selection endpoints. The events function finds these
 * among the AdServer's received requests and flattens their JSON array batches. The steps run in
 * order: init, plan lookup, load, the wait for reports, then show. The server is stopped and the
 * debug config deinitialized on every exit.
 */
package example

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Mediator orchestration — an ad unit whose load plan names another mediator. */
object MediatorJobs {

    /**
     * mediated-interstitial: initializes against the ad-server stand-in, loads and shows the
     * interstitial -Dunit (default "mediated-interstitial", whose load plan names the `admob`
     * mediator) and prints the plan, each mediator attempt and the selection the library reports,
     * and the ad's callbacks. With -Dsettings naming a mediator that is not installed, it prints
     * what the library falls back to.
     */
    fun mediatedInterstitial() {
        val server = AdServer(File(arg("settings", AdServer.DEFAULT_SETTINGS))).start()
        try {
            server.trustInThisJvm()
            // Set before initialize so that the configuration comes from the local server.
            CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            val unit = arg("unit", "mediated-interstitial")

            var configuration: CloudXSdkConfiguration? = null
            var initError: CloudXError? = null
            CloudX.initialize(host, CloudXInitializationConfiguration.builder(arg("appKey", "example-app-key")).build(),
                object : CloudXInitializationListener {
                    override fun onInitialized(config: CloudXSdkConfiguration) { configuration = config }
                    override fun onInitializationFailed(error: CloudXError) { initError = error }
                })
            // Ends on either callback. A failure returns at once after printing, and the finally
            // block still runs.
            waitFor("initialize", 60_000) { configuration != null || initError != null }
            initError?.let { say("onInitializationFailed: ${it.formattedMessage}"); return }
            // configuration is non-null here because initError was null; a unit absent from the
            // map prints null.
            say("orchestrator enabled for $unit: ${configuration!!.adUnitConfigurations[unit]?.isOrchestratorEnabled}")
            // The plan the library parsed from the served config, which its router picks the loader by.
            val sdkContext = (CXSdk.instance.initState.value as InitializationState.Initialized).sdkContext
            // validateInterstitialAdUnit returns a CXResult; anything but Success, or a unit
            // without a plan, leaves plan null, which is printed as the direct auction.
            val plan = (sdkContext.config.validateInterstitialAdUnit(unit) as? CXResult.Success)?.value?.loadPlan
            // Groups are numbered from 1 and their mediators joined by commas, so one group of two
            // mediators prints as group 1 [a (A), b (B)].
            say("load plan for $unit: " + (plan?.groups?.mapIndexed { i, group ->
                "group ${i + 1} [" + group.mediators.joinToString { "${it.mediatorName} (${it.mediatorDisplayName})" } + "]"
            }?.joinToString("; ") ?: "none, so the direct CloudX auction"))

            val ad = CloudX.createInterstitial(host, unit)
            var loaded = false
            var failed = false
            var hidden = false
            ad.listener = object : CloudXInterstitialListener {
                override fun onAdLoaded(cloudXAd: CloudXAd) { say("onAdLoaded: ${describe(cloudXAd)}"); loaded = true }
                override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { say("onAdLoadFailed: ${cloudXError.formattedMessage}"); failed = true }
                override fun onAdDisplayed(cloudXAd: CloudXAd) = say("onAdDisplayed: ${describe(cloudXAd)}")
                override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { say("onAdDisplayFailed: ${cloudXError.formattedMessage}"); hidden = true }
                override fun onAdHidden(cloudXAd: CloudXAd) { say("onAdHidden"); hidden = true }
                override fun onAdClicked(cloudXAd: CloudXAd) = say("onAdClicked")
            }
            say("load()")
            ad.load()
            waitFor("load", 30_000) { loaded || failed }
            // Expected number of attempt reports, one per mediator across all groups; groups of
            // two and one mediators give 3. With no plan it is 0.
            val planned = plan?.groups?.sumOf { it.mediators.size } ?: 0
            if (plan != null) {
                // The reports are posted in the background, so a finished load does not mean they
                // have arrived. This waits for a selection and at least planned attempts, and only
                // when a plan exists.
                waitFor("the orchestrator's reports", 10_000) {
                    events(server, SELECTION).isNotEmpty() && events(server, ATTEMPT).size >= planned
                }
            }
            say("orchestrations started: ${events(server, START).size}")
            // Each attempt in plan order: the mediator tried and what came of it.
            events(server, ATTEMPT).forEach { attempt ->
                val auction = attempt.getJSONObject("auction")
                // An attempt with an errorCode is printed as a failure; otherwise it is read as a
                // load, with the winning bidder and its duration.
                say("mediator attempt: ${auction.optString("mediatorName")} -> " + (if (attempt.has("errorCode"))
                    "failed (error ${attempt.getInt("errorCode")}: ${attempt.optString("errorMessage")})"
                else "loaded ${auction.optString("winningBidderName")} in ${attempt.optLong("durationMs")} ms"))
            }
            // A selection with an errorCode means nothing was selected; otherwise the mediator and
            // its winning bidder are printed.
            events(server, SELECTION).forEach { selection ->
                val auction = selection.getJSONObject("auction")
                say("orchestrator selection: " + (if (selection.has("errorCode"))
                    "none (error ${selection.getInt("errorCode")}: ${selection.optString("errorMessage")})"
                else "${auction.optString("mediatorName")} (${auction.optString("winningBidderName")})"))
            }
            // Counts the direct CloudX auction requests for this unit by the adUnitId inside each
            // request body's load object.
            say("CloudX auctions for $unit: ${server.received(AdServer.AUCTION).count { JSONObject(it.body).getJSONObject("load").getString("adUnitId") == unit }}")
            if (loaded) {
                say("isAdReady: ${ad.isAdReady}; show()")
                ad.show(host)
                // A CloudX fill shows in its own ad screen, started here as the system would; it
                // is closed with back once its close delay has passed.
                waitFor("the show", 15_000) { shadowOf(host).peekNextStartedActivity() != null || hidden }
                // nextStartedActivity consumes the intent that the wait only peeked at. When the
                // show failed there is no intent, and the block is skipped.
                shadowOf(host).nextStartedActivity?.let { intent ->
                    @Suppress("UNCHECKED_CAST")
                    val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
                    say("ad screen: ${intent.component!!.shortClassName}")
                    // Moves the main looper 31 s forward so that the ad screen's timers run before
                    // back is pressed.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
                    @Suppress("DEPRECATION")
                    screen.get().onBackPressed()
                    waitFor("hide", 15_000) { hidden }
                    // Takes the screen through pause, stop and destroy so that its lifecycle ends
                    // within the job.
                    screen.pause().stop().destroy()
                }
                // After the block above this returns at once; on the path with no screen it waits
                // for onAdHidden or onAdDisplayFailed.
                waitFor("hide", 15_000) { hidden }
            }
            ad.destroy()
        } finally {
            server.stop()
            // Runs after the server stops, on the early return and on exceptions alike.
            CXDebugConfig.deinitialize()
        }
    }

    /**
     * These are configuration keys that name endpoints, not paths; AdServer.eventPath turns a key
     * into the path where events are received.
     */
    private const val START = "sdkOrchestrationStartEndpointURL"
    private const val ATTEMPT = "sdkMediatorAttemptEndpointURL"
    private const val SELECTION = "sdkOrchestratorSelectionEndpointURL"

    /** The events the library posted (in batches) to the endpoint [configKey] names. */
    private fun events(server: AdServer, configKey: String): List<JSONObject> =
        server.received(AdServer.eventPath(configKey)).flatMap { post ->
            JSONArray(post.body).let { batch -> (0 until batch.length()).map(batch::getJSONObject) }
        }

    /**
     * One-line summary of a loaded or displayed ad's mediator, network, mediator unit id and
     * revenue.
     */
    private fun describe(ad: CloudXAd) =
        "mediator=${ad.mediatorName}, network=${ad.networkName}, mediatorAdUnitId=${ad.mediatorAdUnitId}, revenue=${ad.revenue}"
}
