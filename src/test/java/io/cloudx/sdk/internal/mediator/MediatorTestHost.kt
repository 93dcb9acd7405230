/*
 * Acts as a host app for the mediator tests. It starts an ad server from a settings file, points
 * the SDK's init server at that server's config URL, and initializes CloudX on a Robolectric
 * activity, pumping the main looper until the init listener answers. load() creates an
 * interstitial and pumps until it has loaded or failed. auctionsFor() and events() read back what
 * the server received. close() resets the debug init server and stops the server, so it must run
 * after each test.
 */
package io.cloudx.sdk.internal.mediator

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.Closeable
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where the SDK and the ad SDK stand-ins answer, until [done] holds. */
internal fun runMainUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
    // The deadline is fixed once. On each pass, done is checked first, then the deadline, so a
    // condition that already holds returns without idling.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Runs every task queued on the main looper. Callbacks posted there only run here, and the
        // 10 ms sleep lets work on other threads go on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The host app: the ad-server stand-in with [settings], CloudX initialized against it with [appKey]
 * (the SDK caches the config per app key), interstitials loaded and shown.
 */
internal class MediatorTestHost(settings: String, appKey: String = "example-app-key") : Closeable {
    val server: AdServer = AdServer(File(settings)).start()
    /**
     * setup() takes the activity through create, start and resume, so it is ready to host ads.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // This must be set before CloudX.initialize so that initialization fetches its config from
        // this server.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        var configuration: CloudXSdkConfiguration? = null
        var error: CloudXError? = null
        CloudX.initialize(activity, CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(config: CloudXSdkConfiguration) { configuration = config }
                override fun onInitializationFailed(initError: CloudXError) { error = initError }
            })
        runMainUntil("initialize") { configuration != null || error != null }
        // An init failure makes the host's construction fail, with the error's formatted message.
        check(error == null) { "init failed: ${error?.formattedMessage}" }
    }

    /** Every callback of one interstitial, in order. */
    class Events : CloudXInterstitialListener {
        /**
         * Records the callback names in the order they arrive, so a test can assert on the whole
         * sequence.
         */
        val names = mutableListOf<String>()
        var loaded: CloudXAd? = null
        var loadError: CloudXError? = null
        override fun onAdLoaded(cloudXAd: CloudXAd) { names += "loaded"; loaded = cloudXAd }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { names += "loadFailed"; loadError = cloudXError }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { names += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { names += "displayFailed" }
        override fun onAdHidden(cloudXAd: CloudXAd) { names += "hidden" }
        override fun onAdClicked(cloudXAd: CloudXAd) { names += "clicked" }
    }

    /**
     * Returns as soon as the first load outcome arrives. Nothing is shown, and a failure comes
     * back in events.loadError rather than as an exception.
     */
    fun load(adUnitId: String): Pair<CloudXInterstitialAd, Events> {
        val events = Events()
        val ad = CloudX.createInterstitial(activity, adUnitId)
        ad.listener = events
        ad.load()
        runMainUntil("load of $adUnitId") { events.loaded != null || events.loadError != null }
        return ad to events
    }

    /** The auction requests the SDK sent for [adUnitId]. */
    fun auctionsFor(adUnitId: String) = server.received(AdServer.AUCTION)
        .filter { JSONObject(it.body).getJSONObject("load").getString("adUnitId") == adUnitId }

    /** The events posted (in batches) to the endpoint the config key names. */
    fun events(configKey: String): List<JSONObject> =
        server.received(AdServer.eventPath(configKey)).flatMap { post ->
            JSONArray(post.body).let { batch -> (0 until batch.length()).map(batch::getJSONObject) }
        }

    /**
     * Resets the debug configuration before stopping the server, so the next host starts from a
     * clean SDK state.
     */
    override fun close() {
        CXDebugConfig.deinitialize()
        server.stop()
    }
}
