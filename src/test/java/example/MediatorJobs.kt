package example

import adserver.AdServer
import android.app.Activity
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import org.robolectric.Robolectric

/** Job 14: mediator orchestration — an ad unit whose load plan names another mediator. */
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
            waitFor("initialize", 60_000) { configuration != null || initError != null }
            initError?.let { say("onInitializationFailed: ${it.formattedMessage}"); return }
            say("load plan for $unit: orchestrator enabled = ${configuration!!.adUnitConfigurations[unit]?.isOrchestratorEnabled}")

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
            waitFor("selection report", 10_000) { server.received(AdServer.eventPath(SELECTION)).isNotEmpty() }
            server.received(AdServer.eventPath(ATTEMPT)).forEach { say("mediator attempt: ${it.body}") }
            server.received(AdServer.eventPath(SELECTION)).forEach { say("orchestrator selection: ${it.body}") }
            if (loaded) {
                say("isAdReady: ${ad.isAdReady}; show()")
                ad.show(host)
                waitFor("hide", 15_000) { hidden }
            }
            ad.destroy()
        } finally {
            server.stop()
            CXDebugConfig.deinitialize()
        }
    }

    private const val ATTEMPT = "sdkMediatorAttemptEndpointURL"
    private const val SELECTION = "sdkOrchestratorSelectionEndpointURL"

    private fun describe(ad: CloudXAd) =
        "mediator=${ad.mediatorName}, network=${ad.networkName}, mediatorAdUnitId=${ad.mediatorAdUnitId}, revenue=${ad.revenue}"
}
