/*
 * Provides a host for the fullscreen ad tests. It writes the given settings, with a new app key
 * added, into a temp file and starts a local AdServer on it. It points CloudX's init server at
 * that server's config URL, builds a Robolectric Activity and initializes CloudX, running the main
 * looper until the listener answers. Tests then drive the work with waitFor and advance, and use
 * startAdScreen to turn the Activity start that a show asked for into a running screen. Recorder
 * collects each listener call as a string so that a test can compare whole sequences. close resets
 * the debug config and stops the server, and is meant for the end of each test.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * The fullscreen tests' host: the ad-server stand-in with [settings], an Activity, and CloudX
 * initialized against the server.
 */
internal class FullscreenSdk(settings: JSONObject = defaultSettings()) : AutoCloseable {
    // The library caches the served config per app key for the process, so each test has its own key.
    private val appKey = "fullscreen-${UUID.randomUUID()}"
    /**
     * Property initializers run in declaration order, so appKey already holds its value when this
     * one writes it into the settings file.
     */
    val server: AdServer = AdServer(
        File.createTempFile("fullscreen", ".json").apply {
            deleteOnExit()
            // JSONObject.put changes the object it was given, so a settings object passed in by
            // the caller also gains this appKeys entry; defaultSettings builds a new object on
            // each call.
            writeText(settings.put("appKeys", JSONArray().put(appKey)).toString())
        },
    ).start()
    val host: Activity

    init {
        server.trustInThisJvm()
        // The reset comes before the init server is chosen, as it also does in close().
        CXDebugConfig.deinitialize()
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        // setup() moves the Activity to resumed. The host is the Context for initialize and the
        // Activity whose started intents startAdScreen reads.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var failure: CloudXError? = null
        // The listener sets these, and waitFor polls done between runs of the looper; failure is
        // kept only to give the check below its message.
        var done = false
        CloudX.initialize(host, CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    done = true
                }

                override fun onInitializationFailed(error: CloudXError) {
                    failure = error
                    done = true
                }
            })
        // Both callbacks set done, so the wait also ends on a failed init, and the check then
        // fails with the error's message.
        waitFor("init") { done }
        check(CloudX.isInitialized()) { "CloudX did not initialize: ${failure?.formattedMessage}" }
    }

    /** Runs the main looper until [done] holds, failing after [timeoutMs] of real time. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The deadline is in real time. idle() runs only tasks already due and does not move the
        // looper's clock, so the sleep is what gives background work time to post its results.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checking again right after idle() skips a needless 10 ms sleep when that run of the
            // looper finished the work.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on by [millis], running what falls due. */
    fun advance(millis: Long) {
        // Tasks posted with a delay up to millis run here; for example, advance(5000) runs a task
        // posted 3000 ms ahead, and one posted 6000 ms ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Starts the ad screen the show asked for, as the system would. */
    fun startAdScreen(): ActivityController<Activity>? {
        // nextStartedActivity takes the oldest recorded start off the queue, so a show that
        // started nothing gives null and a second call returns the next start.
        val intent = shadowOf(host).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The intent is passed on so the screen sees its extras; the caller owns the returned
        // controller and its later lifecycle.
        return Robolectric.buildActivity(type, intent).setup()
    }

    companion object {
        /**
         * A new object is parsed on every call, so the put in the constructor never leaks from one
         * test into the next. The path is resolved against the working directory.
         */
        fun defaultSettings() = JSONObject(File("src/test/resources/fullscreen/settings.json").readText())
    }

    override fun close() {
        CXDebugConfig.deinitialize()
        server.stop()
    }
}

/** Records every callback of one fullscreen ad, in order. */
internal class Recorder : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
    /**
     * Calls are kept in the order they arrive, for comparing with a list such as listOf("loaded",
     * "displayed", "hidden").
     */
    val calls = mutableListOf<String>()
    /**
     * Set by both loadFailed and displayFailed; a later failure replaces the earlier one.
     */
    var error: CloudXError? = null
    var reward: CloudXReward? = null

    override fun onAdLoaded(cloudXAd: CloudXAd) { calls += "loaded" }
    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { calls += "loadFailed"; error = cloudXError }
    override fun onAdDisplayed(cloudXAd: CloudXAd) { calls += "displayed" }
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { calls += "displayFailed"; error = cloudXError }
    override fun onAdHidden(cloudXAd: CloudXAd) { calls += "hidden" }
    override fun onAdClicked(cloudXAd: CloudXAd) { calls += "clicked" }
    /**
     * Only the last reward is kept.
     */
    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { calls += "rewarded"; this.reward = reward }
}
