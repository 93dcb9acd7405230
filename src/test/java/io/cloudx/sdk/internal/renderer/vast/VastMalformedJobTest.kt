/*
 * Runs the SDK end to end under Robolectric against a test AdServer. It points initialization at
 * the server's config URL and initializes, then loads an interstitial for an ad unit whose VAST
 * response does not parse. Every callback appends a label to the one shared `seen` list. That list
 * is cleared after initialization, so the final assertion compares only load-phase events. Between
 * steps, idleUntil pumps the main looper, and the test passes only if exactly one load failure
 * arrives and no media request reaches the server.
 */
package io.cloudx.sdk.internal.renderer.vast

import adserver.AdServer
import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The VAST job's error path: a VAST document that does not parse fails the load. The renderer reports its
 * generic load error to the listener (the VAST code goes to telemetry and the log); nothing is fetched or shown.
 */
@RunWith(RobolectricTestRunner::class)
class VastMalformedJobTest {

    /**
     * The server is started when the test instance is constructed, so it is already serving before
     * the test points the SDK at it.
     */
    private val server = AdServer().start()

    /**
     * Runs after every test, even a failing one, so no server is left listening.
     */
    @After
    fun stop() = server.stop()

    @Test
    fun malformedDocumentFailsTheLoad() {
        // Must be set before CloudX.initialize so that initialization fetches its configuration
        // from the test server.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<String>()
        CloudX.initialize(host, CloudXInitializationConfiguration.builder("example-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { seen += "initialized" }
            // Any initialization failure ends the test at once with the SDK's message.
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
        })
        idleUntil { seen.isNotEmpty() }
        // Drops "initialized" so that `seen` later holds only interstitial callbacks.
        seen.clear()

        val ad = CloudX.createInterstitial(host, "vast-malformed")
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) { seen += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { seen += "load failed: ${cloudXError.code}" }
            override fun onAdDisplayed(cloudXAd: CloudXAd) { seen += "displayed" }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { seen += "display failed" }
            override fun onAdHidden(cloudXAd: CloudXAd) { seen += "hidden" }
            override fun onAdClicked(cloudXAd: CloudXAd) { seen += "clicked" }
        }
        ad.load()
        idleUntil { seen.isNotEmpty() }
        // The whole list is compared, so an extra callback of any kind, such as "loaded" or
        // "display failed", also fails the test.
        assertEquals(listOf("load failed: ${CloudXErrorCode.ADAPTER_INTERNAL_ERROR}"), seen)
        assertFalse(ad.isAdReady)
        // An empty list of media requests shows the load stopped before any media file was
        // fetched.
        assertTrue(server.received(AdServer.MEDIA).isEmpty())
        ad.destroy()
    }

    /**
     * Polls `done` until it is true, running main-looper tasks every 10 ms. After 60 s, check
     * throws IllegalStateException("timed out").
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on the main looper; without this, callbacks posted there would
            // never be delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
