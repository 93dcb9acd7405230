package io.cloudx.sdk.internal.ads.banner

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.io.File
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The inline tests' host: the ad-server stand-in with src/test/resources/inline/settings.json, an
 * Activity, and CloudX initialized against the server. Each instance serves its own app key, because
 * the SDK keeps a config cache per app key for the life of the process.
 */
internal class InlineSdk : AutoCloseable {
    /**
     * A random key per instance, so no config cached for an earlier instance's key is reused.
     */
    private val appKey = "inline-" + UUID.randomUUID()
    val server: AdServer = AdServer(
        File.createTempFile("inline-settings", ".json").apply {
            deleteOnExit()
            // The copied settings accept only this instance's key.
            writeText(JSONObject(File("src/test/resources/inline/settings.json").readText())
                .put("appKeys", JSONArray().put(appKey)).toString())
        },
    ).start()
    val activity: Activity

    init {
        server.trustInThisJvm()
        // Must be set before CloudX.initialize so the config comes from this server.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var failure: CloudXError? = null
        var done = false
        CloudX.initialize(activity, CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    done = true
                }

                override fun onInitializationFailed(error: CloudXError) {
                    failure = error
                    // done is set on failure too, so the wait ends and the check below reports the
                    // error's message.
                    done = true
                }
            })
        waitFor("init") { done }
        check(CloudX.isInitialized()) { "CloudX did not initialize: ${failure?.formattedMessage}" }
    }

    /**
     * Runs the main looper until [done] holds, failing after [timeoutMs] of real time. A [tickMs]
     * above 0 also moves the looper's clock on by that much each round (for work that polls, such
     * as the viewability checks).
     */
    fun waitFor(what: String, timeoutMs: Long = 20_000, tickMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // idle() runs only what is already due; with tickMs the clock also moves, so delayed
            // work can fall due.
            if (tickMs > 0) advance(tickMs) else shadowOf(Looper.getMainLooper()).idle()
            // Checked again before the deadline, so a condition met in the last round is not
            // reported as a timeout.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The sleep lets background threads answer in real time.
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on by [millis], running what falls due. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Lets real-time work (HTTP) that was started finish and reach the main looper. */
    fun settle() {
        // Fifty rounds of 10 ms, at least half a second of real time.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    override fun close() {
        // The SDK state is cleared before its server stops.
        CXDebugConfig.deinitialize()
        server.stop()
    }
}
